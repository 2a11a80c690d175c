/*
 * Robolectric tests that drive the app's service-centre screens and check what each action leaves
 * behind: toasts, started activities and services, static fields of MainActivity,
 * SharedPreferences and the records in Server.data(). Most tests sign in first, then seed or edit
 * the server's data, open a screen with open(), click its views and assert on the result. Work
 * that finishes later is awaited with waitFor on a visible sign, such as a toast or a text, rather
 * than checked right after the click. The update tests run UpgradeServiceS through a
 * ServiceController and follow its notification and the install intent it starts.
 */
package com.example.teach;

import static com.example.teach.HomeTest.openHome;
import static com.example.teach.HomeTest.started;
import static com.example.teach.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.example.teach.service.Fw;
import com.example.teach.service.UpgradeServiceS;

import teachserver.Server;

public class ServiceCentreTest extends AppTest {

	/**
	 * Mode 0 is Context.MODE_PRIVATE; the same named file the app writes is read back, so
	 * assertions see the app's own saved values.
	 */
	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views and click
	 * listeners exist before the test uses them.
	 */
	static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	@Test
	public void dataSyncAddsANewHeadTeacherClass() {
		signIn("zhangli", "123456");
		// Adds a class whose head is T1 before the screen opens, so only a sync can bring it into
		// the app's lists.
		Server.data().add("class", "id", "C4", "name", "三(1)班", "head", "T1");
		Fwzx fwzx = open(Fwzx.class);
		assertEquals(View.VISIBLE, fwzx.findViewById(R.id.ll_synchronization).getVisibility());
		fwzx.findViewById(R.id.ll_synchronization).performClick();
		waitFor(() -> "同步完成".equals(ShadowToast.getTextOfLatestToast()));
		// C4 comes after the classes already held, and index 2 of principalClass is its name, so
		// IDs and names stay in the same order.
		assertEquals("[C1, C3, C4]", MainActivity.principalClassID.toString());
		assertEquals("三(1)班", MainActivity.principalClass.get(2));
		// The saved IDs are joined with "|", and each one, the last included, is followed by a
		// separator.
		assertEquals("C1|C3|C4|", prefs("teachSharedPreferences").getString("PrincipalClassID", null));
		assertEquals("2|", prefs("teachSharedPreferences").getString("BuildGroup", null));
	}

	@Test
	public void logoutStopsFwAndOpensTheLoginForm() {
		signIn("zhangli", "123456");
		Fwzx fwzx = open(Fwzx.class);
		fwzx.findViewById(R.id.ll_cancellation).performClick();
		// The logout click must stop Fw; getNextStoppedService returns the intent that was
		// stopped.
		assertEquals(Fw.class.getName(), shadowOf(fwzx).getNextStoppedService().getComponent().getClassName());
		// Both static flags must be cleared, or a later sign-in in the same process would see them
		// still set.
		assertFalse(Fw.Heartbeat || Fw.push);
		assertEquals(MainActivity.class.getName(), started(fwzx));
		assertNull(MainActivity.userID);
		assertTrue(MainActivity.principalClass.isEmpty());
		MainActivity main = open(MainActivity.class); // auto-logon is on, but not after a logout
		assertNotNull(main.findViewById(R.id.btn_sign_in));
	}

	@Test
	public void autoLogonSwitchOffShowsTheFormAtTheNextStart() {
		signIn("zhangli", "123456");
		ToggleButton toggle = (ToggleButton) open(AutomaticLogonActivity.class).findViewById(R.id.mTogBtn);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		// The stored switch is read with a default of true, so the assertion passes only if the
		// click actually wrote false.
		assertFalse(prefs("teachSharedPreferences").getBoolean("AutomaticLogonSwitch", true));
		// freshStart comes before the second MainActivity, so the check covers what a new start
		// sees of the stored switch.
		freshStart();
		MainActivity main = open(MainActivity.class);
		assertNotNull(main.findViewById(R.id.btn_sign_in));
		// No activity is started, meaning the login form stays up instead of moving on to the home
		// screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void editionSwitchIsFollowedAtTheNextStart() {
		Intent home = signIn("zhangli", "123456");
		PageSetingActivity page = open(PageSetingActivity.class);
		ToggleButton toggle = (ToggleButton) page.findViewById(R.id.mTogBtn);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertEquals("中小学版", text(page, R.id.tv_page));
		assertEquals("MIDDlE", prefs("teachSharedPreferences").getString("Pupil", null));
		freshStart();
		open(MainActivity.class); // auto-logon
		assertEquals("MIDDlE", MainActivity.pupil);
		// openHome opens the home screen from the intent that signIn returned, now under the
		// edition stored before the restart.
		Xxzx xxzx = openHome(home);
		assertEquals("学生点评", text(xxzx, R.id.tv_teacher_comments));
		assertEquals("到校情况", text(xxzx, R.id.tv_school_attendance));
		xxzx.findViewById(R.id.ll_performance_information).performClick();
		assertEquals(CjqmActivity.class.getName(), started(xxzx));
		// A new settings screen shows the toggle unchecked, so its state comes from the stored
		// edition and not from a default.
		assertFalse(((ToggleButton) open(PageSetingActivity.class).findViewById(R.id.mTogBtn)).isChecked());
	}

