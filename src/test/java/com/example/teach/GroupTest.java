/*
 * Tests group features: the group list, creation, sending with failure and resend, notices,
 * members, ownership transfer, renaming, administrators, invitations, voice messages and the local
 * send-success update. Navigation follows each intent a screen starts, built by next from the
 * component it names. settings waits for the chat's asynchronous reply before a settings screen
 * can start. Results are checked in Server.data() tables (group, groupmsg, invitation) only after
 * a toast shows the reply was handled. One test points MainActivity.tcpIfoPort at a one-shot local
 * socket to get an unusable reply, then restores it.
 */
package com.example.teach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.teach.model.GroupLogInfo;
import com.example.teach.sqlite.ChatLogSqlite;
import com.example.teach.sqlite.GroupLogSqlite;
import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.tool.AudioRecorderButton;

import teachserver.Server;

public class GroupTest extends AppTest {

	/** Starts the screen the activity started last, with the intent it sent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		// The class comes from the intent's component name, so next works for any screen. A
		// missing class becomes an AssertionError that fails the test.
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
		// setClassName gives the intent a component, as one sent by GroupListActivity would have.
		return Robolectric.buildActivity(GroupChatActivity.class, i.setClassName("com.example.teach", GroupChatActivity.class.getName())).setup().get();
	}

	/** The group chat's settings screen (after mk 58 gave the user's role). */
	static GroupSetingActivity settings(String gid, String name) {
		GroupChatActivity chat = chat(gid, name);
		chat.findViewById(R.id.iv_group_seting).performClick();
		// The chat starts the settings screen only after its request is answered, so the test
		// waits for a queued intent before calling next.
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
		// Idling after the click runs whatever the dialog's handler posted before the caller
		// checks toasts or state.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Map<String, String> group(String id) {
		return Server.data().find("group", "id", id);
	}

	static void toast(String text) {
		// Polls until the latest toast has exactly this text, so a reply-driven toast can be
		// awaited.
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
		// Position 1 is the second group. Its intent carries the group's id and
		// "GroupListActivity" as choice, as chat builds it.
		lv.performItemClick(null, 1, 1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("G12", open.getStringExtra("groupID"));
		assertEquals("GroupListActivity", open.getStringExtra("choice"));
	}

	@Test
	public void createGroupListsANewNameAndRefusesEmptyOrExistingOnes() {
		signIn("zhangli", "123456");
		GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.lv_group);
		waitFor(() -> lv.getAdapter() != null);
		list.findViewById(R.id.iv_add).performClick();
		// Confirming an empty name only toasts. The same dialog stays open and is reused for the
		// next two names.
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
	}

	/** Answers the next request on a port of its own with a String that holds no result code. */
	static ServerSocket answerWithoutResult() throws Exception {
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = ss.accept()) {
				// The request line is read and discarded.
				new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				// The reply is a serialized Java String. Its bytes are read as ISO-8859-1 so each
				// byte maps to one char, then URL-encoded and ended with a newline. The String
				// holds no result code, so the app shows its parse-error toast.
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
		GroupChatActivity chat = chat("G11", "语文教研组");
		ListView msgs = chat.findViewById(R.id.id_listview_msgs);
		send(chat, "明天交教案");
		toast("发送成功（对方未在线）");
		assertEquals("明天交教案", rowText(msgs, 0, R.id.id_to_msg_info));
		assertEquals("明天交教案", Server.data().where("groupmsg", "gid", "G11").get(0).get("ms"));
		try (ServerSocket mute = answerWithoutResult()) {
			// Only the next send goes to this socket. The finally block puts back port 4150 so
			// later sends and tests reach the server again.
			MainActivity.tcpIfoPort = mute.getLocalPort();
			send(chat, "下午开会");
			toast("返回消息错误或解析错误");
		} finally {
			MainActivity.tcpIfoPort = 4150;
		}
		// The failed text is still shown as the second row, with its failure mark visible.
		assertEquals(2, msgs.getAdapter().getCount());
		assertEquals(View.VISIBLE, msgs.getAdapter().getView(1, null, msgs).findViewById(R.id.ll_send_error).getVisibility());

		// A new chat screen reads history from the local log, so both rows, including the failed
		// one, come back.
		GroupChatActivity again = chat("G11", "语文教研组");
		ListView history = again.findViewById(R.id.id_listview_msgs);
		assertEquals(2, history.getAdapter().getCount());
		assertEquals("下午开会", rowText(history, 1, R.id.id_to_msg_info));
		// The earlier success toast still has the same text. Clearing it makes toast() wait for
		// the resend's own reply.
		ShadowToast.reset();
		history.getAdapter().getView(1, null, history).findViewById(R.id.ll_send_error).performClick();
		toast("发送成功（对方未在线）");
		// The resend adds a third row. The failed row's sendError becomes "", and the server
		// stores the text as the group's second message.
		assertEquals(3, history.getAdapter().getCount());
		List<GroupLogInfo> log = new GroupLogSqlite(again).query("G11");
		assertEquals(3, log.size());
		assertEquals("", log.get(1).getSendError());
		assertEquals("下午开会", Server.data().where("groupmsg", "gid", "G11").get(1).get("ms"));
	}

