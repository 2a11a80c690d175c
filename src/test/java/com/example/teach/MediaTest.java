/*
 * Robolectric tests for the app's media screens: the class album feed, posting, commenting and
 * deleting, school-style articles, the banner web page, the video player, the photo and video
 * grids, the recorder, and sending photos and videos to a chat or a group. Each test checks what
 * the screen shows and also what reached the server through Server.data() and Server.uploads().
 * Most tests sign in first. When the app starts a screen, the test follows it with next, which
 * checks the target class, then builds that screen from the same intent with start. The file
 * helper writes media under external storage, and gallery installs the Gallery provider. Both must
 * run before a PhotoActivity or VideoActivity is started, because those screens read the files
 * when they are created.
 */
package com.example.teach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.example.teach.model.ParentsSchoolInfo;
import com.example.teach.sqlite.ChatLogSqlite;
import com.example.teach.sqlite.GroupLogSqlite;
import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.tool.MovieRecorderView;

import teachserver.Server;

/** Class album, photos, videos, the recorder, the player and school style, against the stand-in. */
public class MediaTest extends AppTest {

	/**
	 * Points the intent at c through the application context, so the same helper works for a blank
	 * intent and for one the app started. The intent is changed in place, and setup() takes the
	 * activity through create, start, resume and visible.
	 */
	static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	/** Lays the list out tall enough for every row and returns row i. */
	static View row(ListView lv, int i) {
		// An exact 480 by 8000 pixel measure makes the ListView create a child for every row, not
		// just those on a phone-sized screen. Without it, getChildAt would return null for any
		// index past the visible rows.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 8000);
		return lv.getChildAt(i);
	}

	/**
	 * Casts to TextView, so the id must name a TextView inside v.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Reading the latest toast does not clear it. A toast from an earlier step stays the answer
	 * until a newer one is shown.
	 */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Looks up one row of the server's album table. Tests treat a null result as no such post.
	 */
	static Map<String, String> album(String field, String value) {
		return Server.data().find("album", field, value);
	}

