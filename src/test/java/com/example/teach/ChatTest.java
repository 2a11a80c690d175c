/*
 * Tests the message list (Txl), one-to-one chat (ChatActivity) and parents-school articles. Tests
 * seed the app's local SQLite tables through PushPictureViewSqlite and ChatLogSqlite, in the row
 * shape the app reads, then build activities and inspect adapter rows. Server-side effects are
 * read back through Server.data() and Server.uploads(). ShadowMediaPlayer's media info fixes clip
 * lengths, so duration labels and the end of playback can be predicted. Chat tests sign in first,
 * so sends carry the signed-in account; the stored rows show "T1" as sender.
 */
package com.example.teach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.teach.model.ChatMessage;
import com.example.teach.sqlite.ChatLogSqlite;
import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.tool.AudioRecorderButton;
import com.example.teach.tool.AudioRecorderButton.AudioFinishRecorderListner;

import teachserver.Server;

/** Message list, one-to-one chat with voice, value-added article and parents-school topics. */
public class ChatTest extends AppTest {

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** A row of the local table the message list reads (as the push service writes them). */
	static void listRow(String... fieldsAndValues) {
		// Arguments are consumed as column/value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException on the last column.
		ContentValues cv = new ContentValues();
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			cv.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		new PushPictureViewSqlite(ctx()).insert(cv);
	}

	/** A received chat-log row from 王强 (T2) to 张丽 (T1), carrying the conversation's names. */
	static void received(String column, String value, String time) {
		// type "in" makes this a received row. receiveName is the conversation key that
		// query("T2") selects on, and voiceTime is 2000 ms.
		ContentValues cv = new ContentValues();
		cv.put("type", "in");
		cv.put("time", time);
		cv.put("receiveName", "T2");
		cv.put("nameinfo", "T2");
		cv.put("studentID", "T1");
		cv.put("sendID", "T2");
		cv.put("sendName", "张丽");
		cv.put(column, value);
		cv.put("voiceTime", 2000);
		new ChatLogSqlite(ctx()).insert(cv);
	}

	/** ChatActivity as the contact dialog opens it for 王强 (no history yet). */
	static ChatActivity chatWithWang() {
		// These extras follow the contact-dialog path: maillist "teacher", with both display names
		// given because no history exists yet.
		Intent open = new Intent(ctx(), ChatActivity.class).putExtra("userID", "T2").putExtra("maillist", "teacher")
				.putExtra("studentID", "T1").putExtra("sendName", "张丽").putExtra("receiveName", "王强");
		return Robolectric.buildActivity(ChatActivity.class, open).setup().get();
	}

	static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static Txl messageList() {
		return Robolectric.buildActivity(Txl.class).setup().get();
	}

