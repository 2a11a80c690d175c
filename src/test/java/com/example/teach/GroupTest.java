package com.example.teach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.teach.model.GroupLogInfo;
import com.example.teach.sqilte.GroupLogSqlite;

import teachserver.Server;

public class GroupTest extends AppTest {

	/** Starts the screen the activity started last, with the intent it sent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** GroupChatActivity as GroupListActivity opens it. */
	static GroupChatActivity chat(String gid, String name) {
		Intent i = new Intent().putExtra("groupID", gid).putExtra("groupName", name).putExtra("choice", "GroupListActivity");
		return Robolectric.buildActivity(GroupChatActivity.class, i.setClassName("com.example.teach", GroupChatActivity.class.getName())).setup().get();
	}

	/** The group chat's settings screen (after mk 58 gave the user's role). */
	static GroupSetingActivity settings(String gid, String name) {
		GroupChatActivity chat = chat(gid, name);
		chat.findViewById(R.id.iv_group_seting).performClick();
		waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		return next(chat);
	}

	static String rowText(ListView lv, int position, int id) {
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void confirm() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Map<String, String> group(String id) {
		return Server.data().find("group", "id", id);
	}

	static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void groupListShowsTheTeachersGroupsAndOpensTheChat() {
		signIn("zhangli", "123456");
		GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.lv_group);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("语文教研组", rowText(lv, 0, R.id.tv_group_list));
		assertEquals("英语角", rowText(lv, 1, R.id.tv_group_list));
		lv.performItemClick(null, 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("G2", open.getStringExtra("groupID"));
		assertEquals("GroupListActivity", open.getStringExtra("choice"));
	}

	@Test
	public void createGroupListsANewNameAndRefusesEmptyOrExistingOnes() {
		signIn("zhangli", "123456");
		GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.lv_group);
		waitFor(() -> lv.getAdapter() != null);
		list.findViewById(R.id.iv_add).performClick();
		confirm();
		assertEquals("群名不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) shadowOf(dialog()).getView()).setText("语文教研组");
		confirm();
		assertEquals("您已经有这个名字的群了，再想一个名字吧。", ShadowToast.getTextOfLatestToast());
		((EditText) shadowOf(dialog()).getView()).setText("班主任群");
		confirm();
		waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals("班主任群", rowText(lv, 2, R.id.tv_group_list));
		assertEquals("T1", Server.data().find("group", "name", "班主任群").get("owner"));
		assertEquals(4, Server.data().rows("group").size());
	}

	/** Answers the next request on a port of its own with a String that holds no result code. */
	static ServerSocket answerWithoutResult() throws Exception {
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = ss.accept()) {
				new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				new ObjectOutputStream(b).writeObject("busy");
				s.getOutputStream().write((URLEncoder.encode(b.toString("ISO-8859-1"), "UTF-8") + "\n").getBytes("ISO-8859-1"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		return ss;
	}

	static void send(GroupChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.id_input_msg)).setText(text);
		chat.findViewById(R.id.id_send_msg).performClick();
	}

	@Test
	public void groupChatStoresASentTextMarksAFailedOneAndResendsIt() throws Exception {
		signIn("zhangli", "123456");
		GroupChatActivity chat = chat("G1", "语文教研组");
		ListView msgs = chat.findViewById(R.id.id_listview_msgs);
		send(chat, "明天交教案");
		toast("发送成功（对方未在线）");
		assertEquals("明天交教案", rowText(msgs, 0, R.id.id_to_msg_info));
		assertEquals("明天交教案", Server.data().where("groupmsg", "gid", "G1").get(0).get("ms"));
		try (ServerSocket mute = answerWithoutResult()) {
			MainActivity.tcpIfoPort = mute.getLocalPort();
			send(chat, "下午开会");
			toast("返回消息错误或解析错误");
		} finally {
			MainActivity.tcpIfoPort = 4150;
		}
		assertEquals(2, msgs.getAdapter().getCount());
		assertEquals(View.VISIBLE, msgs.getAdapter().getView(1, null, msgs).findViewById(R.id.ll_send_error).getVisibility());

		GroupChatActivity again = chat("G1", "语文教研组");
		ListView history = again.findViewById(R.id.id_listview_msgs);
		assertEquals(2, history.getAdapter().getCount());
		assertEquals("下午开会", rowText(history, 1, R.id.id_to_msg_info));
		ShadowToast.reset();
		history.getAdapter().getView(1, null, history).findViewById(R.id.ll_send_error).performClick();
		toast("发送成功（对方未在线）");
		assertEquals(3, history.getAdapter().getCount());
		List<GroupLogInfo> log = new GroupLogSqlite(again).query("G1");
		assertEquals(3, log.size());
		assertEquals("", log.get(1).getSendError());
		assertEquals("下午开会", Server.data().where("groupmsg", "gid", "G1").get(1).get("ms"));
	}
}