	static String noticeShown() {
		// Returns null while no dialog or notice view exists, so waitFor keeps polling until the
		// notice is filled.
		TextView tv = dialog() == null ? null : (TextView) dialog().findViewById(R.id.tv_notice);
		return tv == null ? null : tv.getText().toString();
	}

	@Test
	public void noticeDialogShowsTheNoticeAndTheOwnerEditsIt() {
		signIn("zhangli", "123456");
		GroupChatActivity chat = chat("G11", "语文教研组");
		chat.findViewById(R.id.tv_notice).performClick();
		waitFor(() -> "周五下午三点教研活动。".equals(noticeShown()));
		assertEquals("张丽\n2015-09-01：", ((TextView) dialog().findViewById(R.id.tv_author_and_date)).getText().toString());
		dialog().findViewById(R.id.tv_modify_notice).performClick();
		NoticeModifyActivity modify = next(chat);
		EditText et = modify.findViewById(R.id.et_notice);
		assertEquals("周五下午三点教研活动。", et.getText().toString());
		et.setText("教研活动改到周四。");
		// Finishing the edit asks for confirmation. The new notice is stored on the server only
		// after the dialog's positive button.
		modify.findViewById(R.id.tv_complete).performClick();
		confirm();
		toast("修改成功");
		assertEquals("教研活动改到周四。", group("G11").get("notice"));
		// The edit screen starts the chat again, and its notice dialog must show the changed text.
		GroupChatActivity back = next(modify);
		back.findViewById(R.id.tv_notice).performClick();
		waitFor(() -> "教研活动改到周四。".equals(noticeShown()));
	}

	@Test
	public void membersShowsOwnerAdministratorsAndMembers() {
		signIn("zhangli", "123456");
		GroupSetingActivity settings = settings("G12", "英语角");
		settings.findViewById(R.id.tv_group_members).performClick();
		GroupMembersActivity members = next(settings);
		ExpandableListView elv = members.findViewById(R.id.elv_members);
		waitFor(() -> elv.getExpandableListAdapter() != null);
		// In this group the teacher is an ordinary member. Each of the three sections holds one
		// person, and its header gives that count.
		String[] heads = { "群主（1人）", "管理员（1人）", "群成员（1人）" }, names = { "刘洋", "王强", "张丽" };
		for (int i = 0; i < 3; i++) {
			View head = elv.getExpandableListAdapter().getGroupView(i, true, null, elv);
			View child = elv.getExpandableListAdapter().getChildView(i, 0, true, null, elv);
			assertEquals(heads[i], ((TextView) head.findViewById(R.id.tv_jurisdiction)).getText().toString());
			assertEquals(names[i], ((TextView) child.findViewById(R.id.tv_name)).getText().toString());
		}
	}

	@Test
	public void ownerClearsTheLogAndDeletesTheGroup() {
		signIn("zhangli", "123456");
		GroupChatActivity chat = chat("G11", "语文教研组");
		send(chat, "明天交教案");
		toast("发送成功（对方未在线）");
		chat.findViewById(R.id.iv_group_seting).performClick();
		waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		GroupSetingActivity settings = next(chat);
		assertEquals("删除群", ((TextView) settings.findViewById(R.id.btn_detele_group)).getText().toString());
		// Clearing the record asks for confirmation and empties the local log for this group.
		settings.findViewById(R.id.tv_clear_chat_record).performClick();
		confirm();
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(new GroupLogSqlite(settings).query("G11").isEmpty());
		// An owner's button reads "删除群". Deleting removes the server row and opens the group list,
		// which then shows only the remaining group.
		settings.findViewById(R.id.btn_detele_group).performClick();
		confirm();
		toast("已删除");
		assertNull(group("G11"));
		GroupListActivity list = next(settings);
		ListView lv = list.findViewById(R.id.lv_group);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("英语角", rowText(lv, 0, R.id.tv_group_list));
	}

