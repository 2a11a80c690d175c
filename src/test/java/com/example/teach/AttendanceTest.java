/*
 * Drives the attendance, leave-request, pupil-data and location screens from the signed-in home
 * screen, with AppTest's server behind them. Each test reaches its screen by tapping a tile, then
 * follows each started intent with click and start. text and row read a TextView by id from a
 * screen or from a list row the adapter builds. Every screen here loads its data asynchronously,
 * so each check that follows a load first runs waitFor until the reply has been applied on the
 * main looper.
 */
package com.example.teach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;

import teachserver.Server;

/** Attendance, leave requests, pupil data and the pupil's location (a head teacher, zhangli). */
public class AttendanceTest extends AppTest {

	/** Signs in and taps a tile of the home screen; returns the intent it sends. */
	static Intent tile(int id) {
		// The home screen is built from the intent signIn returns, so a new sign-in goes through
		// the real login screen for every tile tapped.
		Xxzx home = Robolectric.buildActivity(Xxzx.class, signIn("zhangli", "123456")).setup().get();
		return click(home, id);
	}

	/**
	 * The tap runs synchronously. getNextStartedActivity then removes the intent from the shadow's
	 * queue, so two clicks in a row each return their own intent.
	 */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * setup runs the activity through create, start and resume, so onCreate's requests are already
	 * under way when the test starts waiting.
	 */
	static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * The row comes straight from the adapter with no recycled view, so it can be checked whether
	 * or not the ListView has laid it out.
	 */
	static View row(Activity a, int list, int i) {
		ListView lv = (ListView) a.findViewById(list);
		return lv.getAdapter().getView(i, null, lv);
	}

	@Test
	public void lateArrivalsAndEarlyLeaversOfAClass() {
		Kqgl menu = start(Kqgl.class, tile(R.id.ll_school_attendance));
		final KqActivity late = start(KqActivity.class, click(menu, R.id.imageButton1));
		// The hint stays empty until the reply arrives, so a non-empty hint shows the list has
		// been filled.
		waitFor(() -> text(late, R.id.tv_hints).length() > 0);
		assertEquals("迟到2人", text(late, R.id.tv_hints));
		View first = row(late, R.id.lv_late, 0);
		assertEquals("姓名李小明", text(first, R.id.tv_name));
		assertEquals("学号：2015010101", text(first, R.id.tv_xh));
		assertEquals("到校时间：2015-09-14 08:21:05", text(first, R.id.tv_time));

		// The second menu button opens the early-leaver screen. It reuses the lv_late and tv_hints
		// ids, so the same helpers read it.
		final KqztActivity early = start(KqztActivity.class, click(menu, R.id.imageButton2));
		waitFor(() -> text(early, R.id.tv_hints).length() > 0);
		assertEquals("早退1人", text(early, R.id.tv_hints));
		assertEquals("离校时间：2015-09-14 15:10:12", text(row(early, R.id.lv_late, 0), R.id.tv_time));
		assertEquals("姓名陈晓红", text(row(early, R.id.lv_late, 0), R.id.tv_name));
	}

	static ExpandableListAdapter leaves(final Qj qj) {
		final ExpandableListView list = (ExpandableListView) qj.findViewById(R.id.ListView01);
		// Waits for both a non-null adapter and at least one group, because the adapter can exist
		// before the first page is in it.
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
		return list.getExpandableListAdapter();
	}

	@SuppressWarnings("unchecked")
	static String child(ExpandableListAdapter a, int group, int child) {
		// Each child is a map keyed "xm" and "xh". Joining them with "|" lets one assertion check
		// both fields.
		Map<String, String> m = (Map<String, String>) a.getChild(group, child);
		return m.get("xm") + "|" + m.get("xh");
	}

	/** Flat position of a child when every group is expanded. */
	static void tapChild(Qj qj, int flat) {
		ExpandableListView list = (ExpandableListView) qj.findViewById(R.id.ListView01);
		// A null view and id 0 are enough here, because only the list's item-click handling reads
		// the flat position.
		list.performItemClick(null, flat, 0);
	}

