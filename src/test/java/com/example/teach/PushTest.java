/*
 * Tests that server pushes reach the signed-in teacher T1 through the running Fw service. Each
 * test signs in, starts Fw and waits for its first heartbeat at PushHub. It then opens the screens
 * that should react and marks one as on top. Next it sends requests as another user through the
 * app's own TCP helpers. Because delivery is asynchronous, results are polled with waitFor against
 * list adapters, ChatLogSqlite rows, notifications or PushHub's queues. The fw field holds the one
 * service per test, and stopFw destroys it afterwards.
 */
package com.example.teach;

import static com.example.teach.GroupTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.example.teach.connectservice.UDP;
import com.example.teach.service.Fw;
import com.example.teach.sqlite.ChatLogSqlite;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.TCPStringSendAndReceive;
import com.example.teach.tool.TcpUploadFile;

import teachserver.PushHub;
import teachserver.Server;

/** Pushes: another user sends through the app's request helpers; the signed-in teacher's Fw delivers. */
public class PushTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null until signInWithFw runs. A test that destroys the service itself sets it back to null
	 * so stopFw does not destroy it a second time.
	 */
	private ServiceController<Fw> fw;

	@After
	public void stopFw() {
		// Tests that never start Fw leave the field null, so there is nothing to destroy.
		if (fw != null) {
			fw.destroy();
		}
	}

	/** zhangli (T1) signs in; Fw starts as MainActivity's startService starts it, and beats once. */
	private void signInWithFw() {
		signIn("zhangli", "123456");
		fw = Robolectric.buildService(Fw.class).create().startCommand(0, 0);
		// Waiting for the heartbeat means the server has seen T1's Fw before any test sends a
		// push.
		waitFor(() -> PushHub.lastHeartbeat("T1") != null);
	}

	/**
	 * Pairs the arguments as key, value, key, value into a map and sends it as one request,
	 * returning the server's reply; for example ("mk", "41", "jsid", "T2") gives {mk=41, jsid=T2}.
	 * An odd count makes kv[i + 1] throw ArrayIndexOutOfBoundsException, and a repeated key keeps
	 * its last value.
	 */
	private static String send(String... kv) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return TCPNewSendAndReceive.SendAndReceive(map);
	}

	private Txl messageList() {
		// The extra matches the one the notification's intent carries, so this is the list a tap
		// on the notification would open.
		return Robolectric.buildActivity(Txl.class, new Intent().putExtra("choice", "交流")).setup().get();
	}

	/** The chat with wangqiang (T2) as the teacher address book opens it. */
	private ChatActivity chatWithT2() {
		// userID is the contact being chatted with and studentID is the signed-in user's own id.
		Intent i = new Intent(app, ChatActivity.class).putExtra("userID", "T2").putExtra("receiveName", "王强")
				.putExtra("studentID", "T1").putExtra("sendName", "张丽");
		return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
	}

	/** The screen on top, as Tool.getRunningActivityName reads it. */
	private void onTop(Class<?> screen) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, screen);
		// Replaces the task list with this single task, so only the given screen counts as
		// running. Tests call this before sending so delivery finds the chat open.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	@Test
	public void textShowsInTheMessageListAndTheOpenChat() {
		signInWithFw();
		ListView list = messageList().findViewById(R.id.id_listview);
		ChatActivity chat = chatWithT2();
		onTop(ChatActivity.class);
		send("mk", "41", "jsid", "T2", "ms", "明天开会", "toid", "T1", "bs", AppManager.getDate(), "fxm", "王强", "sxm", "张丽");
		ListView msgs = chat.findViewById(R.id.id_listview_msgs);
		// Both counts are checked in one condition because the chat and the message list fill on
		// their own, in no fixed order.
		waitFor(() -> msgs.getAdapter().getCount() == 1 && list.getAdapter().getCount() == 1);
		assertEquals("明天开会", rowText(msgs, 0, R.id.id_from_msg_info));
		assertEquals("王强", rowText(list, 0, R.id.tv_student_name));
		assertEquals("明天开会", rowText(list, 0, R.id.tv_content));
		// A reply goes to T2 as jsid T1 / 张丽: the row carries what ChatActivity takes for replies.
		assertEquals("T1", new ChatLogSqlite(app).querySendInfo("T2").getStudentID());
		// Takes the first notification posted, which is the only one this test causes.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Txl.class.getName(), open.getComponent().getClassName());
		assertEquals("交流", open.getStringExtra("choice"));
	}

	@Test
	public void photoArrivesAsAPictureInTheChat() throws Exception {
		signInWithFw();
		ChatActivity chat = chatWithT2();
		onTop(ChatActivity.class);
		File photo = new File(app.getCacheDir(), "p20261216.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(new byte[] { 1, 2, 3, 4 });
		}
		final String[] uploaded = new String[1];
		TcpUploadFile upload = new TcpUploadFile();
		upload.setReturnListener(str -> uploaded[0] = str);
		// The file is uploaded first because the push below refers to it only by its fileid.
		upload.clientSend(MainActivity.tcpIP, MainActivity.uploadFilePort, photo);
		// The upload reports through its listener, so the test polls the captured reply instead of
		// a return value.
		waitFor(() -> "result0".equals(uploaded[0]));
		send("mk", "60", "id", "T2", "name", "王强", "bs", AppManager.getDate(), "toid", "T1", "toname", "张丽", "im", "0",
				"type", "jpg", "fileid", "p20261216");
		ListView msgs = chat.findViewById(R.id.id_listview_msgs);
		waitFor(() -> msgs.getAdapter().getCount() == 1);
		assertNotNull(msgs.getAdapter().getView(0, null, msgs).findViewById(R.id.iv_receive_photo));
		String path = new ChatLogSqlite(app).query("T2").get(0).getPhotoPath();
		// Four bytes match what was written above, which shows the received photo was saved in
		// full at the stored path.
		assertEquals(4, new File(path).length());
	}

	/**
	 * A group of T1 (owner) and T2, made through the group requests: create (mk 50), invite T2
	 * (mk 54), T2 joins (mk 53).
	 */
	private static String groupOfT1AndT2() {
		String reply = send("mk", "50", "jsid", "T1", "jsxm", "张丽", "gname", "班主任群", "bs", AppManager.getDate());
		// The 9 skips the length of "<GroupId>"; a reply "...<GroupId>G7</GroupId>" gives "G7". If
		// the tag is missing, indexOf yields -1 and substring throws
		// StringIndexOutOfBoundsException.
		String gid = reply.substring(reply.indexOf("<GroupId>") + 9, reply.indexOf("</GroupId>"));
		// Sent as raw XML because the nested njsxm and njsid lists cannot be expressed through
		// send's flat key-value map.
		TCPStringSendAndReceive.SendAndReceive("<jsxx><js><mk>54</mk><jsid>T1</jsid><jsxm>张丽</jsxm><gname>班主任群</gname><gid>"
				+ gid + "</gid><njsxm><njsxm1>王强</njsxm1></njsxm><njsid><njsid1>T2</njsid1></njsid><bs>1</bs></js></jsxx>");
		send("mk", "53", "yqjsid", "T1", "jsid", "T2", "jsxm", "王强", "gname", "班主任群", "gid", gid, "type", "0", "bs", AppManager.getDate());
		return gid;
	}

	@Test
	public void groupMessageShowsInTheOpenGroupChatAndTheMessageList() {
		signInWithFw();
		String gid = groupOfT1AndT2();
		ListView list = messageList().findViewById(R.id.id_listview);
		GroupChatActivity chat = GroupTest.chat(gid, "班主任群");
		onTop(GroupChatActivity.class);
		send("mk", "59", "jsid", "T2", "jsxm", "王强", "type", "0", "ms", "周五开会", "type1", "", "url", "",
				"bs", AppManager.getDate(), "gid", gid, "gname", "班主任群");
		ListView msgs = chat.findViewById(R.id.id_listview_msgs);
		waitFor(() -> msgs.getAdapter().getCount() == 1 && list.getAdapter().getCount() == 1);
		assertEquals("周五开会", rowText(msgs, 0, R.id.id_from_msg_info));
		// In the message list, a group row is titled with the group name plus a marker, and its
		// content is prefixed by the sender's name.
		assertEquals("班主任群(群)", rowText(list, 0, R.id.tv_student_name));
		assertEquals("王强：周五开会", rowText(list, 0, R.id.tv_content));

		// Text that the parser gets in several pieces (an entity) is kept whole.
		send("mk", "59", "jsid", "T2", "jsxm", "王强", "type", "0", "ms", "周五 & 周六开会", "type1", "", "url", "",
				"bs", AppManager.getDate(), "gid", gid, "gname", "班主任群");
		waitFor(() -> msgs.getAdapter().getCount() == 2);
		assertEquals("周五 & 周六开会", rowText(msgs, 1, R.id.id_from_msg_info));
	}

	@Test
	public void invitationShowsAsGroupNoticeAndAcceptingJoins() {
		signInWithFw();
		ListView list = messageList().findViewById(R.id.id_listview);
		// Here T2 invites T1, so the invitation is pushed to the signed-in user and shows as a
		// notice rather than a chat.
		TCPStringSendAndReceive.SendAndReceive("<jsxx><js><mk>54</mk><jsid>T2</jsid><jsxm>王强</jsxm><gname>数学组</gname>"
				+ "<gid>G13</gid><njsxm><njsxm1>张丽</njsxm1></njsxm><njsid><njsid1>T1</njsid1></njsid><bs>" + AppManager.getDate()
				+ "</bs></js></jsxx>");
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("群通知", rowText(list, 0, R.id.tv_student_name));
		assertEquals("王强邀请你加入数学组群", rowText(list, 0, R.id.tv_content));
		list.performItemClick(null, 0, 0);
		GroupTest.confirm();
		GroupTest.toast("加入成功");
		// Joining is checked on the server's record of the group, and the notice row is gone once
		// accepted.
		assertTrue(GroupTest.group("G13").get("members").contains("T1"));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void dissolutionShowsAsDeletedGroupNotice() {
		signInWithFw();
		ListView list = messageList().findViewById(R.id.id_listview);
		send("mk", "52", "jsid", "T3", "jsxm", "刘洋", "gid", "G12", "gname", "英语角", "bs", AppManager.getDate());
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("群通知", rowText(list, 0, R.id.tv_student_name));
		assertEquals("刘洋把英语角群解散了。", rowText(list, 0, R.id.tv_content));
	}

	@Test
	public void afterLogoutNoMorePushesAreTaken() throws Exception {
		signInWithFw();
		send("mk", "41", "jsid", "T2", "ms", "你好", "toid", "T1", "bs", AppManager.getDate(), "fxm", "王强", "sxm", "张丽");
		waitFor(() -> new ChatLogSqlite(app).query("T2").size() == 1);
		// Fwzx's logout: the flags, then stopService (which destroys the service).
		Fw.Heartbeat = false;
		Fw.push = false;
		fw.destroy();
		fw = null;
		send("mk", "41", "jsid", "T2", "ms", "在吗", "toid", "T1", "bs", AppManager.getDate(), "fxm", "王强", "sxm", "张丽");
		// An empty pending queue plus two pushed entries shows the server did hand the second
		// message out, although no Fw took it.
		waitFor(() -> PushHub.pending("T1").isEmpty() && PushHub.pushed("T1").size() == 2);
		// Gives any late delivery time to land before the count is checked, since a missing row
		// cannot be waited for.
		Thread.sleep(300);
		assertEquals(1, new ChatLogSqlite(app).query("T2").size());
		// Signing in again starts Fw anew: the flags are set again and pushes are taken.
		fw = Robolectric.buildService(Fw.class).create().startCommand(0, 0);
		send("mk", "41", "jsid", "T2", "ms", "又来了", "toid", "T1", "bs", AppManager.getDate(), "fxm", "王强", "sxm", "张丽");
		waitFor(() -> new ChatLogSqlite(app).query("T2").size() == 2);
	}

	@Test
	public void aUdpRequestNobodyAnswersGivesNull() throws Exception {
		// The socket is bound but never reads or replies, so the request can only end by the
		// client giving up.
		try (DatagramSocket silent = new DatagramSocket()) {
			// The call runs on its own thread under a 10-second bound, so a client that never
			// returns fails the test with a TimeoutException instead of hanging it.
			FutureTask<String> call = new FutureTask<String>(() -> new UDP().UDPConnectService("127.0.0.1", silent.getLocalPort(), "<xx/>"));
			new Thread(call).start();
			assertNull(call.get(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void eachSenderKeepsOneRowAndTheOpenChatShowsOnlyItsContact() {
		signInWithFw();
		ListView list = messageList().findViewById(R.id.id_listview);
		ChatActivity chat = chatWithT2();
		onTop(ChatActivity.class);
		send("mk", "41", "jsid", "T2", "ms", "第一条", "toid", "T1", "bs", AppManager.getDate(), "fxm", "王强", "sxm", "张丽");
		send("mk", "41", "jsid", "T3", "ms", "刘洋来信", "toid", "T1", "bs", AppManager.getDate(), "fxm", "刘洋", "sxm", "张丽");
		send("mk", "41", "jsid", "T2", "ms", "第二条", "toid", "T1", "bs", AppManager.getDate(), "fxm", "王强", "sxm", "张丽");
		ListView msgs = chat.findViewById(R.id.id_listview_msgs);
		// Waiting on T3's stored row too ensures all three messages have arrived before asserting.
		waitFor(() -> msgs.getAdapter().getCount() == 2 && new ChatLogSqlite(app).query("T3").size() == 1);
		assertEquals("第二条", rowText(msgs, 1, R.id.id_from_msg_info));
		assertEquals(2, list.getAdapter().getCount());
		// The two rows are concatenated because the test does not fix their order; one row per
		// sender holds that sender's latest text.
		String contents = rowText(list, 0, R.id.tv_content) + rowText(list, 1, R.id.tv_content);
		assertTrue(contents, contents.contains("第二条") && contents.contains("刘洋来信"));
	}
}