	@Test
	public void memberSeesNoManagementRowsAndLeavesTheGroup() {
		signIn("zhangli", "123456");
		GroupSetingActivity settings = settings("G12", "英语角");
		assertEquals("退出群", ((TextView) settings.findViewById(R.id.btn_detele_group)).getText().toString());
		// A plain member sees the quit label, and the invite and transfer rows are hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.tv_invitation).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.tv_give_group).getVisibility());
		settings.findViewById(R.id.btn_detele_group).performClick();
		confirm();
		toast("退出成功");
		// The server's comma-separated member list no longer contains "T1" after leaving.
		assertFalse(Arrays.asList(group("G12").get("members").split(",")).contains("T1"));
		GroupListActivity list = next(settings);
		ListView lv = list.findViewById(R.id.lv_group);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("语文教研组", rowText(lv, 0, R.id.tv_group_list));
	}

	@Test
	public void ownerTransfersTheGroupAndBecomesAMember() {
		signIn("zhangli", "123456");
		GroupSetingActivity settings = settings("G11", "语文教研组");
		settings.findViewById(R.id.tv_give_group).performClick();
		GiveGroupActivity give = next(settings);
		ListView lv = give.findViewById(R.id.lv_group_members);
		waitFor(() -> lv.getAdapter() != null);
		// Four members are listed. Choosing row 1 and confirming makes "T3" the owner.
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals("刘洋", rowText(lv, 1, R.id.tv_name));
		lv.performItemClick(null, 1, 1);
		give.findViewById(R.id.tv_complete).performClick();
		confirm();
		toast("转让成功");
		assertEquals("T3", group("G11").get("owner"));
		GroupChatActivity chat = next(give);
		chat.findViewById(R.id.iv_group_seting).performClick();
		waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		GroupSetingActivity after = next(chat);
		// After the transfer, the old owner's settings show the member's quit label and no
		// transfer row.
		assertEquals("退出群", ((TextView) after.findViewById(R.id.btn_detele_group)).getText().toString());
		assertEquals(View.GONE, after.findViewById(R.id.tv_give_group).getVisibility());
	}

