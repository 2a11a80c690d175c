package com.example.teach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.example.teach.service.Fw;

public class MainActivityTest extends AppTest {

	@Test
	public void signInFillsTheSessionStartsFwAndOpensHome() {
		Intent home = signIn("zhangli", "123456");
		assertEquals(Xxzx.class.getName(), home.getComponent().getClassName());
		assertEquals("T1", MainActivity.userID);
		assertEquals("张丽", MainActivity.childrenUserName);
		assertEquals("2015", MainActivity.schoolYear);
		assertTrue(MainActivity.principalClassID.contains("C1"));
		assertTrue(MainActivity.teachClassID.contains("C3"));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Fw.class.getName(), service.getComponent().getClassName());
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("teachSharedPreferences", 0);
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
		assertFalse(main.isFinishing());
	}
}
