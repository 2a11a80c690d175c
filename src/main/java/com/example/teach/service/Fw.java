/*
 * Runs as an unbound service holding one UDP socket on AppManager.pushPort, shared by two threads.
 * A heartbeat thread sends the teacher's id every 30 seconds, and a receiver decodes each datagram
 * and dispatches it by mk. Message handlers store the message in ChatLogSqlite or GroupLogSqlite.
 * Every handler that finds data writes a PushPictureViewSqlite row, broadcasts to Txl and posts a
 * notification. Media are downloaded from AppManager.FileAdress into ReceiveFile before the row is
 * written, with a thumbnail for videos. The static flags stop the loops at their next check, and
 * onDestroy closes the socket.
 */
package com.example.teach.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.IBinder;

import com.example.teach.AppManager;
import com.example.teach.MainActivity;
import com.example.teach.R;
import com.example.teach.Txl;
import com.example.teach.analysis.DeteleGroupPushAnalytical;
import com.example.teach.analysis.GroupInvitationPushAnalytical;
import com.example.teach.analysis.GroupMessagePushAnalytical;
import com.example.teach.analysis.IsPushAnalytical;
import com.example.teach.analysis.ReceiveInfoPushAnalytical;
import com.example.teach.analysis.ReceivePhotoAnalytical;
import com.example.teach.model.ChatMessage;
import com.example.teach.model.GroupListInfo;
import com.example.teach.model.GroupLogInfo;
import com.example.teach.model.ReceivePhototInfo;
import com.example.teach.sqlite.ChatLogSqlite;
import com.example.teach.sqlite.GroupLogSqlite;
import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.tool.Tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 推送服务：接收服务器推送的消息（聊天、群聊、群通知），存库、广播并通知。
 * It binds a UDP socket on AppManager.pushPort. A heartbeat thread sends the signed-in teacher's
 * id to MainActivity.udpIP:udpPort, so the server knows where to push; a push thread takes what
 * the server sends back. Datagrams are framed as in Xxzx.bannerUpdate (a serialized String, its
 * bytes as ISO-8859-1 chars, URL-encoded). Each push is XML whose kind is in mk.
 */
public class Fw extends Service {

	/** 单聊发送中 */
	public static boolean isChat = false;
	/** 群聊发送中 */
	public static boolean isGroupChat = false;
	/** 心跳线程运行标志 */
	public static boolean Heartbeat = false;
	/** 接收推送线程运行标志 */
	public static boolean push = false;

	/** 心跳间隔（毫秒） */
	private static final int HEARTBEAT_TIME = 30 * 1000;

