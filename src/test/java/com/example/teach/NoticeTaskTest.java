/*
 * Robolectric tests for the notice and homework screens. They cover date-grouped
 * ExpandableListViews, class and course spinners, loading the next homework page at the end of the
 * list, publishing to ticked classes with a retry after a partial refusal, editing, and uploading
 * a photo with homework. fromHome signs in, builds the Xxzx home screen from the intent signIn
 * returns, clicks a tile, and builds the screen that the tile started. Tests read activity fields
 * such as groupList, childList, expan_notice, expan_task, ll_loading and taskBitmap directly. They
 * change Server.data() with remove and add to make the server refuse a class. waitFor(() -> true)
 * is used as a settle step after UI actions.
 */
package com.example.teach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import teachserver.Server;

public class NoticeTaskTest extends AppTest {

	/** Signs in, then opens the screen behind one of Xxzx's tiles the way the tile does. */
	static <T extends Activity> T fromHome(Class<T> screen, int tile) {
		// Only create() runs on the home screen. That is enough for its tile click handlers to
		// start the next activity.
		Xxzx home = Robolectric.buildActivity(Xxzx.class, signIn("zhangli", "123456")).create().get();
		home.findViewById(tile).performClick();
		return next(home, screen);
	}

	/** Starts the activity that from has just started, with the intent it sent. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Unlike the MediaTest helper of the same name, this one also builds and sets up the
		// started activity.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row on screen for a group's child, the group expanded first. */
	static View child(ExpandableListView l, int group, int child) {
		// Children exist only after their group is expanded. The packed position is turned into a
		// flat list index, and the first visible position is subtracted to find the child view.
		// The result is null if the row is off screen.
		l.expandGroup(group);
		waitFor(() -> true);
		int flat = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		return l.getChildAt(flat - l.getFirstVisiblePosition());
	}

	static void tap(ExpandableListView l, int group, int child) {
		View row = child(l, group, child);
		// Clicks through the list's own item path with the row's real position, so the activity's
		// child-click handling runs. The id passed is 0.
		l.performItemClick(row, l.getPositionForView(row), 0);
		waitFor(() -> true);
	}

	static void button(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		waitFor(() -> true);
	}