	@Test
	public void leaveRequestsAreAnsweredAndThenShowTheAnswer() {
		Intent toQj = click(start(Kqgl.class, tile(R.id.ll_school_attendance)), R.id.ImageButton02);
		Qj qj = start(Qj.class, toQj);
		final ExpandableListAdapter a = leaves(qj);
		// The first page holds one date group with two requests, matching the two-item pages the
		// existing comment mentions.
		assertEquals(1, a.getGroupCount());
		assertTrue(((Map<?, ?>) a.getGroup(0)).get("xm").toString().contains("2015-09-14"));
		assertEquals(2, a.getChildrenCount(0));
		assertEquals("学生姓名:李小明\t\n请假时间:2015-09-15 08:00-2015-09-15 17:00|答复:未答复", child(a, 0, 0));
		// The next page (the stand-in's pages hold two) comes when the list is scrolled to its end.
		ExpandableListView list = (ExpandableListView) qj.findViewById(R.id.ListView01);
		OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// With first visible 0, 3 visible and 3 in total, 0 + 3 equals the total, so the list
		// counts as scrolled to its end. The idle state that follows triggers the next page.
		scroll.onScroll(list, 0, 3, 3);
		scroll.onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> a.getGroupCount() == 2);
		assertEquals("学生姓名:陈晓红\t\n请假时间:2015-09-14 13:00-2015-09-14 17:00|答复:同意，注意休息", child(a, 1, 0));

		// With the first group expanded, flat position 1 is that group's first child, the
		// unanswered request. Tapping it opens the reply screen Qjck.
		tapChild(qj, 1);
		Intent toQjck = shadowOf(qj).getNextStartedActivity();
		assertEquals(Qjck.class.getName(), toQjck.getComponent().getClassName());
		final Qjck answer = start(Qjck.class, toQjck);
		assertEquals("发烧，去医院看病", text(answer, R.id.d));
		((Spinner) answer.findViewById(R.id.spinner1)).setSelection(1);
		// Idling after setSelection lets the spinner's listener run before the reply text is
		// typed. The stored status is the chosen spinner item, and the stored reply is that item,
		// "，" and the typed text.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) answer.findViewById(R.id.editText1)).setText("请补交病假条");
		answer.findViewById(R.id.button3).performClick();
		waitFor(() -> answer.isFinishing());
		assertEquals("批复成功", ShadowToast.getTextOfLatestToast());
		Map<String, String> stored = Server.data().find("leave", "id", "L1");
		assertEquals("不同意", stored.get("status"));
		assertEquals("不同意，请补交病假条", stored.get("reply"));