	@Test
	public void renameRefusesMoreThanFifteenCharactersAndStoresTheNewName() {
		signIn("zhangli", "123456");
		GroupSetingActivity settings = settings("G11", "语文教研组");
		settings.findViewById(R.id.tv_modified_group_name).performClick();
		ModifiedGroupNameActivity rename = next(settings);
		EditText et = rename.findViewById(R.id.et_group_name);
		assertEquals("语文教研组", et.getText().toString());
		// This name has 16 characters, one over the limit, so it is refused with a toast and no
		// dialog. A three-character name passes, and after confirmation it is stored and shown in
		// the group list.
		et.setText("一二三四五六七八九十一二三四五六");
		rename.findViewById(R.id.tv_complete).performClick();
		assertEquals("群名过长，不能超过15个字符", ShadowToast.getTextOfLatestToast());
		et.setText("语文组");
		rename.findViewById(R.id.tv_complete).performClick();
		confirm();
		toast("修改成功");
		assertEquals("语文组", group("G11").get("name"));
		assertEquals(GroupSetingActivity.class.getName(), shadowOf(rename).getNextStartedActivity().getComponent().getClassName());
		GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.lv_group);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals("语文组", rowText(lv, 0, R.id.tv_group_list));
	}

	@Test
	public void ownerSetsUpToThreeAdministrators() {
		signIn("zhangli", "123456");
		GroupSetingActivity settings = settings("G11", "语文教研组");
		settings.findViewById(R.id.tv_administrators).performClick();
		AdministratorsActivity admins = next(settings);
		// The first admin slot becomes visible once the current administrators have loaded.
		waitFor(() -> admins.findViewById(R.id.ll_one).getVisibility() == View.VISIBLE);
		assertEquals("王强", ((TextView) admins.findViewById(R.id.tv_admin_one)).getText().toString());
		ListView lv = admins.findViewById(R.id.lv_members);
		for (int i = 0; i < 2; i++) {
			// Each add opens the member list, and tapping row 0 fills the next free slot. After
			// two adds all three slots are used.
			admins.findViewById(R.id.tv_add_admin).performClick();
			assertEquals(View.VISIBLE, admins.findViewById(R.id.ll_members_list).getVisibility());
			lv.performItemClick(null, 0, 0);
		}
		assertEquals("李建国", ((TextView) admins.findViewById(R.id.tv_admin_three)).getText().toString());
		assertEquals("管理员（3/3）", ((TextView) admins.findViewById(R.id.tv_admin_number)).getText().toString());
		// A fourth add is refused while all three slots are full.
		admins.findViewById(R.id.tv_add_admin).performClick();
		assertEquals("管理员已满，请删除管理员后添加", ShadowToast.getTextOfLatestToast());
		admins.findViewById(R.id.tv_complete).performClick();
		toast("修改管理员成功");
		// Completing stores the administrators in the order they were added.
		assertEquals("T2,T3,P1", group("G11").get("admins"));
	}

	@Test
	public void acceptingAnInvitationFromTheMessageListJoinsTheGroup() {
		signIn("zhangli", "123456");
		// An invitation row has a groupID prefix followed by the group id. url holds the group id,
		// file the inviter's name and msgid the inviter's id.
		ContentValues row = new ContentValues();
		row.put("groupID", "群通知G13-1");
		row.put("xsxm", "数学组");
		row.put("file", "王强");
		row.put("url", "G13");
		row.put("msgid", "T2");
		row.put("chatContent", "王强邀请您加入数学组");
		row.put("time", Ee.getDate());
		row.put("isLook", "no");
		// The unset-up activity only provides a context for the helper to write the row.
		new PushPictureViewSqlite(Robolectric.buildActivity(Txl.class).get()).insert(row);
		Txl txl = Robolectric.buildActivity(Txl.class).setup().get();
		ListView lv = txl.findViewById(R.id.id_listview);
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		assertEquals("是否加入王强创建的数学组群", shadowOf(dialog()).getTitle().toString());
		confirm();
		toast("加入成功");
		// Accepting appends "T1" to the group's members, removes the invitation on the server and
		// drops the row from the list.
		assertEquals("T2,T1", group("G13").get("members"));
		assertTrue(Server.data().where("invitation", "to", "T1").isEmpty());
		assertEquals(0, lv.getAdapter().getCount());
	}

	/** Holds the recorder button for 1.5 s; the microphone's bytes are written where it records. */
	static String record(GroupChatActivity chat) throws Exception {
		chat.findViewById(R.id.yuyin_bt).performClick();
		AudioRecorderButton button = chat.findViewById(R.id.id_recorder_button);
		// ACTION_DOWN starts recording and sets mFilePath, which is read by reflection just after.
		button.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		java.lang.reflect.Field f = AudioRecorderButton.class.getDeclaredField("mFilePath");
		f.setAccessible(true);
		String path = (String) f.get(button);
		// The content is 16 bytes, 6 for the header text and 10 for the digits, and is checked
		// against the upload below.
		Files.write(new File(path).toPath(), "#!AMR\n0123456789".getBytes("ISO-8859-1"));
		// Registering 1500 ms for this exact path gives the player that duration for the clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		button.onTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 5, 5, 0));
		return path;
	}

	@Test
	public void groupChatRecordsUploadsSendsAndPlaysAVoiceMessage() throws Exception {
		signIn("zhangli", "123456");
		GroupChatActivity chat = chat("G11", "语文教研组");
		ListView msgs = chat.findViewById(R.id.id_listview_msgs);
		String path = record(chat);
		waitFor(() -> msgs.getAdapter().getCount() == 1);
		String name = new File(path).getName();
		assertEquals(16, Server.uploads().get(name).length);
		Map<String, String> sent = Server.data().where("groupmsg", "gid", "G11").get(0);
		// The group message stores url and type1, which together give the recorded file's name.
		assertEquals("3", sent.get("type"));
		assertEquals(name, sent.get("url") + "." + sent.get("type1"));
		assertEquals(path, new GroupLogSqlite(chat).query("G11").get(0).getVoicePath());
		View row = msgs.getAdapter().getView(0, null, msgs);
		// 1500 ms is shown as 1".
		assertEquals("1\"", ((TextView) row.findViewById(R.id.tv_voice_time)).getText().toString().trim());
		row.findViewById(R.id.fl_voice).performClick();
		View anim = row.findViewById(R.id.id_recoder_anim);
		// While playing, the bubble shows the play animation. After the 1500 ms clip ends, it
		// returns to the still send_voice3 image.
		assertEquals(R.drawable.send_voice_play_anim, shadowOf(anim.getBackground()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(R.drawable.send_voice3, shadowOf(anim.getBackground()).getCreatedFromResId());
	}

	@Test
	public void ownerInvitesAParentFromTheAddressBook() {
		signIn("zhangli", "123456");
		GroupSetingActivity settings = settings("G11", "语文教研组");
		settings.findViewById(R.id.tv_invitation).performClick();
		ChoiceMaillistActivity choice = next(settings);
		// Choosing the pupils' address book lists one parent. Tapping that row selects it and
		// relabels the send button.
		choice.findViewById(R.id.tv_xs_addresslist).performClick();
		StudentMaillistActivity book = next(choice);
		ListView lv = book.findViewById(R.id.lv_teach_maillist);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		assertEquals("姓名：赵敏（赵天宇家长）", MaillistTest.row(lv, 0));
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		TextView send = book.findViewById(R.id.btn_send_icon);
		assertEquals("邀请入群", send.getText().toString());
		send.performClick();
		toast("已发送邀请请求");
		// The stored invitation names the group, the inviter and the parent's id "P3". The address
		// book then returns to the settings screen.
		Map<String, String> inv = Server.data().find("invitation", "to", "P3");
		assertEquals("G11", inv.get("gid"));
		assertEquals("T1", inv.get("from"));
		assertEquals(GroupSetingActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sendingToADissolvedGroupStoresNothing() {
		signIn("zhangli", "123456");
		GroupChatActivity chat = chat("G11", "语文教研组");
		// The group is removed after the chat has opened. The send must fail with the
		// dissolved-group toast and add nothing to the list or the local log.
		Server.data().remove("group", "id", "G11");
		send(chat, "还在吗");
		toast("群已被解散，请退出群聊页面");
		assertEquals(0, ((ListView) chat.findViewById(R.id.id_listview_msgs)).getAdapter().getCount());
		assertTrue(new GroupLogSqlite(chat).query("G11").isEmpty());
	}

	@Test
	public void aMemberReadsTheNoticeWithoutTheEditLink() {
		signIn("zhangli", "123456");
		GroupChatActivity chat = chat("G12", "英语角");
		chat.findViewById(R.id.tv_notice).performClick();
		// This group's notice is empty. For a member the dialog shows "" and hides the edit link.
		waitFor(() -> "".equals(noticeShown()));
		assertEquals(View.GONE, dialog().findViewById(R.id.tv_modify_notice).getVisibility());
	}

	@Test
	public void sendSuccessMarksOnlyTheRowWithThatTimeAndPhoto() {
		Activity a = Robolectric.buildActivity(Activity.class).get();
		GroupLogSqlite group = new GroupLogSqlite(a);
		ChatLogSqlite chat = new ChatLogSqlite(a);
		for (String[] r : new String[][] { { "1000", "/p/a.jpg" }, { "7", "/p/b.jpg" } }) {
			ContentValues cv = new ContentValues();
			// The seconds digit of each time is r[0].length(): row 1000 gets "...08:00:04" and row
			// 7 gets "...08:00:01".
			cv.put("_id", Integer.valueOf(r[0]));
			cv.put("type", "out");
			cv.put("time", "2015-09-01 08:00:0" + r[0].length());
			cv.put("photoPath", r[1]);
			// The group row is a copy made before the group columns are added, and the chat row
			// then gets receiveName so query("T2") finds it.
			ContentValues g = new ContentValues(cv);
			g.put("groupID", "G11");
			g.put("userID", "T1");
			g.put("name", "张丽");
			group.insert(g);
			cv.put("receiveName", "T2");
			chat.insert(cv);
		}
		// The time matches row 7 but the photo matches no row, so nothing is marked. The next call
		// matches both time and photo of row 7, and only row 7 is marked in either table.
		group.modifySendSuccessResult("2015-09-01 08:00:01", "/p/none.jpg");
		chat.modifySendSuccessResult("2015-09-01 08:00:01", "/p/none.jpg");
		group.modifySendSuccessResult("2015-09-01 08:00:01", "/p/b.jpg");
		chat.modifySendSuccessResult("2015-09-01 08:00:01", "/p/b.jpg");
		assertEquals(Arrays.asList(7), group.query("G11").stream().filter(m -> m.isSendSuccess()).map(m -> m.getId()).collect(Collectors.toList()));
		assertEquals(Arrays.asList(7), chat.query("T2").stream().filter(m -> m.isSendSuccess()).map(m -> m.getId()).collect(Collectors.toList()));
	}
}
