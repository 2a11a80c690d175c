/*
 * Robolectric tests for the Xxzx home screen, checked against the data held by teachserver's
 * Server. They cover the banner download and its local cache, the fallback images when offline,
 * and double-tap navigation from the banner pager. They also cover the tile shortcuts, the tiles
 * shown only to head teachers, and building class groups on the server. Most tests go through
 * openHome, which starts Xxzx with the intent that signIn returns. It then blocks until the
 * school-name text has changed from 学校资讯 and the BuildGroup preference has been written, so the
 * assertions never race that background work. group() reads the client's side of the group build,
 * and classGroups counts the server's side, so tests can compare the two.
 */
package com.example.teach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.teach.model.Banner;
import com.example.teach.sqlite.BannerSqlite;

import teachserver.Server;

public class HomeTest extends AppTest {

	/** Opens the home screen with the intent sign-in sends; waits for its banner and group work. */
	static Xxzx openHome(Intent intent) {
		// setup() drives the activity through create, start and resume, so any work begun in those
		// callbacks is under way before waitFor starts polling.
		final Xxzx home = Robolectric.buildActivity(Xxzx.class, intent).setup().get();
		// Waiting on both conditions lets callers read the school name and the BuildGroup value at
		// once; group() yields an empty string until that key is written.
		waitFor(() -> !text(home, R.id.btn_school_name).equals("学校资讯") && !group().isEmpty());
		return home;
	}