	@Test
	public void messageListShowsEveryKindNewestFirstAndOpensRows() {
		// The rows are one minute apart. In seeding order they are a plain chat (url holds the
		// peer id), a group message, an invitation and a dissolution notice (both marked by the
		// groupID prefix), and an article (msgid plus title). Newest first puts the article at
		// position 0 and the plain chat at 4.
		listRow("url", "T2", "xsxm", "王强", "chatContent", "你好", "time", "2026-01-01 08:00:00", "isLook", "no");
		listRow("groupID", "G101", "xsxm", "家长群", "chatContent", "王强：开会", "time", "2026-01-01 08:01:00", "isLook", "no");
		listRow("groupID", "群通知1", "xsxm", "教研群", "file", "王强", "url", "G12", "msgid", "T2", "chatContent",
				"王强邀请你加入教研群", "time", "2026-01-01 08:02:00", "isLook", "no");
		listRow("groupID", "删除群1", "msgid", "王强", "xsxm", "旧群", "time", "2026-01-01 08:03:00", "isLook", "no");
		listRow("msgid", "M1", "title", "如何培养孩子的阅读习惯", "Dicrption", "每天陪孩子读书", "time", "2026-01-01 08:04:00", "isLook", "no");
		Txl txl = messageList();
		ListView lv = (ListView) txl.findViewById(R.id.id_listview);
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals("如何培养孩子的阅读习惯", text(row(lv, 0), R.id.tv_student_name));
		// The dissolution row's text is built from msgid (the dissolver) and xsxm (the group's
		// name), not from chatContent.
		assertEquals("王强把旧群群解散了。", text(row(lv, 1), R.id.tv_content));
		assertEquals("王强邀请你加入教研群", text(row(lv, 2), R.id.tv_content));
		assertEquals("家长群(群)", text(row(lv, 3), R.id.tv_student_name));
		assertEquals("你好", text(row(lv, 4), R.id.tv_content));

		// A plain chat row opens ChatActivity with the url column as userID. A group row passes
		// groupID, and an article row passes msgid to ValueAddedServiceActivity.
		lv.performItemClick(row(lv, 4), 4, 4);
		Intent chat = shadowOf(txl).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("T2", chat.getStringExtra("userID"));
		lv.performItemClick(row(lv, 3), 3, 3);
		assertEquals("G101", shadowOf(txl).getNextStartedActivity().getStringExtra("groupID"));
		lv.performItemClick(row(lv, 0), 0, 0);
		Intent article = shadowOf(txl).getNextStartedActivity();
		assertEquals(ValueAddedServiceActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("M1", article.getStringExtra("msgid"));
	}

	@Test
	public void parentsSchoolTopicListsItsArticlesOnceAndOpensThem() {
		Xxzx home = HomeTest.openHome(signIn("zhangli", "123456"));
		home.findViewById(R.id.btn2).performClick();
		final Txl txl = Robolectric.buildActivity(Txl.class, shadowOf(home).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) txl.findViewById(R.id.id_listview);
		for (int i = 0; i < 2; i++) { // the same topic twice: no second copy
			txl.findViewById(R.id.btn_parents_school).performClick();
			assertEquals(View.VISIBLE, txl.findViewById(R.id.ll_circle).getVisibility());
			txl.findViewById(R.id.tv_preschool_education).performClick();
			waitFor(() -> list.getVisibility() == View.VISIBLE);
			// Two rows on both passes means reopening the same topic replaces the list instead of
			// appending to it.
			assertEquals(2, list.getAdapter().getCount());
		}
		// The two articles can come back in either order, so the expected article's index is
		// looked up first.
		int first = "如何培养孩子的阅读习惯".equals(text(row(list, 0), R.id.tv_student_name)) ? 0 : 1;
		assertEquals("入学前的准备", text(row(list, 1 - first), R.id.tv_student_name));
		assertEquals("每天陪孩子读书二十分钟", text(row(list, first), R.id.tv_content));
		list.performItemClick(row(list, first), first, first);
		ValueAddedServiceActivity a = Robolectric
				.buildActivity(ValueAddedServiceActivity.class, shadowOf(txl).getNextStartedActivity()).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_addedService_listview);
		// The adapter stays null until the article body arrives.
		waitFor(() -> lv.getAdapter() != null);
		assertEquals("如何培养孩子的阅读习惯", text(a.getWindow().getDecorView(), R.id.tv_title));
		assertTrue(text(a.getWindow().getDecorView(), R.id.tv_author_and_time).endsWith("李老师"));
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("阅读是孩子认识世界的窗口。", text(row(lv, 0), R.id.tv_content));
		lv.setSelection(1);
		// Item 1 of the body is an image. After scrolling to it, the wait lasts until that row's
		// ImageView holds a decoded bitmap, which shows the image was downloaded.
		waitFor(() -> lv.getFirstVisiblePosition() == 1 && ((ImageView) lv.getChildAt(0).findViewById(R.id.iv_content)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) lv.getChildAt(0).findViewById(R.id.iv_content)).getDrawable()).getBitmap() != null);

		// With the next topic's articles removed on the server, opening it gives an empty reply.
		// The screen must toast and hide the list.
		Server.data().remove("article", "topic", "智力开发");
		txl.findViewById(R.id.btn_parents_school).performClick();
		txl.findViewById(R.id.tv_intellectual_development).performClick();
		waitFor(() -> "数据为空".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void chatSendsTextStoresItAndKeepsTheHistory() {
		signIn("zhangli", "123456");
		final ChatActivity a = chatWithWang();
		((EditText) a.findViewById(R.id.id_input_msg)).setText("明天开家长会");
		a.findViewById(R.id.id_send_msg).performClick();
		// This toast is the reply for a delivered message whose receiver is offline. After it, the
		// server's chat table has the row.
		waitFor(() -> "发送成功（对方未在线）".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> stored = Server.data().rows("chat").get(0);
		assertEquals("T1", stored.get("from"));
		assertEquals("T2", stored.get("to"));
		assertEquals("明天开家长会", stored.get("text"));
		ListView lv = (ListView) a.findViewById(R.id.id_listview_msgs);
		assertEquals("明天开家长会", text(row(lv, 0), R.id.id_to_msg_info));

		// Reopened from the message list: history from the local log, title from the list row.
		ChatActivity again = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userID", "T2").putExtra("maillist", "CommunicationActivity")).setup().get();
		assertEquals("王强", text(again.getWindow().getDecorView(), R.id.tv_chat_people));
		ListView history = (ListView) again.findViewById(R.id.id_listview_msgs);
		assertEquals(1, history.getAdapter().getCount());
		assertEquals("明天开家长会", text(row(history, 0), R.id.id_to_msg_info));
	}

	@Test
	public void twoTextsSentBeforeTheFirstReplyKeepTheirOwnText() {
		signIn("zhangli", "123456");
		final ChatActivity a = chatWithWang();
		((EditText) a.findViewById(R.id.id_input_msg)).setText("甲");
		a.findViewById(R.id.id_send_msg).performClick();
		((EditText) a.findViewById(R.id.id_input_msg)).setText("乙");
		a.findViewById(R.id.id_send_msg).performClick();
		// Both sends go out before either reply is handled. The local log must still end with two
		// rows, each keeping its own text.
		waitFor(() -> new ChatLogSqlite(a).query("T2").size() == 2);
		List<ChatMessage> log = new ChatLogSqlite(a).query("T2");
		String both = log.get(0).getMsg() + log.get(1).getMsg(); // the replies may come in either order
		assertTrue(both, "甲乙".equals(both) || "乙甲".equals(both));
	}

	@Test
	public void unansweredTextIsMarkedFailedAndResentFromItsMark() {
		signIn("zhangli", "123456");
		// Without a "T2" teacher on the server, the send is answered with an error. The row shows
		// its failure mark, and no chat row is stored.
		Server.data().remove("teacher", "id", "T2");
		final ChatActivity a = chatWithWang();
		((EditText) a.findViewById(R.id.id_input_msg)).setText("收到请回复");
		a.findViewById(R.id.id_send_msg).performClick();
		waitFor(() -> "返回消息错误或解析错误".equals(ShadowToast.getTextOfLatestToast()));
		ListView lv = (ListView) a.findViewById(R.id.id_listview_msgs);
		View failed = row(lv, 0);
		assertEquals(View.VISIBLE, failed.findViewById(R.id.ll_send_error).getVisibility());
		assertTrue(Server.data().rows("chat").isEmpty());

		// reset restores "T2". Tapping the failure mark then resends, which stores one server row
		// and leaves two local rows, neither marked "Error".
		Server.reset();
		failed.findViewById(R.id.ll_send_error).performClick();
		waitFor(() -> Server.data().rows("chat").size() == 1);
		waitFor(() -> new ChatLogSqlite(a).query("T2").size() == 2);
		for (ChatMessage m : new ChatLogSqlite(a).query("T2")) {
			assertFalse("Error".equals(m.getSendError()));
		}
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.ll_send_error).getVisibility());
	}

	@Test
	public void voiceIsRecordedUploadedAnnouncedShownAndPlayed() throws Exception {
		signIn("zhangli", "123456");
		// Every data source reports 3000 ms, so the stored voiceTime and the bubble label come
		// from the player, not from the 2 s hold.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		final ChatActivity a = chatWithWang();
		a.findViewById(R.id.yuyin_bt).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.frameLayout).getVisibility());
		AudioRecorderButton button = (AudioRecorderButton) a.findViewById(R.id.id_recorder_button);
		// The shadow MediaRecorder writes no bytes: put some in the file before the app's listener runs.
		Field f = AudioRecorderButton.class.getDeclaredField("mListener");
		f.setAccessible(true);
		// The app's own listener is kept so the wrapper below can call it after the file has
		// bytes.
		final AudioFinishRecorderListner app = (AudioFinishRecorderListner) f.get(button);
		final float[] seconds = new float[1];
		button.setAudioFinishRecorderListner((second, path) -> {
			seconds[0] = second;
			try {
				Files.write(new File(path).toPath(), new byte[] { 1, 2, 3 });
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			app.onFinish(second, path);
		});
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Press at 0 ms, advance the looper 2000 ms, release at 2000 ms: the recorder reports
		// about 2.0 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(2.0f, seconds[0], 0.05f);

		waitFor(() -> !Server.data().rows("chatfile").isEmpty());
		Map<String, String> announced = Server.data().rows("chatfile").get(0);
		// The announcement row records the clip's type as amr. The upload is stored under its
		// fileid plus ".amr" and holds the three written bytes.
		assertEquals("2", announced.get("im"));
		assertEquals("amr", announced.get("type"));
		assertEquals(3, Server.uploads().get(announced.get("fileid") + ".amr").length);
		waitFor(() -> new ChatLogSqlite(a).query("T2").size() == 1);
		assertEquals(3000, new ChatLogSqlite(a).query("T2").get(0).getVoiceTime());

		ListView lv = (ListView) a.findViewById(R.id.id_listview_msgs);
		View bubble = row(lv, 0);
		// 3000 ms is shown as 3 seconds, so the label ends with 3".
		assertTrue(text(bubble, R.id.tv_voice_time).endsWith("3\""));
		bubble.findViewById(R.id.fl_voice).performClick();
		assertTrue(bubble.findViewById(R.id.id_recoder_anim).getBackground() instanceof AnimationDrawable);
		// 3100 ms passes the 3000 ms clip length, so playback completes and the animation is
		// replaced.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertFalse(bubble.findViewById(R.id.id_recoder_anim).getBackground() instanceof AnimationDrawable);
	}

	@Test
	public void recorderDropsTooShortAndSlidUpRecordings() {
		ChatActivity a = chatWithWang();
		AudioRecorderButton button = (AudioRecorderButton) a.findViewById(R.id.id_recorder_button);
		final int[] calls = new int[1];
		button.setAudioFinishRecorderListner((second, path) -> calls[0]++);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// This first press lasts only 300 ms and is dropped as too short.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 10, 10, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Moving to y = -200 while held enters the cancel state shown by the label. Releasing
		// there drops the recording, leaves calls at 0 and restores the idle label.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_MOVE, 10, -200, 0));
		assertEquals("松开手指，取消发送", button.getText().toString());
		button.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 10, -200, 0));
		assertEquals(0, calls[0]);
		assertEquals("按住 说话", button.getText().toString());
	}

	@Test
	public void tappingAReceivedClipHidesOnlyItsOwnUnreadDot() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The list row's file names the second clip; the log holds two received clips in time
		// order.
		listRow("url", "T2", "xsxm", "王强", "chatContent", "语音", "file", "/x/b.amr", "time", "2026-01-01 08:01:00", "isLook", "no");
		received("voicePath", "/x/a.amr", "2026-01-01 08:00:00");
		received("voicePath", "/x/b.amr", "2026-01-01 08:01:00");
		ChatActivity a = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userID", "T2").putExtra("maillist", "CommunicationActivity")).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.id_listview_msgs);
		View first = row(lv, 0), second = row(lv, 1);
		// Playing the first clip hides only its own unread dot and sets voiceIsPlay only on its
		// log row; the second stays unread.
		first.findViewById(R.id.fl_voice).performClick();
		assertEquals(View.GONE, first.findViewById(R.id.iv_not_hear).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.iv_not_hear).getVisibility());
		List<ChatMessage> log = new ChatLogSqlite(a).query("T2");
		assertTrue(log.get(0).isVoiceIsPlay());
		assertFalse(log.get(1).isVoiceIsPlay());
	}

	@Test
	public void photoAndVideoBubblesOpenTheirViewers() {
		listRow("url", "T2", "xsxm", "王强", "chatContent", "视频", "file", "/x/v.jpg", "time", "2026-01-01 08:01:00", "isLook", "no");
		received("photoPath", "/x/p.jpg", "2026-01-01 08:00:00");
		// A row with both videoPath and photoPath is a video whose photo is the thumbnail. Tapping
		// that bubble opens PlayVideoActivity with the video path, while a photo-only row opens
		// ImageMagnificationActivity with its photo path.
		ContentValues video = new ContentValues();
		video.put("type", "in");
		video.put("time", "2026-01-01 08:01:00");
		video.put("receiveName", "T2");
		video.put("videoPath", "/x/v.mp4");
		video.put("photoPath", "/x/v.jpg");
		new ChatLogSqlite(ctx()).insert(video);
		ChatActivity a = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userID", "T2").putExtra("maillist", "CommunicationActivity")).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.id_listview_msgs);
		row(lv, 0).findViewById(R.id.iv_receive_photo).performClick();
		Intent photo = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageMagnificationActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals("/x/p.jpg", photo.getStringExtra("file"));
		row(lv, 1).findViewById(R.id.iv_receive_photo).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("/x/v.mp4", play.getStringExtra("PlayVideo"));
	}
}
