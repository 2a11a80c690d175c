/*
 * Tests of the teacher's school screens against the test server's data: viewing, paging,
 * publishing and editing pupil comments, scores, the weekly menu and the timetable. Each test
 * signs in and opens a screen with Robolectric, either fresh or by following the intent a previous
 * screen started. It then waits with waitFor for data that loads in the background. Rows are read
 * by asking the adapter to draw them, and flower ratings are read from the drawable resource each
 * rating image was built from. Server.data() is checked directly to confirm what a publish or edit
 * stored.
 */
package com.example.teach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import teachserver.Server;

public class SchoolTest extends AppTest {

	static <T extends Activity> T open(Class<T> screen) {
		// Opens the screen with a bare intent, without extras.
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	static <T extends Activity> T open(Class<T> screen, Activity opener) {
		// Takes the intent the opener started last and removes it from the shadow's queue, so a
		// second call would see a different intent or none.
		Intent next = shadowOf(opener).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Building from that same intent passes on the extras the opener set.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A shown row of a list: its view as the adapter draws it. */
	static View row(AdapterView<?> list, int position) {
		// Passing a null convertView makes the adapter build a new view, not reuse one shown on
		// screen.
		return list.getAdapter().getView(position, null, list);
	}

	static View comment(ExpandableListView list, int group, int child) {
		// The false isLastChild argument does not affect the fields these tests read.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	static int flower(View comment) {
		// Returns the resource id the rating image was made from; it is -1 when the drawable did
		// not come from a resource.
		return shadowOf(((ImageView) comment.findViewById(R.id.iv_dp)).getDrawable()).getCreatedFromResId();
	}

	/** The user scrolls the list to its end and lets go. */
	static void scrollToEnd(AbsListView list) {
		int n = list.getAdapter().getCount();
		AbsListView.OnScrollListener l = shadowOf(list).getOnScrollListener();
		// Reports all n rows as visible from the first, which puts the last row in view. The idle
		// state follows, matching the order a real scroll ends in.
		l.onScroll(list, 0, n, n);
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static ExpandableListView comments(DpckActivity dpck, int rows) {
		ExpandableListView list = (ExpandableListView) dpck.findViewById(R.id.ListView01);
		// The wait is on the total number of comments, not groups, because loading replaces the
		// adapter's content in the background.
		waitFor(() -> list.getExpandableListAdapter() != null && count(list.getExpandableListAdapter()) == rows);
		return list;
	}

	/**
	 * Sums the children of every group; an adapter with no groups gives 0.
	 */
	static int count(ExpandableListAdapter a) {
		int n = 0;
		for (int g = 0; g < a.getGroupCount(); g++) {
			n += a.getChildrenCount(g);
		}
		return n;
	}

	@Test
	public void commentsAreGroupedByDayPagedOnScrollAndShownOnTap() {
		signIn("zhangli", "123456");
		DpckActivity dpck = open(DpckActivity.class);
		ExpandableListView list = comments(dpck, 10);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		assertEquals(3, a.getGroupCount());
		assertTrue(((Map<?, ?>) a.getGroup(0)).get("xm").toString().contains("2015-11-05"));
		View first = comment(list, 0, 0);
		assertEquals("姓名：李小明\t\n学号：2015010101", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("内容：朗读很有感情。", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
		assertEquals(R.drawable.six_flower, flower(first));

		scrollToEnd(list);
		// Scrolling to the end loads one more comment, so the total goes from 10 to 11.
		waitFor(() -> count(a) == 11);
		assertEquals(R.drawable.one_flower, flower(comment(list, 2, 2)));

		// Flat position 1 is the first comment under the first day's header at position 0, so the
		// dialog shows that comment's text.
		list.performItemClick(null, 1, 0);
		// Runs the main looper so the dialog the click posts is actually shown.
		shadowOf(dpck.getMainLooper()).idle();
		assertEquals("朗读很有感情。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void subjectChangeShowsThatSubjectsComments() {
		signIn("zhangli", "123456");
		DpckActivity dpck = open(DpckActivity.class);
		comments(dpck, 10);
		((Spinner) dpck.findViewById(R.id.spinner_curriculum)).setSelection(1);
		ExpandableListView list = comments(dpck, 2);
		assertEquals("内容：主动帮助同学。", ((TextView) comment(list, 0, 0).findViewById(android.R.id.text2)).getText().toString());
		assertEquals(R.drawable.two_flower, flower(comment(list, 0, 0)));
		assertEquals(R.drawable.nine_flower, flower(comment(list, 0, 1)));
	}

	@Test
	public void publishedCommentIsStoredAndListed() {
		signIn("zhangli", "123456");
		JsdpActivity jsdp = open(JsdpActivity.class);
		ListView pupils = (ListView) jsdp.findViewById(R.id.listView1);
		waitFor(() -> pupils.getAdapter().getCount() == 3);
		assertEquals("家长：陈伟\n学号2015010102", ((TextView) row(pupils, 1).findViewById(android.R.id.text2)).getText().toString());
		shadowOf(pupils).performItemClick(1);
		DpfbActivity dpfb = open(DpfbActivity.class, jsdp);
		assertEquals("一(1)班", text(dpfb, R.id.TextView10));
		assertEquals("语文", text(dpfb, R.id.TextView09));
		assertEquals("陈晓红", text(dpfb, R.id.TextView07));

		dpfb.findViewById(R.id.button1).performClick();
		shadowOf(dpfb.getMainLooper()).idle();
		// An empty text is refused with a toast before anything is sent.
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) dpfb.findViewById(R.id.EditText01)).setText("今天认真完成了练习。");
		((RatingBar) dpfb.findViewById(R.id.rb_roomRatingBar)).setRating(7);
		dpfb.findViewById(R.id.button1).performClick();
		waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> stored = Server.data().find("comment", "text", "今天认真完成了练习。");
		// The stored flower count is the rating bar's value as text, so a rating of 7 is stored as
		// "7".
		assertEquals("T1 语文 2015010102 S2 陈晓红 7", stored.get("teacher") + " " + stored.get("course") + " "
				+ stored.get("xh") + " " + stored.get("sid") + " " + stored.get("name") + " " + stored.get("flowers"));

		// The list opened after publishing has the new comment first, with seven flowers.
		ExpandableListView list = comments(open(DpckActivity.class, dpfb), 10);
		assertEquals("内容：今天认真完成了练习。", ((TextView) comment(list, 0, 0).findViewById(android.R.id.text2)).getText().toString());
		assertEquals(R.drawable.seven_flower, flower(comment(list, 0, 0)));
	}

	@Test
	public void editedCommentShowsItsNewTextAndFlowers() {
		signIn("zhangli", "123456");
		DpckActivity dpck = open(DpckActivity.class);
		// Flat position 2 is the second comment of the first day, the one re-read below as child
		// (0, 1).
		comments(dpck, 10).performItemClick(null, 2, 0);
		shadowOf(dpck.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(dpck.getMainLooper()).idle();
		DpxgActivity dpxg = open(DpxgActivity.class, dpck);
		assertEquals("语文", text(dpxg, R.id.TextView112));
		assertEquals("陈晓红", text(dpxg, R.id.TextView04));
		assertEquals("生字书写工整。", text(dpxg, R.id.EditText01));
		RatingBar rating = (RatingBar) dpxg.findViewById(R.id.rb_roomRatingBar);
		assertEquals(4, (int) rating.getRating());

		((EditText) dpxg.findViewById(R.id.EditText01)).setText("生字书写非常工整。");
		rating.setRating(9);
		dpxg.findViewById(R.id.button1).performClick();
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("9", Server.data().find("comment", "text", "生字书写非常工整。").get("flowers"));

		ExpandableListView list = comments(open(DpckActivity.class, dpxg), 10);
		assertEquals("内容：生字书写非常工整。", ((TextView) comment(list, 0, 1).findViewById(android.R.id.text2)).getText().toString());
		assertEquals(R.drawable.nine_flower, flower(comment(list, 0, 1)));
	}

	@Test
	public void scoresPerClassCourseAndItem() {
		// Written before signIn and before the screen opens, so the screen reads this preference
		// from the start.
		RuntimeEnvironment.getApplication().getSharedPreferences("teachSharedPreferences", 0).edit().putString("Pupil", "MIDDlE").commit();
		signIn("zhangli", "123456");
		CjqmActivity cjqm = open(CjqmActivity.class);
		ListView list = (ListView) cjqm.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(2, ((Spinner) cjqm.findViewById(R.id.Spinner02)).getCount());
		assertEquals("姓名:李小明\t\n学号:2015010101", ((TextView) row(list, 0).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("成绩:92", ((TextView) row(list, 0).findViewById(android.R.id.text2)).getText().toString());
		assertEquals("成绩:无", ((TextView) row(list, 1).findViewById(android.R.id.text2)).getText().toString());

		((Spinner) cjqm.findViewById(R.id.Spinner02)).setSelection(1);
		// Choosing the second course reloads scores; the second pupil goes from none to 88.
		waitFor(() -> "成绩:88".equals(((TextView) row(list, 1).findViewById(android.R.id.text2)).getText().toString()));

		scrollToEnd(list);
		waitFor(() -> "无新成绩".equals(ShadowToast.getTextOfLatestToast()));
		// The empty extra page leaves the three rows as they were.
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void weeklyMenuShowsTheChosenDayAndMeal() {
		signIn("zhangli", "123456");
		RecipesActivity recipes = open(RecipesActivity.class);
		ListView list = (ListView) recipes.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null);
		((Spinner) recipes.findViewById(R.id.spinner_week)).setSelection(0);
		shadowOf(recipes.getMainLooper()).idle();
		assertEquals("小米粥", ((TextView) row(list, 0).findViewById(R.id.tv_food_name)).getText().toString());
		assertEquals("小米、红枣，配鸡蛋一个", ((TextView) row(list, 0).findViewById(R.id.tv_food_mixed)).getText().toString());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "YoungTeach/FoodIcon/Recipes0.png").length() > 0);
		ImageView image = (ImageView) row(list, 0).findViewById(R.id.iv_food_icon);
		assertNotNull(image.getDrawable());
		// A drawable with no resource id shows the icon came from the downloaded file rather than
		// a built-in image.
		assertEquals(-1, shadowOf(image.getDrawable()).getCreatedFromResId());

		((Spinner) recipes.findViewById(R.id.spinner_week)).setSelection(6);
		shadowOf(recipes.getMainLooper()).idle();
		recipes.findViewById(R.id.tv_lunch).performClick();
		// The lunch tab for the seventh day entry holds two dishes.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("清蒸鱼", ((TextView) row(list, 0).findViewById(R.id.tv_food_name)).getText().toString());
		assertEquals("炒西兰花", ((TextView) row(list, 1).findViewById(R.id.tv_food_name)).getText().toString());
	}

	@Test
	public void timetableShowsTheTeachersPeriodsOfTheChosenDay() {
		signIn("zhangli", "123456");
		OneWeekActivity week = open(OneWeekActivity.class);
		// The click is repeated inside the wait because the timetable loads in the background, and
		// a click made before it arrives shows nothing.
		waitFor(() -> {
			week.findViewById(R.id.tv_mon).performClick();
			return !text(week, R.id.one_course).isEmpty();
		});
		// The five periods are joined by spaces, so the empty fourth period shows as a double
		// space.
		assertEquals("一(1)班语文 一(1)班语文 二(1)班语文  一(1)班品德", text(week, R.id.one_course) + " " + text(week, R.id.two_course)
				+ " " + text(week, R.id.three_course) + " " + text(week, R.id.four_course) + " " + text(week, R.id.five_course));
		week.findViewById(R.id.tv_thu).performClick();
		assertEquals("", text(week, R.id.one_course));
		assertEquals("一(1)班品德", text(week, R.id.two_course));
	}
}
