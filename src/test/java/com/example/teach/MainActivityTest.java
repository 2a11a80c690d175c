/*
 * Robolectric tests for the sign-in screen. A good sign-in fills MainActivity's static session
 * fields and the shared preferences, starts the service Fw and opens Xxzx, while a wrong password
 * leaves the form open. Other tests cover storing the first-run edition choice, signing in
 * automatically from a stored session, offering an update when the server has a newer version, and
 * confirming on back before closing every screen. Session state lives both in MainActivity statics
 * and in teachSharedPreferences, so the statics are reset by hand to mimic a new process.
 */
package com.example.teach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.teach.service.Fw;
import com.example.teach.service.UpgradeServiceS;

public class MainActivityTest extends AppTest {

	@Test
	public void signInFillsTheSessionStartsFwAndOpensHome() {
		// signIn returns the intent that opened home, and the statics must then hold the teacher's
		// id, name and school year and the ids of the classes she heads and teaches.
		Intent home = signIn("zhangli", "123456");
		assertEquals(Xxzx.class.getName(), home.getComponent().getClassName());
		assertEquals("T1", MainActivity.userID);
		assertEquals("张丽", MainActivity.teacherName);
		assertEquals("2015", MainActivity.schoolYear);
		assertTrue(MainActivity.principalClassID.contains("C1"));
		assertTrue(MainActivity.teachClassID.contains("C3"));
		// The first service started after sign-in must be Fw.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Fw.class.getName(), service.getComponent().getClassName());
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("teachSharedPreferences", 0);
		// The teacher id is persisted in the preferences as well as in the statics.
		assertEquals("T1", prefs.getString("TeachID", null));
		assertTrue(prefs.getBoolean("teachIsIMEI", false));
	}

	@Test
	public void wrongPasswordStaysOnTheForm() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> "127.0.0.1".equals(MainActivity.tcpIP));
		((EditText) main.findViewById(R.id.et_account_numbers)).setText("zhangli");
		((EditText) main.findViewById(R.id.et_pass_word)).setText("wrong");
		main.findViewById(R.id.btn_sign_in).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("账号密码错误"));
		// isFinishing staying false shows that the form remains open after the rejection.
		assertFalse(main.isFinishing());
	}

	@Test
	public void firstRunStoresTheEditionChoice() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// On a first run the edition group is visible; each check writes Pupil at once, and a
		// later choice overwrites the earlier one.
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.gendergroup).getVisibility());
		((RadioButton) main.findViewById(R.id.rb_pupil)).setChecked(true);
		assertEquals("MIDDlE", prefs().getString("Pupil", null));
		((RadioButton) main.findViewById(R.id.rb_kindergarten)).setChecked(true);
		assertEquals("YOUNG", prefs().getString("Pupil", null));
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Once a choice is stored, a second start hides the group entirely with GONE.
		assertEquals(android.view.View.GONE, again.findViewById(R.id.gendergroup).getVisibility());
	}

	@Test
	public void autoLogonRestoresTheSessionWithoutTheForm() {
		signIn("zhangli", "123456");
		// Sign-in turns the auto-logon switch on, which the next start relies on to skip the form.
		assertTrue(prefs().getBoolean("AutomaticLogonSwitch", false));
		// a new process: the statics are gone, the preferences stay
		freshStart();
		// userID is cleared by hand because statics persist between activities within one test
		// run.
		MainActivity.userID = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With auto-logon the sign-in button is not in the layout, so findViewById returns null.
		assertEquals(null, main.findViewById(R.id.btn_sign_in));
		assertEquals(Xxzx.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("T1", MainActivity.userID);
		// principalClassID and curriculum are rebuilt from stored data; curriculum is a list of
		// subject lists.
		assertEquals("[C1, C3]", MainActivity.principalClassID.toString());
		assertEquals("[[语文, 品德], [语文]]", MainActivity.curriculum.toString());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Fw.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void newerVersionOffersTheUpdateAndStartsTheDownload() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The version check finishes in the background, so the test polls for its dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		android.view.View view = shadowOf(dialog).getView();
		assertEquals("版本：1.1", ((TextView) view.findViewById(R.id.tv_vername)).getText().toString());
		assertEquals("本次更新新增特性：新增班级相册，修复若干问题。", ((TextView) view.findViewById(R.id.tv_introduction)).getText().toString());
		// Accepting must start UpgradeServiceS with the APK url; idling the main looper first lets
		// the work posted by the click run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpgradeServiceS.class.getName(), service.getComponent().getClassName());
		assertEquals("http://www.teach-server.example/YoungTeach-1.1.apk", service.getStringExtra("url"));
	}

	@Test
	public void backAsksAndClosesEveryScreen() {
		// A second screen is opened first to prove that exiting also closes screens other than
		// MainActivity.
		Fwzx other = Robolectric.buildActivity(Fwzx.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // the version check's dialog
		// onKeyDown must consume BACK by returning true and show a confirmation dialog instead of
		// finishing at once.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertTrue(other.isFinishing());
		// Exiting must also stop Fw.
		assertEquals(Fw.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * Uses the same preference file and mode (0) as the app.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("teachSharedPreferences", 0);
	}
}