	static void tick(ListView classes, int... rows) {
		for (int r : rows) {
			// Rows are indexed among the on-screen children, so the class list must be laid out
			// with those rows visible.
			classes.getChildAt(r).findViewById(R.id.cb_selected).performClick();
		}
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static void toast(String s) {
		// Returns at once if the latest toast already has this text. Repeating a message, as after
		// an edit, needs ShadowToast.reset() first.
		waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()));
	}

	static Map<String, String> row(String table, String field, String value) {
		return Server.data().find(table, field, value);
	}

	// ---- notices

	@Test
	public void noticesOfAClassShowAndATapShowsTheContent() {
		// The group list is expected to hold two date groups, newest first. A child row shows
		// title, summary and publisher with their labels. Tapping a child opens a dialog whose
		// message is the notice content.
		NoticeActivity a = fromHome(NoticeActivity.class, R.id.ll_historical_announcement);
		waitFor(() -> a.groupList.size() == 2);
		assertEquals("2015-04-08 09:00:00", a.groupList.get(0));
		View row = child(a.expan_notice, 1, 0);
		assertEquals("标题：家长会", text(row, R.id.tv_title));
		assertEquals("简介：本周六上午", text(row, R.id.tv_introduction));
		assertEquals("发布人：王强", text(row, R.id.tv_release_person));
		tap(a.expan_notice, 0, 0);
		assertEquals("请家长为孩子准备午餐和饮用水。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aHeadTeachersOwnClassIsOfferedAndAnotherClassReplacesTheList() {
		Server.data().remove("course", "class", "C3"); // zhangli now only heads 二(1)班
		// With one headed class left, the class spinner offers two entries. Choosing entry 1
		// reloads and replaces the list with that class's single date group.
		NoticeActivity a = fromHome(NoticeActivity.class, R.id.ll_historical_announcement);
		waitFor(() -> a.groupList.size() == 2);
		Spinner classes = (Spinner) a.findViewById(R.id.spinner_class);
		assertEquals(2, classes.getCount());
		classes.setSelection(1);
		waitFor(() -> a.groupList.size() == 1);
		assertEquals("标题：图书角", text(child(a.expan_notice, 0, 0), R.id.tv_title));
	}

	@Test
	public void publishANoticeToTheTickedClasses() {
		NoticeActivity list = fromHome(NoticeActivity.class, R.id.ll_historical_announcement);
		// Release checks the title before the content, each with its own toast. One notice row is
		// stored per ticked class, so two rows exist. Afterwards a NoticeActivity is started and
		// shows three groups, with the new notice first.
		list.findViewById(R.id.ib_release_notice).performClick();
		NoticeReleaseActivity a = next(list, NoticeReleaseActivity.class);
		ListView classes = (ListView) a.findViewById(R.id.lv_class);
		tick(classes, 0, 1);
		a.findViewById(R.id.iv_release).performClick();
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_title, "期中考试");
		a.findViewById(R.id.iv_release).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_content, "下周三期中考试。");
		a.findViewById(R.id.iv_release).performClick();
		toast("发送成功");
		assertEquals("C1", row("notice", "title", "期中考试").get("class"));
		assertEquals(2, Server.data().where("notice", "title", "期中考试").size());
		NoticeActivity after = next(a, NoticeActivity.class);
		waitFor(() -> after.groupList.size() == 3);
		assertEquals("标题：期中考试", text(child(after.expan_notice, 0, 0), R.id.tv_title));
	}

	@Test
	public void publishANoticeToOneOfTheClasses() {
		// The intent is built before signing in, and only the second class row is ticked, so
		// exactly one notice is stored.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NoticeReleaseActivity.class);
		signIn("zhangli", "123456");
		NoticeReleaseActivity a = Robolectric.buildActivity(NoticeReleaseActivity.class, i).setup().get();
		type(a, R.id.et_title, "春游");
		type(a, R.id.et_content, "周五春游。");
		ListView classes = (ListView) a.findViewById(R.id.lv_class);
		tick(classes, 1);
		a.findViewById(R.id.iv_release).performClick();
		classes.requestLayout(); // the next frame, as on a phone
		classes.layout(0, 0, classes.getWidth(), classes.getHeight());
		toast("发送成功");
		assertEquals(1, Server.data().where("notice", "title", "春游").size());
	}

	@Test
	public void aClassTheServerRefusesStaysTickedForTheRetry() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NoticeReleaseActivity.class);
		signIn("zhangli", "123456");
		NoticeReleaseActivity a = Robolectric.buildActivity(NoticeReleaseActivity.class, i).setup().get();
		// The class row is saved before it is removed, so the same row can be added back for the
		// retry.
		Map<String, String> c3 = row("class", "id", "C3");
		Server.data().remove("class", "id", "C3");
		type(a, R.id.et_title, "期中考试");
		type(a, R.id.et_content, "下周三期中考试。");
		tick((ListView) a.findViewById(R.id.lv_class), 0, 1);
		a.findViewById(R.id.iv_release).performClick();
		toast("部分班级发送失败，再次点击发送公告发送");
		ListView classes = (ListView) a.findViewById(R.id.lv_class);
		// After the partial failure, the list keeps only the refused class, still ticked. The
		// second release sends just that class, so two notices exist in all, not three.
		assertEquals(1, classes.getCount());
		assertEquals("二(1)班", text(classes.getChildAt(0), R.id.tv_class_name));
		assertTrue(((android.widget.CheckBox) classes.getChildAt(0).findViewById(R.id.cb_selected)).isChecked());
		Server.data().add("class", c3);
		a.findViewById(R.id.iv_release).performClick();
		toast("发送成功");
		assertEquals(2, Server.data().where("notice", "title", "期中考试").size());
	}

	@Test
	public void editANotice() {
		NoticeActivity list = fromHome(NoticeActivity.class, R.id.ll_historical_announcement);
		waitFor(() -> list.groupList.size() == 2);
		tap(list.expan_notice, 0, 0);
		// The positive button of the notice dialog opens the editor with the title filled in. The
		// saved content replaces notice N1's content on the server, and the reopened list's dialog
		// shows it.
		button(DialogInterface.BUTTON_POSITIVE); // 修改公告
		NoticeModifyNoticeActivity a = next(list, NoticeModifyNoticeActivity.class);
		assertEquals("春游通知", text(a.getWindow().getDecorView(), R.id.et_title));
		type(a, R.id.et_content, "改到下周五，请带雨具。");
		a.findViewById(R.id.tv_release_notice).performClick();
		toast("发布成功");
		assertEquals("改到下周五，请带雨具。", row("notice", "id", "N1").get("content"));
		NoticeActivity after = next(a, NoticeActivity.class);
		waitFor(() -> after.groupList.size() == 2);
		tap(after.expan_notice, 0, 0);
		assertEquals("改到下周五，请带雨具。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	// ---- homework

	/** Collapses the four date groups, so the last row shows, and lets the list stop there. */
	static void scrollToTheEnd(TaskSeeActivity a) throws Exception {
		// Collapsing the four date groups from last to first leaves only their headers, so the end
		// of the list is on screen.
		for (int g = 3; g >= 0; g--) {
			a.expan_task.collapseGroup(g);
		}
		waitFor(() -> true);
		// AbsListView keeps its scroll listener in this private field. Calling
		// onScrollStateChanged with SCROLL_STATE_IDLE stands in for a finished scroll, which is
		// what asks for the next page.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(a.expan_task)).onScrollStateChanged(a.expan_task,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void homeworkByDatePagedOnScrollAndAPictureOpensFullScreen() throws Exception {
		// The first page is expected to give four date groups. After the end of the list is
		// reached, a fifth group arrives and group 3 grows to three children, so rows for a date
		// already shown join that group. The picture child loads a 64 pixel wide image. Its
		// view-picture button opens the magnifier on the same Bitmap object held in
		// TaskSeeActivity.taskBitmap.
		TaskSeeActivity a = fromHome(TaskSeeActivity.class, R.id.ll_operation_view);
		waitFor(() -> a.groupList.size() == 4);
		assertEquals("2015-04-10", a.groupList.get(0));
		View text = child(a.expan_task, 0, 0);
		assertEquals("标题：语文作业12", text(text, R.id.tv_title));
		assertEquals("内容：抄写生字第12课。", text(text, R.id.tv_content));
		View picture = child(a.expan_task, 1, 0);
		assertEquals("标题：看图写话", text(picture, R.id.tv_title));
		ImageView photo = (ImageView) picture.findViewById(R.id.iv_task_photo);
		assertEquals(View.VISIBLE, photo.getVisibility());
		waitFor(() -> photo.getDrawable() != null);
		assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
		// the end of the list is reached: the next page comes
		scrollToTheEnd(a);
		waitFor(() -> a.groupList.size() == 5);
		assertEquals(3, a.childList.get(3).size());
		assertEquals("2015-04-06", a.groupList.get(4));
		// a tap shows it; the picture opens full screen
		tap(a.expan_task, 1, 0);
		button(DialogInterface.BUTTON_NEGATIVE); // 查看图片
		ImageMagnificationActivity big = next(a, ImageMagnificationActivity.class);
		ImageView full = (ImageView) big.findViewById(R.id.imageView);
		assertEquals(TaskSeeActivity.taskBitmap, ((BitmapDrawable) full.getDrawable()).getBitmap());
	}

	@Test
	public void anotherClassReplacesTheHomework() throws Exception {
		// The sleep lets the next-page request start before the course changes. The course
		// listener is called directly with position 1. After loading ends, only that course's
		// single date group may remain, which shows that the late page was dropped.
		TaskSeeActivity a = fromHome(TaskSeeActivity.class, R.id.ll_operation_view);
		waitFor(() -> a.groupList.size() == 4);
		((Spinner) a.findViewById(R.id.spinner_class)).setSelection(1);
		waitFor(() -> a.groupList.size() == 1);
		assertEquals("标题：朗读课文", text(child(a.expan_task, 0, 0), R.id.tv_title));
		// another course while the next page is on its way: that page is not shown
		((Spinner) a.findViewById(R.id.spinner_class)).setSelection(0);
		waitFor(() -> a.groupList.size() == 4);
		scrollToTheEnd(a);
		Thread.sleep(500);
		Spinner courses = (Spinner) a.findViewById(R.id.spinner_curriculum);
		courses.getOnItemSelectedListener().onItemSelected(courses, null, 1, 1); // 品德
		waitFor(() -> a.ll_loading.getVisibility() == View.GONE);
		assertEquals("[2015-04-07]", a.groupList.toString());
		assertEquals("标题：品德作业", text(child(a.expan_task, 0, 0), R.id.tv_title));
	}

	/** The screen after its first course selection has rebuilt it (TaskReleaseTempActivity's onCreate(null)). */
	static TaskReleaseTempActivity release(Intent i) {
		TaskReleaseTempActivity a = Robolectric.buildActivity(TaskReleaseTempActivity.class, i).setup().get();
		// Two child rows in the class list mean the screen has been rebuilt and its classes
		// loaded, so rows 0 and 1 can be ticked.
		waitFor(() -> ((ListView) a.findViewById(R.id.lv_class)).getChildCount() == 2);
		return a;
	}

	@Test
	public void publishTextHomeworkToTheTickedClasses() {
		// The right-hand button on the homework list opens the release form. Ticking two classes
		// stores two task rows. The homework list started afterwards shows five groups, with the
		// new text first.
		TaskSeeActivity list = fromHome(TaskSeeActivity.class, R.id.ll_operation_view);
		list.findViewById(R.id.btn_right).performClick();
		TaskReleaseTempActivity a = release(shadowOf(list).getNextStartedActivity());
		type(a, R.id.et_title, "背诵古诗");
		type(a, R.id.et_content, "背诵《静夜思》。");
		tick((ListView) a.findViewById(R.id.lv_class), 0, 1);
		a.findViewById(R.id.iv_release).performClick();
		toast("发送成功");
		assertEquals(2, Server.data().where("task", "title", "背诵古诗").size());
		TaskSeeActivity after = next(a, TaskSeeActivity.class);
		waitFor(() -> after.groupList.size() == 5);
		assertEquals("内容：背诵《静夜思》。", text(child(after.expan_task, 0, 0), R.id.tv_content));
	}

	@Test
	public void publishPhotoHomeworkUploadsItFirst() throws Exception {
		// ImageIO writes an 80 by 60 PNG into the cache folder. The release uploads it under its
		// own file name and stores the content as base name, then "@@@", then the extension. The
		// new task's image, downloaded back, must be 80 pixels wide.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hw_photo.png");
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", photo);
		signIn("zhangli", "123456");
		// PhotoActivity returns to the form with the photo it took
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TaskReleaseTempActivity.class);
		i.putExtra("title", "画一画").putExtra("content", "").putExtra("photoPath", photo.getPath())
				.putExtra("isPhotoActivity", "yes");
		TaskReleaseTempActivity a = release(i);
		tick((ListView) a.findViewById(R.id.lv_class), 0);
		a.findViewById(R.id.iv_release).performClick();
		toast("发送成功");
		assertTrue(Server.uploads().containsKey("hw_photo.png"));
		assertEquals("hw_photo@@@png", row("task", "title", "画一画").get("content"));
		TaskSeeActivity after = next(a, TaskSeeActivity.class);
		waitFor(() -> after.groupList.size() == 5);
		ImageView shown = (ImageView) child(after.expan_task, 0, 0).findViewById(R.id.iv_task_photo);
		waitFor(() -> shown.getDrawable() != null);
		assertEquals(80, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aPartialFailureLeavesTheFailedClassTicked() {
		// Same refusal setup as for notices. Only the refused class stays listed, and the retry
		// brings the total to two task rows.
		signIn("zhangli", "123456");
		TaskReleaseTempActivity a = release(new Intent(RuntimeEnvironment.getApplication(), TaskReleaseTempActivity.class));
		Map<String, String> c3 = row("class", "id", "C3");
		Server.data().remove("class", "id", "C3");
		type(a, R.id.et_title, "背诵古诗");
		type(a, R.id.et_content, "背诵《静夜思》。");
		tick((ListView) a.findViewById(R.id.lv_class), 0, 1);
		a.findViewById(R.id.iv_release).performClick();
		toast("部分班级发送失败，再次点击发送作业发送");
		ListView classes = (ListView) a.findViewById(R.id.lv_class);
		assertEquals(1, classes.getChildCount());
		assertEquals("二(1)班", text(classes.getChildAt(0), R.id.tv_class_name));
		Server.data().add("class", c3);
		a.findViewById(R.id.iv_release).performClick();
		toast("发送成功");
		assertEquals(2, Server.data().where("task", "title", "背诵古诗").size());
	}

	@Test
	public void editHomeworkTextAndPicture() {
		// The positive button opens the editor. Task Z2 is the text child of group 0, and Z1 is
		// the picture child of group 1. The picture edit carries a photoPath extra. The saved
		// content, with "@@@" turned back into a dot, must name an upload whose name starts with
		// the class label.
		TaskSeeActivity list = fromHome(TaskSeeActivity.class, R.id.ll_operation_view);
		waitFor(() -> list.groupList.size() == 4);
		tap(list.expan_task, 0, 0);
		button(DialogInterface.BUTTON_POSITIVE); // 修改作业
		TaskModifyActivity a = next(list, TaskModifyActivity.class);
		type(a, R.id.et_content, "抄写生字第12课两遍。");
		a.findViewById(R.id.tv_modify).performClick();
		toast("修改成功");
		assertEquals("抄写生字第12课两遍。", row("task", "id", "Z2").get("content"));
		// the picture task: its picture is saved and sent again with the edit
		tap(list.expan_task, 1, 0);
		button(DialogInterface.BUTTON_POSITIVE);
		TaskModifyActivity b = next(list, TaskModifyActivity.class);
		assertNotNull(b.getIntent().getStringExtra("photoPath"));
		type(b, R.id.et_title, "看图写一段话");
		// The previous edit left "修改成功" as the latest toast. Without this reset, the wait below
		// would pass before the second save finished.
		ShadowToast.reset();
		b.findViewById(R.id.tv_modify).performClick();
		toast("修改成功");
		Map<String, String> z1 = row("task", "id", "Z1");
		assertEquals("看图写一段话", z1.get("title"));
		String name = z1.get("content").replace("@@@", ".");
		assertTrue(name, name.startsWith("一(1)班") && Server.uploads().containsKey(name));
	}
}