		// The reply screen starts the list again, so this fresh Qj reloads from the server and
		// must show the stored answer.
		Qj again = start(Qj.class, shadowOf(answer).getNextStartedActivity());
		ExpandableListAdapter b = leaves(again);
		assertTrue(child(b, 0, 0).endsWith("|答复:不同意，请补交病假条"));
		tapChild(again, 1);
		// An answered request opens the read-only Qjck1 instead of Qjck. Its fields come from the
		// stored row, including the reply time the server recorded.
		Qjck1 view = start(Qjck1.class, shadowOf(again).getNextStartedActivity());
		assertEquals("李小明", text(view, R.id.c));
		assertEquals("不同意，请补交病假条", text(view, R.id.h));
		assertEquals(stored.get("replytime"), text(view, R.id.i));
		assertFalse(again.isFinishing());
	}

	@Test
	public void aClassWithoutRequestsDoesNotHideTheNextClasssRequests() throws InterruptedException {
		Qj qj = start(Qj.class, click(start(Kqgl.class, tile(R.id.ll_school_attendance)), R.id.ImageButton02));
		leaves(qj);
		Spinner classes = (Spinner) qj.findViewById(R.id.Spinner2);
		// Index 1 selects a class that has no requests. The screen must toast and empty the
		// adapter rather than keep the first class's groups.
		classes.getOnItemSelectedListener().onItemSelected(classes, null, 1, 1);
		waitFor(() -> "无新请假".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ExpandableListView) qj.findViewById(R.id.ListView01)).getExpandableListAdapter().getGroupCount());
		// Holding the stand-in's store delays the reply: the screen must wait for it, not show the old one.
		synchronized (Server.data()) {
			classes.getOnItemSelectedListener().onItemSelected(classes, null, 0, 0);
			// These 20 idles of about 10 ms each give the screen time to show the earlier empty
			// result while the server is held. leaves then waits for the real reply once the
			// monitor is released.
			for (int i = 0; i < 20; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		}
		ExpandableListAdapter a = leaves(qj);
		assertTrue(child(a, 0, 0).startsWith("学生姓名:李小明"));
	}

	/** Opens the pupil data screen from the home screen and waits for the first class's pupils. */
	static Xx pupils() {
		final Xx xx = start(Xx.class, tile(R.id.ll_student_data));
		final ListView list = (ListView) xx.findViewById(R.id.listView1);
		// The first class's pupils arrive asynchronously, so callers get the screen only after the
		// list has at least one row.
		waitFor(() -> list.getAdapter().getCount() > 0);
		return xx;
	}

	/** Taps the i-th pupil, then 定位 on the profile. */
	static Dw locate(Xx xx, int i) {
		((ListView) xx.findViewById(R.id.listView1)).performItemClick(null, i, 0);
		// The list tap starts the profile screen, and button1 on the profile starts Dw with the
		// pupil chosen.
		WdzlActivity profile = start(WdzlActivity.class, shadowOf(xx).getNextStartedActivity());
		return start(Dw.class, click(profile, R.id.button1));
	}

	@Test
	public void pupilDataShowsTheClassAndAPupilsProfile() {
		Xx xx = pupils();
		ListView list = (ListView) xx.findViewById(R.id.listView1);
		// The first class has three pupils. Index 0 has a location, while 1 and 2 are used by the
		// hint test below.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("李小明", text(row(xx, R.id.listView1, 0), android.R.id.text1));
		assertEquals("2015010101", text(row(xx, R.id.listView1, 0), android.R.id.text2));

		list.performItemClick(null, 0, 0);
		final WdzlActivity profile = start(WdzlActivity.class, shadowOf(xx).getNextStartedActivity());
		// The profile fields stay empty until the reply is applied, so a non-empty last field
		// means the profile has loaded.
		waitFor(() -> text(profile, R.id.TextView16).length() > 0);
		String[] shown = new String[9];
		// Ids are listed in the order of the joined expectation: name, number, sex, birth date,
		// class, card, guardian, phone and address.
		int[] ids = { R.id.TextView14, R.id.TextView12, R.id.TextView10, R.id.TextView08, R.id.TextView06,
				R.id.TextView03, R.id.TextView01, R.id.TextView04, R.id.TextView16 };
		for (int i = 0; i < 9; i++) {
			shown[i] = text(profile, ids[i]);
		}
		assertEquals("李小明,2015010101,男,2008-03-12,一(1)班,0012345601,李建国,13900000001,幸福路12号",
				String.join(",", shown));
	}

	@Test
	public void locationShowsTheCardsPositionAndCentresTheMap() {
		final Dw dw = locate(pupils(), 0);
		waitFor(() -> text(dw, R.id.tv_adress).length() > 0);
		// The address part is empty in the reply, so the label starts with "地址：" followed directly
		// by a newline.
		assertEquals("地址：\n时间:2015-09-14 10:20:00\n纬度:39.915119\t经度:116.403963",
				text(dw, R.id.tv_adress));
		BaiduMap map = ((MapView) dw.findViewById(R.id.bmapView)).getMap();
		// The map centre is compared within 1e-4 degrees, because the coordinates pass through the
		// map library's own conversion.
		assertEquals(39.915119, map.getMapStatus().target.latitude, 1e-4);
		assertEquals(116.403963, map.getMapStatus().target.longitude, 1e-4);
		// Exactly one overlay means one marker was added for the card's position.
		assertEquals(1, map.getOverlays().size());
		assertEquals(116.403963, ((MarkerOptions) map.getOverlays().get(0)).getPosition().longitude, 1e-4);
	}

	@Test
	public void aPupilWithoutACardOrWithAnOfflineCardGetsAHint() {
		Xx xx = pupils();
		// Pupil 1 has no card number and pupil 2's card is offline. Each case is told apart only
		// by its toast.
		locate(xx, 1);
		waitFor(() -> "无Imei号".equals(ShadowToast.getTextOfLatestToast()));
		locate(xx, 2);
		waitFor(() -> "设备不在线".equals(ShadowToast.getTextOfLatestToast()));
	}
}
