package com.example.teach;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.example.teach.service.ConnectionChangeReceiver;

import teachserver.Server;

/** Starts the school-server stand-in and gives each test a freshly started app process. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

	@Before
	public void freshStart() {
		Server.start();
		Server.reset();
		// As on a phone whose connectivity broadcast came first: the app's own receiver resolves
		// the server's name (the hosts file points it here), so no request goes to the default address.
		new ConnectionChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> "127.0.0.1".equals(MainActivity.tcpIP));
		MainActivity.isExit = false;
		MainActivity.pupil = null;
		MainActivity.teachClass.clear();
		MainActivity.teachClassID.clear();
		MainActivity.principalClass.clear();
		MainActivity.principalClassID.clear();
		MainActivity.curriculum.clear();
	}

	/** A home screen's class-group build ends in its own test, so its toast shows there, not in the next. */
	@After
	public void groupBuildEnds() {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("Xxzx$Build")));
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in on the real login screen and returns the intent it opens (the home screen). */
	public static Intent signIn(String account, String password) {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> "127.0.0.1".equals(MainActivity.tcpIP));
		((EditText) main.findViewById(R.id.et_account_numbers)).setText(account);
		((EditText) main.findViewById(R.id.et_pass_word)).setText(password);
		main.findViewById(R.id.btn_sign_in).performClick();
		waitFor(() -> main.isFinishing());
		Intent home = shadowOf(main).getNextStartedActivity();
		return Xxzx.class.getName().equals(home.getComponent().getClassName()) ? home : shadowOf(main).getNextStartedActivity();
	}
}