	@Test
	public void changedPasswordIsKeptAndNeededAtTheNextSignIn() {
		signIn("zhangli", "123456");
		ModifyPasswordActivity screen = open(ModifyPasswordActivity.class);
		fill(screen, "123456", "n3w789", "n3w789");
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// The new password must reach both the server's teacher record and the local userInfo
		// preferences.
		assertEquals("n3w789", Server.data().find("teacher", "id", "T1").get("password"));
		assertEquals("n3w789", prefs("userInfo").getString("PASSWORD", null));
		assertEquals(Fwzx.class.getName(), started(screen));
		open(Fwzx.class).findViewById(R.id.ll_cancellation).performClick(); // log out, then in again
		// signIn returns the intent it started; Xxzx as the target shows that the new password was
		// accepted.
		assertEquals(Xxzx.class.getName(), signIn("zhangli", "n3w789").getComponent().getClassName());
	}

	@Test
	public void passwordChangeRefusesAWrongOldPasswordAMismatchAndSpaces() {
		signIn("zhangli", "123456");
		ModifyPasswordActivity screen = open(ModifyPasswordActivity.class);
		fill(screen, "000000", "n3w789", "n3w789");
		// Each refused attempt puts its message as the error of the field at fault, not in a
		// toast.
		assertEquals("原始密码错误", error(screen, R.id.et_original_pd));
		fill(screen, "123456", "n3w789", "n3w780");
		assertEquals("两次输入的新密码不相同，请确认密码再输入", error(screen, R.id.et_new_pd_again));
		fill(screen, "123456", "n3w 789", "n3w 789");
		assertEquals("新密码不能有空格", error(screen, R.id.et_new_pd));
		// After all three refusals, the server still holds the original password.
		assertEquals("123456", Server.data().find("teacher", "id", "T1").get("password"));
	}