	/**
	 * Reads BuildGroup from the app's teachSharedPreferences file (mode 0) and returns an empty
	 * string when the key is absent. The tests below expect Success after a full build and 1| when
	 * a class was refused.
	 */
	static String group() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("teachSharedPreferences", 0).getString("BuildGroup", "");
	}

	/**
	 * The cast is unchecked, so id must name a TextView in a's current layout; otherwise this
	 * throws NullPointerException or ClassCastException.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Pops the next queued start from the activity's shadow and throws NullPointerException if
	 * nothing was started.
	 */
	static String started(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void bannerRefreshDownloadsTheImagesAndShowsThemWithTheSchoolName() {
		Xxzx home = openHome(signIn("zhangli", "123456"));
		assertEquals("阳光实验小学", text(home, R.id.btn_school_name));
		// BannerSqlite returns the rows the refresh stored locally; getJgp holds the path of the
		// downloaded image file, which must decode to the 64-pixel-wide image.
		List<Banner> rows = new BannerSqlite(home).query();
		assertEquals(3, rows.size());
		assertEquals("http://www.teach-server.example/style/campus.html", rows.get(0).getUrl());
		assertEquals(64, BitmapFactory.decodeFile(rows.get(0).getJgp()).getWidth());
		final ViewPager vp = (ViewPager) home.findViewById(R.id.vp);
		// The pager's image arrives asynchronously, so this polls until the first child holds a
		// bitmap of the downloaded width rather than some other drawable.
		waitFor(() -> ((ImageView) vp.getChildAt(0)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) vp.getChildAt(0)).getDrawable()).getBitmap().getWidth() == 64);
		// Selecting item 3 must move the focused dot to v_dot3 and put v_dot0 back to normal;
		// resId compares the resources the backgrounds came from.
		vp.setCurrentItem(3);
		assertEquals(R.drawable.dot_focused, resId(home.findViewById(R.id.v_dot3).getBackground()));
		assertEquals(R.drawable.dot_normal, resId(home.findViewById(R.id.v_dot0).getBackground()));
	}

	@Test
	public void offlineTheDefaultImagesShow() {
		Intent intent = signIn("zhangli", "123456");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports being offline. It is set before the
		// activity is built because the toast is asserted right after setup without waiting.
		shadowOf(cm).setActiveNetworkInfo(null);
		Xxzx home = Robolectric.buildActivity(Xxzx.class, intent).setup().get();
		assertEquals("您的网络未打开！", ShadowToast.getTextOfLatestToast());
		// When offline, the school-name button keeps its default text and the pager shows the
		// bundled banner_a drawable.
		assertEquals("学校中心", text(home, R.id.btn_school_name));
		ViewPager vp = (ViewPager) home.findViewById(R.id.vp);
		assertEquals(R.drawable.banner_a, resId(((ImageView) vp.getChildAt(0)).getDrawable()));
	}

	@Test
	public void doubleTapOpensTheBannerLinkAndAnEmptySlotSaysSo() throws Exception {
		Xxzx home = openHome(signIn("zhangli", "123456"));
		ViewPager vp = (ViewPager) home.findViewById(R.id.vp);
		vp.setCurrentItem(1);
		// The tap always goes to child 0, yet the URL follows the selected item: item 1 must yield
		// the sports page.
		doubleTap(vp.getChildAt(0));
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(SchoolStyleActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://www.teach-server.example/style/sports.html", open.getStringExtra("BannerURL"));
		// Fetches the linked page over HTTP to check that it is served and that it mentions the
		// school name shown on the button.
		HttpURLConnection page = (HttpURLConnection) new URL(open.getStringExtra("BannerURL")).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains(text(home, R.id.btn_school_name)));
		vp.setCurrentItem(4); // three banners: slot 4 has no stored row
		doubleTap(vp.getChildAt(0));
		assertEquals("没有对应的网络地址", ShadowToast.getTextOfLatestToast());
		// No screen may start for an empty slot, so the start queue must be empty.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void tilesOpenTheirScreens() {
		Xxzx home = openHome(signIn("zhangli", "123456"));
		// tiles and screens are parallel arrays: tile i must start screens[i]. Only the first tile
		// passes choice=SchoolStyle, and every other start must carry no choice extra.
		int[] tiles = { R.id.ll_school_style, R.id.ll_teacher_comments, R.id.ll_operation_view,
				R.id.ll_performance_information, R.id.ll_check_the_timetable, R.id.ll_student_data,
				R.id.ll_school_attendance, R.id.ll_historical_announcement };
		Class<?>[] screens = { GrowthRingActivity.class, DpckActivity.class, TaskSeeActivity.class,
				RecipesActivity.class, OneWeekActivity.class, Xx.class, Kqgl.class, NoticeActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			home.findViewById(tiles[i]).performClick();
			Intent intent = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(i == 0 ? "SchoolStyle" : null, intent.getStringExtra("choice"));
		}
		assertEquals("宝宝点评", text(home, R.id.tv_teacher_comments));
		// only the home screen still open keeps its receiver; a closed one drops it
		Robolectric.buildActivity(Xxzx.class).setup().destroy();
		// getReceiversForIntent counts receivers for that action; 1 means the destroyed instance
		// unregistered its receiver while home's stays.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.example.teach.Xxzx")).size());
	}

	@Test
	public void pupilDataAndAttendanceOnlyForAHeadTeacher() {
		// liuyang is signed in as a teacher who heads no class, so both tiles are INVISIBLE: they
		// keep their layout space rather than being GONE.
		Xxzx home = openHome(signIn("liuyang", "abc123"));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.ll_student_data).getVisibility());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.ll_school_attendance).getVisibility());
	}

	/**
	 * Counts group rows with a non-empty classid, so groups not tied to a class are skipped; a row
	 * with no classid key would throw NullPointerException.
	 */
	private static int classGroups() {
		int n = 0;
		for (Map<String, String> g : Server.data().rows("group")) {
			n += g.get("classid").isEmpty() ? 0 : 1;
		}
		return n;
	}

	@Test
	public void classGroupsAreBuiltOnce() {
		Xxzx home = openHome(signIn("zhangli", "123456"));
		assertEquals("Success", group());
		assertTrue(ShadowToast.showedToast("创建班级群成功"));
		assertEquals(2, classGroups());
		// Group C1 is owned by T1 and lists its members as teachers then parents, comma-separated
		// with no spaces.
		Map<String, String> g = Server.data().find("group", "classid", "C1");
		assertEquals("一(1)班", g.get("name"));
		assertEquals("T1", g.get("owner"));
		assertEquals("T1,T2,T3,P1,P2,P3", g.get("members"));
		// asked again (e.g. after another account used the phone): the server says it exists, which counts as done
		RuntimeEnvironment.getApplication().getSharedPreferences("teachSharedPreferences", 0).edit().putString("BuildGroup", "").commit();
		// Clearing the toasts means the next showedToast check sees only the second build's toast.
		ShadowToast.reset();
		// The new start reuses home's intent, so it runs as the same signed-in teacher.
		Robolectric.buildActivity(Xxzx.class, home.getIntent()).setup();
		waitFor(() -> ShadowToast.showedToast("创建班级群成功")); // its toast shows here, not in the next test
		assertEquals("Success", group());
		// Still two groups: the repeated build must not add duplicate rows.
		assertEquals(2, classGroups());
	}

	@Test
	public void failedClassGroupsAreRetriedAtTheNextStart() {
		Intent intent = signIn("zhangli", "123456");
		Server.data().find("class", "id", "C3").put("head", "T2"); // refused: no longer her class
		openHome(intent);
		// The refused class leaves BuildGroup at 1| instead of Success. That value is non-empty,
		// so openHome still returned, but no success toast appears and C3 has no group.
		assertEquals("1|", group());
		assertFalse(ShadowToast.showedToast("创建班级群成功"));
		assertNull(Server.data().find("group", "classid", "C3"));
		Server.data().find("class", "id", "C3").put("head", "T1");
		// With C3's head restored, a fresh start with the same intent must retry the build, end in
		// Success and create C3's group owned by T1.
		Robolectric.buildActivity(Xxzx.class, intent).setup();
		waitFor(() -> "Success".equals(group()));
		assertEquals("T1", Server.data().find("group", "classid", "C3").get("owner"));
	}

	/**
	 * Relies on Robolectric recording the resource id a drawable was created from.
	 */
	static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/**
	 * Sends two ACTION_DOWN events at (10,10), each stamped with the current uptime and with no
	 * ACTION_UP. It then idles the main looper so that whatever the taps posted runs before the
	 * caller checks started activities or toasts.
	 */
	static void doubleTap(View v) {
		for (int i = 0; i < 2; i++) {
			long t = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
