package com.example.teach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import teachserver.Server;

/** Class album, photos, videos, the recorder, the player and school style, against the stand-in. */
public class MediaTest extends AppTest {

	static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	/** Lays the list out tall enough for every row and returns row i. */
	static View row(ListView lv, int i) {
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 8000);
		return lv.getChildAt(i);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static Map<String, String> album(String field, String value) {
		return Server.data().find("album", field, value);
	}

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

	static ClassAlbumActivity album() {
		ClassAlbumActivity a = start(ClassAlbumActivity.class, new Intent());
		ListView lv = a.findViewById(R.id.lv_parenting_infotion);
		waitFor(() -> lv.getAdapter() != null);
		return a;
	}

	@Test
	public void classAlbumFeedShowsThePostsOfTheTeachersClassesWithPhotosAndComments() {
		signIn("zhangli", "123456");
		ListView lv = album().findViewById(R.id.lv_parenting_infotion);
		assertEquals(2, lv.getAdapter().getCount());
		View text = row(lv, 0), photo = row(lv, 1);
		assertEquals("刘洋", text(text, R.id.tv_name));
		assertEquals("今天英语课大家表现很好", text(text, R.id.tv_content));
		assertEquals(View.GONE, text.findViewById(R.id.fl_photo).getVisibility());
		assertEquals("秋游合影", text(photo, R.id.tv_content));
		assertEquals(View.VISIBLE, photo.findViewById(R.id.fl_photo).getVisibility());
		assertEquals(View.GONE, photo.findViewById(R.id.iv_delete).getVisibility());
		assertEquals("拍得真好", text(photo, R.id.tv_comment_content));
		assertTrue(new File(((com.example.teach.model.ParentingInfo) lv.getAdapter().getItem(1)).getPhotoPath()).length() > 0);
	}

	@Test
	public void aTextPostGoesToTheChosenClassAndShowsWithoutMedia() {
		signIn("zhangli", "123456");
		ClassAlbumActivity a = album();
		a.findViewById(R.id.iv_add_infortion).performClick();
		assertEquals("发布动态", text(a.findViewById(android.R.id.content), R.id.tv_page_title));
		((EditText) a.findViewById(R.id.et_text)).setText("运动会加油");
		((android.widget.Spinner) a.findViewById(R.id.spinner_look_jurisdiction)).setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		a.findViewById(R.id.tv_release).performClick();
		waitFor(() -> "发布成功".equals(toast()));
		Map<String, String> post = album("cont", "运动会加油");
		assertEquals("C3", post.get("class"));
		assertEquals("", post.get("type"));
		ListView lv = a.findViewById(R.id.lv_parenting_infotion);
		waitFor(() -> lv.getAdapter().getCount() == 3);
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
		assertEquals("A2", c.get("post"));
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
		assertNull(album("id", "A3"));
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
}