	/**
	 * Heartbeats leave from this same socket, so their source port is pushPort, the port the push
	 * thread reads.
	 */
	private DatagramSocket socket;
	private String userID;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Logout leaves both flags false, so a new start sets them again.
		Heartbeat = true;
		push = true;
		// Read once: the stored "TeachID" if any, else MainActivity.userID. A later change is seen
		// only when the service is created again.
		userID = getSharedPreferences("teachSharedPreferences", MODE_PRIVATE).getString("TeachID", MainActivity.userID);
		try {
			// If binding fails no thread starts and socket stays null, which onDestroy checks.
			socket = new DatagramSocket(AppManager.pushPort);
		} catch (SocketException e) {
			e.printStackTrace();
			return;
		}
		// Both threads use the one socket.
		new Thread(new HeartbeatThread(socket)).start();
		new Thread(new PushThread(socket)).start();
	}

	@Override
	public void onDestroy() {
		// Closing the socket ends a receive that is waiting and frees the port.
		if (socket != null) {
			socket.close();
		}
		super.onDestroy();
	}

	// 心跳：告诉服务器本机的地址和教师ID
	class HeartbeatThread implements Runnable {
		private DatagramSocket ds;

		HeartbeatThread(DatagramSocket ds) {
			this.ds = ds;
		}

		@Override
		public void run() {
			// Flag and socket are checked once per cycle, so a stop can take up to one 30-second
			// interval to end this thread.
			while (Heartbeat && !ds.isClosed()) {
				try {
					// serialize's output is URL-encoded and so plain ASCII, which getBytes()
					// encodes the same way under any default charset.
					byte[] buf = serialize("<jsxx><js><jsid>" + userID + "</jsid><bs>" + AppManager.getDate() + "</bs></js></jsxx>").getBytes();
					// The server address is looked up on each beat; a failure is an IOException,
					// so only that beat is lost.
					ds.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(MainActivity.udpIP), MainActivity.udpPort));
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(HEARTBEAT_TIME);
				} catch (InterruptedException e) {
					// An interrupt ends the thread instead of going on.
					return;
				}
			}
		}
	}

	// 接收推送
	class PushThread implements Runnable {
		private DatagramSocket ds;

		PushThread(DatagramSocket ds) {
			this.ds = ds;
		}

		@Override
		public void run() {
			// One 20 KB buffer is reused for every datagram; UDP discards the bytes of a longer
			// datagram beyond that size.
			byte[] b = new byte[20 * 1024];
			while (push && !ds.isClosed()) {
				DatagramPacket dp = new DatagramPacket(b, b.length);
				String xml;
				try {
					ds.receive(dp);
					// Only the first getLength() bytes are read, so leftovers from an earlier,
					// longer datagram never leak in; UTF-8 suits the ASCII URL-encoded frame.
					xml = deserialize(new String(dp.getData(), 0, dp.getLength(), "utf-8"));
				} catch (Exception e) {
					// onDestroy closing the socket ends the wait here; that is no error.
					if (!ds.isClosed()) {
						e.printStackTrace();
					}
					// Receive, decode and class errors each skip just this datagram.
					continue;
				}
				// A push that comes after logout is not taken.
				if (push && xml != null) {
					System.out.println("Fw推送：：：：：：：：" + xml);
					try {
						// Catching here keeps one malformed push from ending the receive loop.
						dispatch(xml);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// 按mk分发推送
	private void dispatch(String xml) {
		IsPushAnalytical isPush = new IsPushAnalytical();
		// A first pass reads only mk; the chosen handler then parses the same XML again with its
		// own handler.
		parse(xml, isPush);
		switch (isPush.getMk()) {
		case 41:
			receiveInfo(xml);
			break;
		case 60:
			receivePhoto(xml);
			break;
		case 59:
			groupMessage(xml);
			break;
		case 54:
			groupInvitation(xml);
			break;
		case 52:
			deteleGroup(xml);
			break;
		// Any other mk is logged and dropped.
		default:
			System.out.println("未知推送：" + isPush.getMk());
		}
	}

	// 单聊文字
	private void receiveInfo(String xml) {
		ReceiveInfoPushAnalytical analysis = new ReceiveInfoPushAnalytical();
		parse(xml, analysis);
		// A push may carry several messages, and each becomes its own log row, list update,
		// broadcast pair and notification.
		for (ChatMessage c : analysis.getData()) {
			ContentValues cv = new ContentValues();
			cv.put("message", c.getMsg());
			saveChat(cv, c.getSendID(), c.getSendName(), c.getStudentID(), c.getReveiceName(), c.getDate(), c.getMsg(), null);
		}
	}

	// 单聊图片、视频、语音：按扩展名区分，文件从 FileAdress 下载
	private void receivePhoto(String xml) {
		ReceivePhotoAnalytical analysis = new ReceivePhotoAnalytical();
		parse(xml, analysis);
		ReceivePhototInfo info = analysis.getListData();
		if (info == null) {
			// No parsed data means nothing is saved or shown.
			return;
		}
		String path = download(info.getFileid(), info.getType());
		ContentValues cv = new ContentValues();
		String content;
		String file = path;
		// The extension picks the kind: "amr" is voice, "mp4" is video, and anything else, such as
		// "jpg", is an image stored as photoPath.
		if (info.getType().equals("amr")) {
			content = "语音";
			cv.put("voicePath", path);
		} else if (info.getType().equals("mp4")) {
			content = "视频";
			// file becomes the thumbnail path, which goes to the list row, while videoPath keeps
			// the video.
			file = thumbnail(path, info.getFileid());
			cv.put("videoPath", path);
			cv.put("photoPath", file);
		} else {
			content = "图片";
			cv.put("photoPath", path);
		}
		saveChat(cv, info.getFid(), info.getFxm(), info.getSid(), info.getSxm(), info.getSj(), content, file);
	}

	// 存单聊记录和消息列表，并通知聊天界面和消息列表
	private void saveChat(ContentValues cv, String fid, String fxm, String ownID, String ownName, String time, String content, String file) {
		// The conversation key is the sender's id, as for the rows ChatActivity writes; the reply
		// details are kept on every incoming row.
		cv.put("type", "in");
		cv.put("time", time);
		cv.put("receiveName", fid);
		cv.put("nameinfo", fid);
		cv.put("sendID", fid);
		cv.put("studentID", ownID);
		cv.put("sendName", ownName);
		new ChatLogSqlite(this).insert(cv);
		PushPictureViewSqlite listSqlite = new PushPictureViewSqlite(this);
		// There is one list row per sender id: an existing row goes through updateContent with the
		// new content, time and file, else a row is added with isLook "no".
		if (listSqlite.isHaveChat(fid)) {
			listSqlite.updateContent(fid, content, time, false, file);
		} else {
			ContentValues cvs = new ContentValues();
			cvs.put("url", fid);
			cvs.put("xsxm", fxm);
			cvs.put("chatContent", content);
			// A null file becomes "" so the column always gets a value for text messages.
			cvs.put("file", file == null ? "" : file);
			cvs.put("time", time);
			cvs.put("isLook", "no");
			listSqlite.insert(cvs);
		}
		Intent intent = new Intent("com.example.teach.ChatActivity");
		intent.putExtra("ChatActivity", "NewMessage");
		// The chat broadcast carries the sender id as "Fid"; the Txl broadcast carries no id.
		intent.putExtra("Fid", fid);
		sendBroadcast(intent);
		Intent txl = new Intent("com.example.teach.Txl");
		txl.putExtra("CommunicationActivity", "NewMessage");
		sendBroadcast(txl);
		// A sender named A sending an image gives "A：图片".
		notice(fxm + "：" + content);
	}

	// 群消息：type 0文字 1图片 2视频 3语音
	private void groupMessage(String xml) {
		GroupMessagePushAnalytical analysis = new GroupMessagePushAnalytical();
		parse(xml, analysis);
		GroupLogInfo info = analysis.getData();
		if (info == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		String content;
		String file = null;
		if (info.getIn() == 0) {
			// The list row and notification get "name：message", while the log row keeps only the
			// message; name A and message "hi" give "A：hi".
			content = info.getName() + "：" + info.getMessage();
			cv.put("message", info.getMessage());
		} else {
			// Every kind other than text downloads url.fileType first.
			String path = download(info.getUrl(), info.getFileType());
			file = path;
			if (info.getIn() == 1) {
				content = "图片";
				cv.put("photoPath", path);
			} else if (info.getIn() == 2) {
				content = "视频";
				// As in receivePhoto, file becomes the video's thumbnail path, or null if none
				// could be made.
				file = thumbnail(path, info.getUrl());
				cv.put("videoPath", path);
				cv.put("photoPath", file);
			} else {
				content = "语音";
				cv.put("voicePath", path);
			}
		}
		cv.put("type", "in");
		cv.put("time", info.getTime());
		cv.put("groupID", info.getGroupID());
		cv.put("userID", info.getUserID());
		cv.put("name", info.getName());
		new GroupLogSqlite(this).insert(cv);
		PushPictureViewSqlite viewSqlite = new PushPictureViewSqlite(this);
		// There is one list row per group, keyed by the plain groupID.
		if (viewSqlite.isHaveGroupChat(info.getGroupID())) {
			viewSqlite.updateGroupContent(info.getGroupID(), content, file, info.getTime(), false);
		} else {
			ContentValues cvs = new ContentValues();
			cvs.put("xsxm", info.getGroupName());
			cvs.put("groupID", info.getGroupID());
			cvs.put("chatContent", content);
			cvs.put("file", file == null ? "" : file);
			cvs.put("time", info.getTime());
			cvs.put("isLook", "no");
			viewSqlite.insert(cvs);
		}
		Intent intent = new Intent("com.example.teach.GroupChatActivity");
		intent.putExtra("GroupChatActivity", "GroupNewMessage");
		intent.putExtra("groupID", info.getGroupID());
		sendBroadcast(intent);
		Intent txl = new Intent("com.example.teach.Txl");
		txl.putExtra("CommunicationActivity", "GroupNewMessage");
		sendBroadcast(txl);
		// "(群)" after the group name marks a group in the notification text.
		notice(info.getGroupName() + "(群)：" + content);
	}

	// 群邀请：Txl 点击后发 mk 53 加入
	private void groupInvitation(String xml) {
		GroupInvitationPushAnalytical analysis = new GroupInvitationPushAnalytical();
		parse(xml, analysis);
		GroupListInfo info = analysis.getData();
		if (info == null) {
			return;
		}
		String text = info.getChatname() + "邀请你加入" + info.getGroupName() + "群";
		ContentValues cv = new ContentValues();
		// The "群通知" prefix keeps this row apart from the group's conversation row keyed by the
		// plain groupID. url keeps the bare id, file the inviter and msgid the chatcontent. Each
		// invitation adds a new row.
		cv.put("groupID", "群通知" + info.getGroupID());
		cv.put("xsxm", info.getGroupName());
		cv.put("file", info.getChatname());
		cv.put("url", info.getGroupID());
		cv.put("msgid", info.getChatcontent());
		cv.put("chatContent", text);
		// This is the time of receipt on this device, not a time from the push.
		cv.put("time", AppManager.getDate());
		cv.put("isLook", "no");
		new PushPictureViewSqlite(this).insert(cv);
		groupNotice(text);
	}

	// 群被解散：删去该群的会话和记录，留一条通知
	private void deteleGroup(String xml) {
		DeteleGroupPushAnalytical analysis = new DeteleGroupPushAnalytical();
		parse(xml, analysis);
		GroupListInfo info = analysis.getData();
		if (info == null) {
			return;
		}
		PushPictureViewSqlite viewSqlite = new PushPictureViewSqlite(this);
		// The group's list row and its log are removed before the notice row is added.
		viewSqlite.deleteGroup(info.getGroupID());
		new GroupLogSqlite(this).deleteGroup(info.getGroupID());
		ContentValues cv = new ContentValues();
		// Prefixed like invitations, so it stays apart from conversation rows keyed by the plain
		// groupID.
		cv.put("groupID", "删除群" + info.getGroupID());
		cv.put("msgid", info.getChatcontent());
		cv.put("xsxm", info.getGroupName());
		cv.put("time", AppManager.getDate());
		cv.put("isLook", "no");
		viewSqlite.insert(cv);
		groupNotice(info.getChatcontent() + "把" + info.getGroupName() + "群解散了。");
	}

	private void groupNotice(String text) {
		Intent txl = new Intent("com.example.teach.Txl");
		// Txl gets only a "groupNotice" extra, with no group id.
		txl.putExtra("groupNotice", "groupNotice");
		sendBroadcast(txl);
		notice(text);
	}

	// 通知栏提示，点击打开消息列表
	private void notice(String text) {
		Intent intent = new Intent(this, Txl.class);
		intent.putExtra("choice", "交流");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The notification id is 1 every time, so a new push replaces the previous notification
		// rather than adding another.
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(text)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
	}

	// 下载 FileAdress+name.type 到 YoungTeach/ReceiveFile，返回本地路径
	private String download(String name, String type) {
		// Called for its side effect of rebuilding FileAdress from the current MainActivity.tcpIP
		// before the URL is built. Name "abc" and type "jpg" fetch FileAdress + "abc.jpg" into
		// ReceiveFile as abc.jpg.
		AppManager.getInstance();
		return new Tool().downloadFileSave("ReceiveFile", name + "." + type, AppManager.FileAdress + name + "." + type);
	}

	// 视频缩略图，存为 name.png；生成不了时为 null
	private String thumbnail(String videoPath, String name) {
		if (videoPath == null) {
			return null;
		}
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, 1);
		if (bitmap == null) {
			return null;
		}
		// Saved under AppManager.path + "/ReceiveFile", and the returned path is built the same
		// way: name "abc" gives path + "/ReceiveFile/abc.png".
		Tool.saveBitmap(AppManager.path + "/ReceiveFile", name + ".png", bitmap);
		return AppManager.path + "/ReceiveFile/" + name + ".png";
	}

	private void parse(String xml, DefaultHandler handler) {
		try {
			// A fresh parser is made per call, and the caller's handler collects the data.
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// 不解析外部实体
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			reader.setContentHandler(handler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// Errors are only logged; the handler keeps whatever it gathered before the error.
			System.out.println("解析数据错误：" + e.getMessage());
		}
	}

	// 序列化字符串并URL编码（同 Xxzx.bannerUpdate）
	private static String serialize(String str) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.writeObject(str);
		objectOutputStream.close();
		// ISO-8859-1 maps each byte to one char and back, so deserialize's getBytes("ISO-8859-1")
		// restores the exact stream bytes. URL-encoding then turns the chars above 127 into ASCII
		// escapes.
		return java.net.URLEncoder.encode(byteArrayOutputStream.toString("ISO-8859-1"), "UTF-8");
	}

	// URL解码并反序列化，只接受字符串
	private static String deserialize(String str) throws Exception {
		str = java.net.URLDecoder.decode(str, "UTF-8");
		ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(str.getBytes("ISO-8859-1"))) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Any class descriptor in the stream other than String throws
				// InvalidClassException, which PushThread catches to skip the datagram.
				Class<?> c = super.resolveClass(desc);
				if (c != String.class) {
					throw new InvalidClassException(desc.getName(), "Unsupported class");
				}
				return c;
			}
		};
		// Only a String can come out of readObject here, so the cast holds.
		return (String) objectInputStream.readObject();
	}
}