	@Test
	public void aboutAddressIsUsedByTheFollowingRequests() {
		AboutUsActivity about = open(AboutUsActivity.class);
		((EditText) about.findViewById(R.id.et_ip)).setText("127.0.0.2"); // nothing listens there
		about.findViewById(R.id.btn_changes).performClick();
		// The address lives in a static field, so screens opened later read the changed value.
		assertEquals("127.0.0.2", MainActivity.tcpIP);
		open(UpgradeActivity.class);
		// The empty-data toast shows that the upgrade request went to the new address.
		waitFor(() -> "返回数据为空".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) about.findViewById(R.id.et_ip)).setText("127.0.0.1");
		about.findViewById(R.id.btn_changes).performClick();
		final UpgradeActivity upgrade = open(UpgradeActivity.class);
		// With the address restored, a fresh screen reaches the server; the field is final because
		// the lambda captures it.
		waitFor(() -> text(upgrade, R.id.tv_software_versions).endsWith("1.1"));
	}

	@Test
	public void updateDownloadsTheNewerApkAndHandsItToTheInstaller() throws Exception {
		signIn("zhangli", "123456");
		final UpgradeActivity screen = open(UpgradeActivity.class);
		waitFor(() -> text(screen, R.id.tv_software_versions).endsWith("1.1"));
		assertEquals("您当前版本为1.0最新版本为1.1", text(screen, R.id.tv_software_versions));
		// The size shown is the byte length of the server's APK file, with no unit conversion.
		assertEquals("软件大小：" + Server.file("YoungTeach-1.1.apk").length, text(screen, R.id.tv_software_size));
		assertEquals("新增班级相册，修复若干问题。", text(screen, R.id.tv_introduction));
		screen.findViewById(R.id.tv_download_and_install).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否立即下载更新", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the dialog's positive button, so the
		// service start is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(screen).getNextStartedService(); // Fw, from the sign-in
		// The first recorded start belonged to sign-in and was consumed above, so this one is the
		// upgrade service.
		Intent start = shadowOf(screen).getNextStartedService();
		assertEquals(UpgradeServiceS.class.getName(), start.getComponent().getClassName());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceController<UpgradeServiceS> service = Robolectric.buildService(UpgradeServiceS.class, start).create();
		service.get().onStartCommand(start, 0, 1); // called here so the main looper does not run on yet
		assertEquals("开始下载", shadowOf(notifications(service.get())).getNotification(0).tickerText);
		// The same Notification object is kept, and the loop watches its content view change; the
		// ten-second deadline makes the assertion below fail instead of hanging.
		final Notification progress = shadowOf(notifications(service.get())).getNotification(0);
		for (long end = System.currentTimeMillis() + 10000; progress.contentView.getLayoutId() != R.layout.upgrade_notification_item
				&& System.currentTimeMillis() < end; ) {
			Thread.sleep(20); // the download thread's progress, before the main looper hears it is done
		}
		assertEquals(R.layout.upgrade_notification_item, progress.contentView.getLayoutId());
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
		// An APK is a zip file, and zip files begin with "PK"; ISO-8859-1 maps each byte to one
		// character.
		assertEquals("PK", new String(apk, 0, 2, "ISO-8859-1"));
		// By the time the installer is started, the progress notification has been cancelled.
		assertEquals(0, shadowOf(notifications(service.get())).size());
		service.destroy();
		// only the screen still open keeps its receiver; a closed one drops it
		Robolectric.buildActivity(UpgradeActivity.class).setup().destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.example.teach.UpgradeActivity")).size());
	}

	@Test
	public void aFailedDownloadOrInstallIsReported() {
		// No sign-in here; the service is started directly with just a url extra.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The server has no file by this name, so the download fails and the notification shows
		// the failure text.
		Intent missing = new Intent().putExtra("url", Server.url("YoungTeach-9.9.apk"));
		final UpgradeServiceS service = Robolectric.buildService(UpgradeServiceS.class, missing).create().startCommand(0, 1).get();
		waitFor(() -> "下载失败，请重新下载。".equals(String.valueOf(
				shadowOf(notifications(service)).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
		// With this setting, starting an activity that nothing resolves throws, so the install
		// intent cannot be handled.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no installer on this phone
		Intent apk = new Intent().putExtra("url", Server.url("YoungTeach-1.1.apk"));
		Robolectric.buildService(UpgradeServiceS.class, apk).create().startCommand(0, 1);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent hint = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A failed install is shown as a HintPopUpActivity carrying its message in the hintPopUp
		// extra.
		assertEquals(HintPopUpActivity.class.getName(), hint.getComponent().getClassName());
		assertEquals("安装发生错误，请重新下载更新", hint.getStringExtra("hintPopUp"));
	}

	@Test
	public void withNothingNewerTheHintSaysSo() {
		signIn("zhangli", "123456");
		// With the version row of code 2 removed, the screen shows the up-to-date text instead of
		// an offer.
		Server.data().remove("version", "code", "2");
		final UpgradeActivity screen = open(UpgradeActivity.class);
		waitFor(() -> text(screen, R.id.tv_introduction).startsWith("您当前已是最新版本"));
		screen.findViewById(R.id.tv_download_and_install).performClick();
		// No confirm dialog appears in this case; the click starts the hint screen directly.
		Intent hint = shadowOf(screen).getNextStartedActivity();
		assertEquals(HintPopUpActivity.class.getName(), hint.getComponent().getClassName());
		HintPopUpActivity popUp = Robolectric.buildActivity(HintPopUpActivity.class, hint).setup().get();
		assertEquals("您的版本已经是最新版本，不需要更新了", text(popUp, R.id.tv_hint_pop_up));
	}

	static NotificationManager notifications(Context service) {
		return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Fills the old, new and repeated passwords in that order, then submits with the complete
	 * button.
	 */
	static void fill(Activity screen, String old, String pw, String again) {
		((EditText) screen.findViewById(R.id.et_original_pd)).setText(old);
		((EditText) screen.findViewById(R.id.et_new_pd)).setText(pw);
		((EditText) screen.findViewById(R.id.et_new_pd_again)).setText(again);
		screen.findViewById(R.id.tv_complete).performClick();
	}

	/**
	 * String.valueOf turns a missing error into the text "null" rather than throwing, so a missing
	 * message fails as a mismatch.
	 */
	static String error(Activity screen, int id) {
		return String.valueOf(((EditText) screen.findViewById(id)).getError());
	}
}