	/**
	 * The path is relative to external storage, and missing parent folders are created. A .jpg
	 * path gets a real 40 by 30 JPEG, so image decoding works, and bytes is ignored. Any other
	 * path gets bytes zero bytes, so callers pass 0 for photos and a size such as 12000 for
	 * videos.
	 */
	static File file(String path, int bytes) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory() + path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		if (path.endsWith(".jpg")) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		} else {
			out.write(new byte[bytes]);
		}
		out.close();
		return f;
	}

	/**
	 * The feed's adapter is set only once the first load has finished, so waiting for it makes the
	 * returned activity ready for row assertions.
	 */
	static ClassAlbumActivity album() {
		ClassAlbumActivity a = start(ClassAlbumActivity.class, new Intent());
		ListView lv = a.findViewById(R.id.lv_parenting_infotion);
		waitFor(() -> lv.getAdapter() != null);
		return a;
	}

	/** The gallery's media provider: the pictures it lists, and the scan a camera intent asks of it. */
	public static class Gallery extends ContentProvider {
		/**
		 * Shared by every Gallery instance, because the provider is created by Robolectric rather
		 * than by the test. Set it through gallery() before the screen queries it. An empty array
		 * gives an empty cursor.
		 */
		static String[] pictures = {};

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the uri, projection, selection and sort order, and returns one DATA column row
		 * per path in pictures, in array order.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String p : pictures) {
				c.addRow(new Object[] { p });
			}
			return c;
		}

		/**
		 * For any method name, wraps arg as a file Uri under EXTRA_STREAM, so the caller gets back
		 * the path it passed.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes do nothing: insert returns null, and delete and update report zero rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Sets the paths first and then registers the provider under the MediaStore authority, so
	 * media queries from the app reach Gallery. Called with no paths, it gives an empty gallery.
	 */
	static void gallery(String... paths) {
		Gallery.pictures = paths;
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	/**
	 * The grid's adapter appears only after its file scan, so tests read the cells after this
	 * wait.
	 */
	static GridView grid(Activity a) {
		GridView g = a.findViewById(R.id.id_gridview);
		waitFor(() -> g.getAdapter() != null);
		return g;
	}

	/** Long-presses a grid cell and picks the dialog's button. */
	static void longPress(GridView g, int position, int button) {
		// Calls the long-click listener directly with a null view and an id equal to position. The
		// cell does not need to be laid out. The listener is expected to show an AlertDialog.
		g.getOnItemLongClickListener().onItemLongClick(g, null, position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs work posted by the button, such as a grid refresh after a delete, before the caller
		// asserts on the adapter.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent next(Activity a, Class<?> expected) {
		// Each call takes one intent off the shadow's queue of started activities, so two calls
		// check two separate launches.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void classAlbumFeedShowsThePostsOfTheTeachersClassesWithMediaAndComments() {
		signIn("zhangli", "123456");
		ClassAlbumActivity a = album();
		ListView lv = a.findViewById(R.id.lv_parenting_infotion);
		assertEquals(3, lv.getAdapter().getCount());
		View text = row(lv, 0), photo = row(lv, 1), video = row(lv, 2);
		assertEquals("刘洋", text(text, R.id.tv_name));
		assertEquals("今天英语课大家表现很好", text(text, R.id.tv_content));
		assertEquals(View.GONE, text.findViewById(R.id.fl_photo).getVisibility());
		assertEquals("秋游合影", text(photo, R.id.tv_content));
		assertEquals(View.VISIBLE, photo.findViewById(R.id.fl_photo).getVisibility());
		assertEquals(View.GONE, photo.findViewById(R.id.iv_delete).getVisibility());
		assertEquals("拍得真好", text(photo, R.id.tv_comment_content));
		assertEquals(View.VISIBLE, video.findViewById(R.id.iv_play_icon).getVisibility());
		assertEquals(View.VISIBLE, video.findViewById(R.id.iv_delete).getVisibility());
		photo.findViewById(R.id.iv_photo).performClick();
		assertTrue(new File(next(a, ImageMagnificationActivity.class).getStringExtra("file")).length() > 0);
		video.findViewById(R.id.iv_photo).performClick();
		// 12 * 1024 is 12288 bytes, so the downloaded video must be larger than 12 KB.
		assertTrue(new File(next(a, PlayVideoActivity.class).getStringExtra("PlayVideo")).length() > 12 * 1024);
	}

	@Test
	public void aTextPostGoesToTheChosenClassAndShowsWithoutMedia() {
		signIn("zhangli", "123456");
		ClassAlbumActivity a = album();
		a.findViewById(R.id.iv_add_infortion).performClick();
		assertEquals("发布动态", text(a.findViewById(android.R.id.content), R.id.tv_page_title));
		((EditText) a.findViewById(R.id.et_text)).setText("运动会加油");
		((android.widget.Spinner) a.findViewById(R.id.spinner_look_jurisdiction)).setSelection(1);
		// Spinner selection reaches onItemSelected through a posted message, so the looper must
		// run before release reads the chosen class.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		a.findViewById(R.id.tv_release).performClick();
		waitFor(() -> "发布成功".equals(toast()));
		Map<String, String> post = album("cont", "运动会加油");
		assertEquals("C3", post.get("class"));
		assertEquals("", post.get("type"));
		ListView lv = a.findViewById(R.id.lv_parenting_infotion);
		waitFor(() -> lv.getAdapter().getCount() == 4);
		View row = row(lv, 0);
		assertEquals("运动会加油", text(row, R.id.tv_content));
		assertEquals(View.GONE, row.findViewById(R.id.fl_photo).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_delete).getVisibility());
	}

	@Test
	public void aCommentIsStoredAndShownUnderThePost() {
		signIn("zhangli", "123456");
		ClassAlbumActivity a = album();
		ListView lv = a.findViewById(R.id.lv_parenting_infotion);
		row(lv, 0).findViewById(R.id.iv_comment).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_input_comment).getVisibility());
		((EditText) a.findViewById(R.id.et_comment)).setText("同意");
		a.findViewById(R.id.btn_send_comment).performClick();
		assertEquals("评论成功:", toast());
		Map<String, String> c = Server.data().find("albumcomment", "cont", "同意");
		assertEquals("AL2", c.get("post"));
		assertEquals("zhangli", c.get("zh"));
		assertEquals("同意", text(row(lv, 0), R.id.tv_comment_content));
	}

	@Test
	public void aTeacherDeletesOnlyHisOwnPost() {
		signIn("wangqiang", "654321");
		ClassAlbumActivity a = album();
		ListView lv = a.findViewById(R.id.lv_parenting_infotion);
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals(View.GONE, row(lv, 1).findViewById(R.id.iv_delete).getVisibility());
		row(lv, 0).findViewById(R.id.iv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> toast() != null);
		assertEquals("删除成功:", toast());
		assertNull(album("id", "AL3"));
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void schoolStyleListsTheArticlesAndOpensOneWithItsTextImageAndVideo() {
		signIn("zhangli", "123456");
		GrowthRingActivity g = start(GrowthRingActivity.class, new Intent().putExtra("choice", "SchoolStyle"));
		ListView lv = g.findViewById(R.id.lv_growth_ring);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals("学校风采", text(g.findViewById(android.R.id.content), R.id.tv_title));
		assertEquals(2, lv.getAdapter().getCount());
		View first = row(lv, 0);
		assertEquals("我校举行秋季运动会", text(first, R.id.tv_title));
		assertEquals("——校办", text(first, R.id.tv_author));
		assertEquals(View.GONE, row(lv, 1).findViewById(R.id.tv_synopsis).getVisibility());
		lv.performItemClick(first, 0, 0);
		Intent detail = shadowOf(g).getNextStartedActivity();
		GrowthRingDetailedActivity d = start(GrowthRingDetailedActivity.class, detail);
		assertEquals("学校风采", text(d.findViewById(android.R.id.content), R.id.tv_activity_title));
		assertEquals("全校师生参加了运动会", text(d.findViewById(android.R.id.content), R.id.tv_synopsis));
		ListView blocks = d.findViewById(R.id.lv_addedService_listview);
		assertEquals("10月20日，我校在操场举行了秋季运动会。", text(row(blocks, 0), R.id.tv_content));
		assertNotNull(((android.widget.ImageView) row(blocks, 1).findViewById(R.id.iv_content)).getDrawable());
		row(blocks, 2).findViewById(R.id.iv_content).performClick();
		Intent play = shadowOf(d).getNextStartedActivity();
		assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(new File(play.getStringExtra("PlayVideo")).length() > 12 * 1024);
	}

	@Test
	public void aBannerLinkOpensItsPage() {
		signIn("zhangli", "123456");
		SchoolStyleActivity s = start(SchoolStyleActivity.class, new Intent().putExtra("BannerURL", Server.url("news.html")));
		android.webkit.WebView web = s.findViewById(R.id.web_school_style);
		assertEquals(Server.url("news.html"), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void playVideoPlaysTheFileItIsGiven() throws Exception {
		String path = file("/YoungTeach/SendVideo/a.mp4", 12000).getPath();
		PlayVideoActivity p = start(PlayVideoActivity.class, new Intent().putExtra("PlayVideo", path));
		VideoView v = p.findViewById(R.id.id_videoview);
		assertEquals(path, shadowOf(v).getVideoURIString());
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
	}

	@Test
	public void photoGridShowsTheAppFolderAndAPickedGalleryFolder() throws Exception {
		signIn("zhangli", "123456");
		file("/YoungTeach/SendPhoto/IMG_1.jpg", 0);
		file("/YoungTeach/SendPhoto/IMG_2.jpg", 0);
		gallery(file("/DCIM/Camera/g1.jpg", 0).getPath(), file("/DCIM/Camera/g2.jpg", 0).getPath(),
				file("/DCIM/Camera/g3.jpg", 0).getPath());
		PhotoActivity p = start(PhotoActivity.class, new Intent());
		GridView g = grid(p);
		assertEquals(3, g.getAdapter().getCount());
		p.findViewById(R.id.btn_select).performClick();
		ListView dirs = p.findViewById(R.id.lv_local_image);
		assertEquals(View.VISIBLE, dirs.getVisibility());
		assertEquals("/Camera", text(row(dirs, 1), R.id.id_dir_item_name));
		assertEquals("3张", text(row(dirs, 1), R.id.id_dir_item_count));
		dirs.performItemClick(row(dirs, 1), 1, 1);
		assertEquals(4, g.getAdapter().getCount());
		assertEquals("/Camera", ((TextView) p.findViewById(R.id.btn_select)).getText().toString());
	}

	@Test
	public void aPhotoTakenWithTheCameraIsCompressedAndAdded() throws Exception {
		signIn("zhangli", "123456");
		gallery();
		PhotoActivity p = start(PhotoActivity.class, new Intent());
		GridView g = grid(p);
		g.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult camera = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The external storage prefix is cut off because file() adds it back.
		file(shot.getPath().substring(Environment.getExternalStorageDirectory().getPath().length()), 0);
		shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK, null);
		File small = new File(shot.getParent(), "small_" + shot.getName());
		assertTrue(small.length() > 0);
		assertFalse(shot.exists());
		assertEquals(2, g.getAdapter().getCount());
		assertEquals(small.getPath(), g.getAdapter().getItem(0));
	}

	@Test
	public void aPhotoIsHandedToTheClassAlbumEditorAndPublishedAfterItsUpload() throws Exception {
		signIn("zhangli", "123456");
		ClassAlbumActivity a = album();
		a.findViewById(R.id.iv_add_infortion).performClick();
		((EditText) a.findViewById(R.id.et_text)).setText("秋天的校园");
		a.findViewById(R.id.iv_add_audio).performClick();
		a.findViewById(R.id.btn_photo).performClick();
		file("/YoungTeach/SendPhoto/IMG_1.jpg", 0);
		gallery();
		// The file and gallery are prepared before this line because PhotoActivity reads them when
		// it is created.
		PhotoActivity p = start(PhotoActivity.class, next(a, PhotoActivity.class));
		assertEquals("添加", ((TextView) p.findViewById(R.id.tv_send)).getText().toString());
		grid(p).performItemClick(null, 1, 1);
		p.findViewById(R.id.tv_send).performClick();
		ClassAlbumActivity editor = start(ClassAlbumActivity.class, next(p, ClassAlbumActivity.class));
		assertEquals("秋天的校园", ((EditText) editor.findViewById(R.id.et_text)).getText().toString());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.iv_photo).getVisibility());
		editor.findViewById(R.id.tv_release).performClick();
		waitFor(() -> "发布成功".equals(toast()));
		assertTrue(Server.uploads().get("IMG_1.jpg").length > 0);
		Map<String, String> post = album("cont", "秋天的校园");
		assertEquals("0", post.get("type"));
		assertEquals("IMG_1", post.get("url"));
		assertEquals("jpg", post.get("urltype"));
		ListView lv = editor.findViewById(R.id.lv_parenting_infotion);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4);
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.fl_photo).getVisibility());
	}

	@Test
	public void aPhotoIsHandedBackToTheHomeworkForm() throws Exception {
		signIn("zhangli", "123456");
		file("/YoungTeach/SendPhoto/IMG_1.jpg", 0);
		gallery();
		PhotoActivity p = start(PhotoActivity.class, new Intent().putExtra("choice", "TaskReleaseActivity")
				.putExtra("title", "口算练习").putExtra("content", "第5页"));
		grid(p).performItemClick(null, 1, 1);
		p.findViewById(R.id.tv_send).performClick();
		Intent form = next(p, TaskReleaseTempActivity.class);
		assertTrue(form.getStringExtra("photoPath").endsWith("/SendPhoto/IMG_1.jpg"));
		assertEquals("yes", form.getStringExtra("isPhotoActivity"));
		assertEquals("口算练习", form.getStringExtra("title"));
	}

	@Test
	public void aLongPressedPhotoIsViewedOrDeleted() throws Exception {
		signIn("zhangli", "123456");
		file("/YoungTeach/SendPhoto/IMG_1.jpg", 0);
		file("/YoungTeach/SendPhoto/IMG_2.jpg", 0);
		gallery();
		PhotoActivity p = start(PhotoActivity.class, new Intent());
		GridView g = grid(p);
		String first = (String) g.getAdapter().getItem(0);
		longPress(g, 1, AlertDialog.BUTTON_POSITIVE);
		assertEquals(first, next(p, ImageMagnificationActivity.class).getStringExtra("file"));
		longPress(g, 1, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(new File(first).exists());
		assertEquals(2, g.getAdapter().getCount());
	}

	@Test
	public void videoGridShowsTheAppsVideosWithThumbnails() throws Exception {
		signIn("zhangli", "123456");
		File a = file("/YoungTeach/SendVideo/a.mp4", 12000);
		file("/YoungTeach/SendVideo/b.mp4", 12000);
		file("/YoungTeach/SendVideo/tiny.mp4", 100);
		// Time -1 is passed as the frame time, and a's path is the key, so only that file's
		// thumbnail lookup finds a bitmap.
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(a.getPath(), -1,
				Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
		VideoActivity v = start(VideoActivity.class, new Intent());
		GridView g = grid(v);
		assertEquals(3, g.getAdapter().getCount());
		int i = g.getAdapter().getItem(0).equals(a.getPath()) ? 1 : 2;
		View cell = g.getAdapter().getView(i, null, g);
		assertNotNull(((android.widget.ImageView) cell.findViewById(R.id.iv_photo_image)).getDrawable());
	}

	/** Opens the recorder from the video grid of the class-album route and holds the button for the given seconds. */
	static SmallVideoActivity record(int seconds) {
		// Position 0 of the video grid starts SmallVideoActivity. The button is pressed, the main
		// looper clock is advanced by seconds, and the button is released. The recorder's timing
		// therefore runs on looper time rather than wall time.
		VideoActivity v = start(VideoActivity.class, new Intent().putExtra("choice", "ClassAlbumActivity")
				.putExtra("edittext", "").putExtra("jurisdPosition", 0));
		grid(v).performItemClick(null, 0, 0);
		SmallVideoActivity s = start(SmallVideoActivity.class, next(v, SmallVideoActivity.class));
		View shoot = s.findViewById(R.id.shoot_button);
		shoot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		shoot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		return s;
	}

	@Test
	public void aRecordingLongerThanTheMinimumIsKept() {
		signIn("zhangli", "123456");
		MovieRecorderView m = record(3).findViewById(R.id.movieRecorderView);
		assertEquals("录制结束", toast());
		assertEquals(3, m.getTimeCount());
		assertTrue(m.getmVecordFile().exists());
		assertTrue(m.getmVecordFile().getPath().endsWith(".mp4"));
		assertEquals(Environment.getExternalStorageDirectory() + "/YoungTeach/SendVideo", m.getmVecordFile().getParent());
	}

	@Test
	public void aRecordingTooShortIsDiscarded() {
		signIn("zhangli", "123456");
		MovieRecorderView m = record(1).findViewById(R.id.movieRecorderView);
		assertEquals("视频录制时间太短", toast());
		assertFalse(m.getmVecordFile().exists());
	}

	@Test
	public void aVideoIsHandedToTheClassAlbumEditorAndPublishedAfterItsUpload() throws Exception {
		signIn("zhangli", "123456");
		File video = file("/YoungTeach/SendVideo/VID1.mp4", 12000);
		VideoActivity v = start(VideoActivity.class, new Intent().putExtra("choice", "ClassAlbumActivity")
				.putExtra("edittext", "运动会").putExtra("jurisdPosition", 1));
		assertEquals("添加", ((TextView) v.findViewById(R.id.tv_send)).getText().toString());
		grid(v).performItemClick(null, 1, 1);
		v.findViewById(R.id.tv_send).performClick();
		Intent back = next(v, ClassAlbumActivity.class);
		assertEquals(video.getPath(), back.getStringExtra("videoPath"));
		ClassAlbumActivity editor = start(ClassAlbumActivity.class, back);
		editor.findViewById(R.id.tv_release).performClick();
		waitFor(() -> "发布成功".equals(toast()));
		assertEquals(12000, Server.uploads().get("VID1.mp4").length);
		Map<String, String> post = album("url", "VID1");
		assertEquals("1", post.get("type"));
		assertEquals("C3", post.get("class"));
		ListView lv = editor.findViewById(R.id.lv_parenting_infotion);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4);
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.iv_play_icon).getVisibility());
	}

	@Test
	public void aLongPressedVideoIsPlayedOrDeleted() throws Exception {
		signIn("zhangli", "123456");
		File video = file("/YoungTeach/SendVideo/a.mp4", 12000);
		VideoActivity v = start(VideoActivity.class, new Intent());
		GridView g = grid(v);
		longPress(g, 1, AlertDialog.BUTTON_POSITIVE);
		assertEquals(video.getPath(), next(v, PlayVideoActivity.class).getStringExtra("PlayVideo"));
		longPress(g, 1, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(video.exists());
		assertEquals(1, g.getAdapter().getCount());
	}

	/** ChatActivity with 王强 (T2), as the contact dialog opens it. */
	static ChatActivity chatWithWang() {
		// The userID T2 is the key that sentRow uses to read this chat's local log.
		return start(ChatActivity.class, new Intent().putExtra("userID", "T2").putExtra("maillist", "teacher")
				.putExtra("studentID", "T1").putExtra("sendName", "张丽").putExtra("receiveName", "王强"));
	}

	/** GroupChatActivity as the group list opens it. */
	static GroupChatActivity groupChat() {
		// The group ID G11 is the key that sentRow and the server groupmsg query use.
		return start(GroupChatActivity.class, new Intent().putExtra("groupID", "G11").putExtra("groupName", "语文教研组")
				.putExtra("choice", "GroupListActivity"));
	}

	/** Once the send is marked done, opens the chat as the sender did; its one message shows as sent. */
	static View sentRow(Activity sender, Class<? extends Activity> chatClass) {
		// Takes the intent the sender started, so the chat reopens with the extras the app chose.
		// It then polls the local log, the chat one for T2 or the group one for G11, until the
		// first entry is marked as sent.
		Intent open = next(sender, chatClass);
		waitFor(() -> chatClass == ChatActivity.class ? new ChatLogSqlite(sender).query("T2").get(0).isSendSuccess()
				: new GroupLogSqlite(sender).query("G11").get(0).isSendSuccess());
		// The new chat screen must show exactly that one message, with its failure indicator
		// hidden.
		ListView msgs = start(chatClass, open).findViewById(R.id.id_listview_msgs);
		assertEquals(1, msgs.getAdapter().getCount());
		View row = msgs.getAdapter().getView(0, null, msgs);
		assertEquals(View.GONE, row.findViewById(R.id.iv_is_success).getVisibility());
		return row;
	}

	@Test
	public void theOnlyPhotoIsSentToAChatAfterItsUploadAndShowsThere() throws Exception {
		signIn("zhangli", "123456");
		String photo = file("/YoungTeach/SendPhoto/IMG_1.jpg", 0).getPath();
		gallery();
		ChatActivity chat = chatWithWang();
		chat.findViewById(R.id.ll_photo).performClick();
		PhotoActivity p = start(PhotoActivity.class, next(chat, PhotoActivity.class));
		grid(p).performItemClick(null, 1, 1);
		p.findViewById(R.id.tv_send).performClick();
		View row = sentRow(p, ChatActivity.class);
		Map<String, String> sent = Server.data().find("chatfile", "to", "T2");
		assertEquals("0", sent.get("im"));
		assertEquals("IMG_1.jpg", sent.get("fileid") + "." + sent.get("type"));
		assertTrue(Server.uploads().get("IMG_1.jpg").length > 0);
		assertEquals(photo, new ChatLogSqlite(chat).query("T2").get(0).getPhotoPath());
		row.findViewById(R.id.iv_send_photo).performClick();
		assertEquals(photo, next(chat, ImageMagnificationActivity.class).getStringExtra("file"));
	}

	@Test
	public void aPickedPhotoThatIsDeletedIsNotSent() throws Exception {
		signIn("zhangli", "123456");
		file("/YoungTeach/SendPhoto/IMG_1.jpg", 0);
		gallery();
		ChatActivity chat = chatWithWang();
		chat.findViewById(R.id.ll_photo).performClick();
		PhotoActivity p = start(PhotoActivity.class, next(chat, PhotoActivity.class));
		GridView g = grid(p);
		g.performItemClick(null, 1, 1);
		longPress(g, 1, AlertDialog.BUTTON_NEGATIVE);
		p.findViewById(R.id.tv_send).performClick();
		assertEquals("请选择图片再发送", toast());
	}

	@Test
	public void aPhotoIsSentToAGroupAfterItsUploadAndShowsThere() throws Exception {
		signIn("zhangli", "123456");
		file("/YoungTeach/SendPhoto/IMG_1.jpg", 0);
		file("/YoungTeach/SendPhoto/IMG_2.jpg", 0);
		gallery();
		GroupChatActivity chat = groupChat();
		chat.findViewById(R.id.ll_photo).performClick();
		PhotoActivity p = start(PhotoActivity.class, next(chat, PhotoActivity.class));
		GridView g = grid(p);
		g.performItemClick(null, 2, 2);
		p.findViewById(R.id.tv_send).performClick();
		sentRow(p, GroupChatActivity.class);
		Map<String, String> sent = Server.data().where("groupmsg", "gid", "G11").get(0);
		assertEquals("1", sent.get("type"));
		String name = sent.get("url") + "." + sent.get("type1");
		assertTrue(((String) g.getAdapter().getItem(1)).endsWith("/" + name));
		assertTrue(Server.uploads().get(name).length > 0);
	}

	@Test
	public void aVideoIsSentToAChatAfterItsUploadAndShowsThere() throws Exception {
		signIn("zhangli", "123456");
		File video = file("/YoungTeach/SendVideo/VID1.mp4", 12000);
		ChatActivity chat = chatWithWang();
		chat.findViewById(R.id.ll_video).performClick();
		VideoActivity v = start(VideoActivity.class, next(chat, VideoActivity.class));
		grid(v).performItemClick(null, 1, 1);
		v.findViewById(R.id.tv_send).performClick();
		View row = sentRow(v, ChatActivity.class);
		Map<String, String> sent = Server.data().find("chatfile", "to", "T2");
		assertEquals("1", sent.get("im"));
		assertEquals("VID1.mp4", sent.get("fileid") + "." + sent.get("type"));
		assertEquals(12000, Server.uploads().get("VID1.mp4").length);
		row.findViewById(R.id.iv_send_photo).performClick();
		assertEquals(video.getPath(), next(chat, PlayVideoActivity.class).getStringExtra("PlayVideo"));
	}

	@Test
	public void aVideoIsSentToAGroupAndTheConversationReadsVideo() throws Exception {
		signIn("zhangli", "123456");
		file("/YoungTeach/SendVideo/VID1.mp4", 12000);
		ContentValues old = new ContentValues();
		old.put("xsxm", "语文教研组");
		old.put("groupID", "G11");
		old.put("chatContent", "你好");
		old.put("time", "2015-10-01 08:00:00");
		new PushPictureViewSqlite(RuntimeEnvironment.getApplication()).insert(old);
		GroupChatActivity chat = groupChat();
		chat.findViewById(R.id.ll_video).performClick();
		VideoActivity v = start(VideoActivity.class, next(chat, VideoActivity.class));
		grid(v).performItemClick(null, 1, 1);
		v.findViewById(R.id.tv_send).performClick();
		sentRow(v, GroupChatActivity.class);
		Map<String, String> sent = Server.data().where("groupmsg", "gid", "G11").get(0);
		assertEquals("2", sent.get("type"));
		assertEquals("VID1.mp4", sent.get("url") + "." + sent.get("type1"));
		for (ParentsSchoolInfo c : new PushPictureViewSqlite(chat).query()) {
			assertEquals("视频", c.getChatContent());
		}
	}

	@Test
	public void aRecordingForAChatIsUploadedAndSent() {
		signIn("zhangli", "123456");
		ChatActivity chat = chatWithWang();
		chat.findViewById(R.id.ll_video).performClick();
		VideoActivity v = start(VideoActivity.class, next(chat, VideoActivity.class));
		grid(v).performItemClick(null, 0, 0);
		SmallVideoActivity s = start(SmallVideoActivity.class, next(v, SmallVideoActivity.class));
		View shoot = s.findViewById(R.id.shoot_button);
		shoot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		shoot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		String name = ((MovieRecorderView) s.findViewById(R.id.movieRecorderView)).getmVecordFile().getName();
		sentRow(s, ChatActivity.class);
		Map<String, String> sent = Server.data().find("chatfile", "to", "T2");
		assertEquals("1", sent.get("im"));
		assertEquals(name, sent.get("fileid") + "." + sent.get("type"));
		assertNotNull(Server.uploads().get(name));
	}
}
