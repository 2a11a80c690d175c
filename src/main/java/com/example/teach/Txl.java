/*
 * Drives a three-tab screen that lists locally stored messages, shows a panel of article
 * categories, or shows an address-book panel, switching between them by toggling visibility. The
 * message list is read from PushPictureViewSqlite into mList, ordered by setShow and rendered by
 * ParentsSchoolAdapter. Each row's kind (group notice, group chat, private chat, article or
 * picture) is decided by which of its fields are set, and the item click listener dispatches on
 * the same fields. Network work runs on plain threads (JoinGroup, requestList, downloadImage) that
 * post results to Handlers, which write to the database and call setShow on the main thread. A
 * broadcast receiver registered in onCreate and unregistered in onDestroy redraws the list when
 * new messages arrive.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.ParentsSchoolAnalysis;
import com.example.teach.connectservice.HttpDownload;
import com.example.teach.model.ParentsSchoolInfo;
import com.example.teach.service.Fw;
import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.tool.SortClass;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.TCPStringSendAndReceive;
import com.example.teach.tool.ToastShow;
import com.example.teach.tool.Tool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The activity is the one click listener for every tab button and panel entry wired in initView,
 * and onClick dispatches on the view ID.
 */
public class Txl extends Activity implements View.OnClickListener {
	private TextView tv_js_addresslist, tv_jz_addresslist, tv_photograph, tv_video,
	// 幼儿教育
	tv_preschool_education,
	// 健康成长
	tv_healthy_growth,
	// 智力开发
	tv_intellectual_development,
	// 群组显示
	tv_group,
	//班级相册
	tv_class_album;
	private Button btn_parents_school,// 家长学院
			btn_communication,// 信息交流
			btn_address_list;// 通讯录
	private LinearLayout btn1, btn3;
	private ListView mMsgsListView;
	private LinearLayout ll_circle, ll_preschool_education,
			ll_healthy_growth, ll_intellectual_development, ll_addresslist;
	private ToastShow toastShow;
	private Toast toast;
	private Context ctx;
	/**
	 * Created during field initialization with the activity as its context, so it exists before
	 * onCreate runs; every list refresh rereads all rows from it.
	 */
	private PushPictureViewSqlite viewSqlite = new PushPictureViewSqlite(this);
	/**
	 * Tab tag passed to ValueAddedServiceActivity when an article row is opened; each tab method
	 * overwrites it, and it starts at the message tab's value.
	 */
	private String choice = "交流";
	private ImageLoader mLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;
	private ParentsSchoolAdapter schoolAdapter = null;
	/**
	 * setShow replaces this list wholesale. The adapter reads the field on every call, so
	 * notifyDataSetChanged picks up the new list without rebinding.
	 */
	private List<ParentsSchoolInfo> mList = null;
	private MessageReceiver receiver;
	/**
	 * Group ID of the invitation row the user last tapped, kept so that a successful join can
	 * delete that row.
	 */
	private String groupNoticeKey = null;
	/**
	 * Receives the join result from JoinGroup on the main thread. A null object shows a retry
	 * toast. A result of 0 means the join succeeded, so the invitation row is removed and the list
	 * is redrawn in place. Codes 1000 and 1001 each get their own message, and any other code
	 * shows nothing.
	 */
	@SuppressLint("HandlerLeak")
	final Handler mJoinGroupHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(ctx, "失败，请重试", Toast.LENGTH_SHORT).show();
			} else {
				int r = (Integer) msg.obj;
				if (r == 0) {
					viewSqlite.deleteGroup(groupNoticeKey);
					setShow(true);
					Toast.makeText(ctx, "加入成功", Toast.LENGTH_SHORT).show();
				} else if (r == 1000) {
					Toast.makeText(ctx, "请求错误，请重试", Toast.LENGTH_SHORT).show();
				} else if (r == 1001) {
					Toast.makeText(ctx, "数据错误，请重新进入", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

	};

	/**
	 * Sends the join request for one group invitation off the main thread. The request map goes to
	 * TCPNewSendAndReceive, and the reply code parsed by Tool.analysisData is posted to
	 * mJoinGroupHandler. A null reply, including one left by a thrown send, is reported as 1000.
	 */
	class JoinGroup implements Runnable {

		private String groupName;
		private String groupID;
		private String invitationID;

		public JoinGroup(String groupName, String groupID, String invitationID) {
			this.groupName = groupName;
			this.groupID = groupID;
			this.invitationID = invitationID;
		}

		@Override
		public void run() {
			Message msg = mJoinGroupHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			try {
				map.put("mk", "53");
				map.put("yqjsid", invitationID);
				map.put("jsid", MainActivity.userID);
				map.put("jsxm", MainActivity.teacherName);
				map.put("gname", groupName);
				map.put("gid", groupID);
				map.put("type", "0");
				map.put("bs", Ee.getDate());
			} catch (Exception e) {
				msg.obj = 1001;
				msg.sendToTarget();
			}
			String data = null;
			try {
				data = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (data != null) {
				msg.obj = Tool.analysisData(data);
			} else {
				msg.obj = 1000;
			}
			msg.sendToTarget();
		}
	}

	/**
	 * Takes the article list fetched by requestList. A null object means the fetch failed,
	 * returned nothing, or parsed to an empty list.
	 */
	Handler requestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(ctx, "数据为空", Toast.LENGTH_SHORT).show();
			} else {
				@SuppressWarnings("unchecked")
				List<ParentsSchoolInfo> list = (List<ParentsSchoolInfo>) msg.obj;
				if (list == null || list.size() == 0) {
					Toast.makeText(ctx, "无数据", Toast.LENGTH_SHORT).show();
				} else {
					// Each fetched article is stored once as a service row; communicationShow
					// switches to the message tab and reloads rows from the local database.
					HashSet<String> stored = new HashSet<String>();
					// Seeds the set with every message ID already stored. HashSet.add returns
					// false for an ID already present, so both stored articles and repeats within
					// the fetched list are skipped. For stored {a, b} and fetched [b, c, c], only
					// one row for c is inserted.
					for (ParentsSchoolInfo info : viewSqlite.query()) {
						stored.add(info.getMsgid());
					}
					for (ParentsSchoolInfo info : list) {
						if (stored.add(info.getMsgid())) {
							ContentValues cv = new ContentValues();
							cv.put("msgid", info.getMsgid());
							cv.put("title", info.getTitle());
							cv.put("Dicrption", info.getDicrption());
							cv.put("url", info.getContentUrl());
							cv.put("time", Ee.getDate());
							cv.put("isLook", "no");
							viewSqlite.insert(cv);
						}
					}
					// communicationShow switches the visible tab and also calls setShow(false), so
					// the new rows appear even when the fetch was started from the category panel.
					communicationShow();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_communication);
		Ee.getInstance().addActivity(this);
		ctx = this;
		toastShow = new ToastShow(toast);
		initImage();
		initView();
		schoolAdapter = new ParentsSchoolAdapter();
		// The receiver listens for the action string below and stays registered until onDestroy.
		receiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.example.teach.Txl");
		registerReceiver(receiver, filter);
		String choiceKey = getIntent().getStringExtra("choice");
		if (choiceKey != null) {
			if (choiceKey.equals("交流")) {
				setShow(false);
			} else if (choiceKey.equals("通讯录")) {
				addressListShow();
			} else if (choiceKey.equals("家长学院")) {
				parentsSchoolShow();
			}
		} else {
			setShow(false);
		}
	}

	// 设置显示
	private void setShow(boolean isShow) {
		// Rereads all rows and orders them as the reverse of SortClass's order. Pass true only
		// when the adapter is already attached, and the list then just redraws. Pass false to
		// attach the adapter and the click listener, as on first display and on each switch to the
		// message tab.
		mList = viewSqlite.query();
		SortClass sort = new SortClass();
		Collections.sort(mList, sort);
		Collections.reverse(mList);
		if (isShow) {
			schoolAdapter.notifyDataSetChanged();
		} else {
			mMsgsListView.setAdapter(schoolAdapter);
			mMsgsListView
					.setOnItemClickListener(new parentsSchoolItemClick());
		}
	}

	// 群邀请通知
	private void groupInvitationNotice(final String groupName, String inviterName,
			final String groupID, final String invitationID) {
		// The dialog cannot be dismissed with back or an outside touch, so the user must pick a
		// button. Only the confirm button starts a JoinGroup thread; cancel leaves the invitation
		// row in place.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setCancelable(false);
		alertDialog.setTitle("是否加入" + inviterName + "创建的" + groupName + "群");
		alertDialog.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						Thread thread = new Thread(new JoinGroup(groupName,
								groupID, invitationID));
						thread.start();
					}
				});
		alertDialog.setNeutralButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {

					}
				});
		alertDialog.show();
	}

	// 删除群通知
	private void deteleGroupNotice(String name, String groupName) {
		// Informational only: the caller deletes the dissolution row right after showing this
		// dialog, whatever the user presses.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setCancelable(false);
		alertDialog.setTitle(name + "把" + groupName + "群解散了。");
		alertDialog.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
					}
				});
		alertDialog.show();
	}

	/**
	 * Opens the screen for the tapped row, testing fields in the same order as the adapter. The
	 * group ID is checked first, then non-empty chat content (private chat), then a non-empty
	 * message ID (article); anything else is a picture. Any exception, such as a stale position,
	 * becomes a retry toast.
	 */
	class parentsSchoolItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				Intent intent = new Intent();
				ParentsSchoolInfo info = mList.get(position);
				if (info.getGroupID() != null) {
					// Group rows are told apart by the prefix of the group ID: "群通知" marks an
					// invitation, "删除群" marks a dissolution, and anything else is a real group
					// chat.
					if (info.getGroupID().startsWith("群通知")) {
						// Invitation rows reuse the general fields. The student name holds the
						// group name, file holds the inviter's name, content URL holds the group
						// ID and message ID holds the invitation ID, matching the parameter order
						// of groupInvitationNotice.
						groupNoticeKey = info.getGroupID();
						groupInvitationNotice(info.getStudentName(),
								info.getFile(), info.getContentUrl(),
								info.getMsgid());
					} else if (info.getGroupID().startsWith("删除群")) {
						// Dissolution rows keep the dissolver's name in the message ID and the
						// group name in the student name. The row is removed and the list redrawn
						// while the dialog is still open.
						deteleGroupNotice(info.getMsgid(),
								info.getStudentName());
						viewSqlite.deleteGroup(info.getGroupID());
						setShow(true);
					} else {
						intent.setClass(ctx, GroupChatActivity.class);
						intent.putExtra("groupID", info.getGroupID());
						intent.putExtra("groupName", info.getStudentName());
						intent.putExtra("choice", "Txl");
						startActivity(intent);
					}
				} else if (info.getChatContent() != null
						&& !info.getChatContent().isEmpty()) {
					// For private chats, the content URL field carries the other party's user ID.
					intent.putExtra("userID", info.getContentUrl());
					intent.putExtra("maillist", "CommunicationActivity");
					intent.setClass(ctx, ChatActivity.class);
					startActivity(intent);
				} else if (info.getMsgid() != null
						&& info.getMsgid().length() != 0) {
					intent.setClass(ctx, ValueAddedServiceActivity.class);
					intent.putExtra("choice", choice);
					intent.putExtra("msgid", info.getMsgid());
					startActivity(intent);
				} else {
					// Rows with none of the other fields set are picture rows, and their stored
					// local file path is passed on.
					intent.setClass(ctx, ImageMagnificationActivity.class);
					intent.putExtra("file", info.getFile());
					intent.putExtra("choice", "CommunicationActivity");
					startActivity(intent);
				}

			} catch (Exception e) {
				Toast.makeText(ctx, "出现错误，请重试", Toast.LENGTH_SHORT).show();
			}
		}

	}

	// 适配器
	class ParentsSchoolAdapter extends BaseAdapter {

		/**
		 * Formats today's date in the same yyyy-MM-dd layout as the first ten characters of a
		 * stored time, so the two can be compared as strings.
		 */
		@SuppressLint("SimpleDateFormat")
		private DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, so nothing set on an earlier row carries
			// into this one.
			View view = null;
			if (view == null) {
				view = LayoutInflater.from(ctx).inflate(
						R.layout.item_parents_school, null);
			}

			ParentsSchoolInfo info = mList.get(position);
			TextView student_name = (TextView) view
					.findViewById(R.id.tv_student_name);
			TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.tv_icon_browse);
			TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
			ImageView iv_message = (ImageView) view
					.findViewById(R.id.iv_message);
			// If the first ten characters equal today's date, shows the characters from index 10
			// up to three before the end; otherwise shows characters 5 to 9. For a 19-character
			// stored time, today's rows show characters 10 to 15 and older rows show the five
			// characters after the year. A shorter string throws inside the try and leaves the
			// time blank.
			if (info.getTime() != null && info.getTime().length() != 0) {
				try {
					String date = df.format(new Date());
					if (date.equals(info.getTime().subSequence(0, 10))) {
						tv_time.setText(info.getTime().subSequence(10,
								info.getTime().length() - 3));
					} else {
						tv_time.setText(info.getTime().subSequence(5, 10));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (info.isLook()) {
				iv_message.setBackgroundResource(R.drawable.message_dark);
			} else {
				iv_message.setBackgroundResource(R.drawable.message_bright);
			}

			// 群消息显示
			if (info.getGroupID() != null) {
				// Both notice kinds show a bold fixed title. A dissolution notice builds its text
				// from the message ID (the dissolver) and the student name (the group).
				if (info.getGroupID().startsWith("群通知")) {
					student_name.getPaint().setFakeBoldText(true);
					student_name.setTextSize(16);
					student_name.setText("群通知");
					tv_content.setText(info.getChatContent());
				} else if (info.getGroupID().startsWith("删除群")) {
					student_name.getPaint().setFakeBoldText(true);
					student_name.setTextSize(16);
					student_name.setText("群通知");
					tv_content.setText(info.getMsgid() + "把" + info.getStudentName()
							+ "群解散了。");
				} else {
					student_name.getPaint().setFakeBoldText(true);
					student_name.setTextSize(16);
					student_name.setText(info.getStudentName() + "(群)");
					// Without a file, the chat text is shown. With a file, the chat content names
					// the media kind: pictures and videos load a thumbnail from the local path,
					// voice shows a placeholder, and any other kind leaves the content blank.
					if (info.getFile() == null || info.getFile().equals("")) {
						tv_content.setText(info.getChatContent());
					} else {
						if (info.getChatContent().equals("图片")) {
							mLoader.displayImage("file://" + info.getFile(),
									imageView, mOptions);
						} else if (info.getChatContent().equals("视频")) {
							mLoader.displayImage("file://" + info.getFile(),
									imageView, mOptions);
						} else if (info.getChatContent().equals("语音")) {
							tv_content.setText("[语音]");
						}
					}
				}
			} else if (info.getChatContent() != null
					&& !info.getChatContent().isEmpty()) {
				// Private chat rows render like group chat rows but show the plain sender name
				// without the group suffix.
				student_name.getPaint().setFakeBoldText(true);
				student_name.setTextSize(16);
				student_name.setText(info.getStudentName());
				if (info.getFile() == null || info.getFile().equals("")) {
					tv_content.setText(info.getChatContent());
				} else {
					if (info.getChatContent().equals("图片")) {
						mLoader.displayImage("file://" + info.getFile(),
								imageView, mOptions);
					} else if (info.getChatContent().equals("视频")) {
						mLoader.displayImage("file://" + info.getFile(),
								imageView, mOptions);
					} else if (info.getChatContent().equals("语音")) {
						tv_content.setText("[语音]");
					}
				}
			} else if (info.getMsgid() != null
					&& info.getMsgid().length() != 0) {
				// Article rows are the ones stored by requestHandler, showing their title and
				// description.
				student_name.setText(info.getTitle());
				tv_content.setText(info.getDicrption());
			} else if (info.getContentUrl() != null) {
				// Picture rows load the image from the saved local file path.
				student_name.setText("考勤姓名：" + info.getStudentName());
				tv_content.setText("图片：");
				mLoader.displayImage("file://" + info.getFile(), imageView,
						mOptions);
			} else {
				System.out.println("其他类型");
			}

			return view;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 教师通讯录
		case R.id.tv_js_addresslist:
			Intent intent = new Intent(ctx, TeacherMaillistActivity.class);
			startActivity(intent);
			break;
		// 信息交流
		case R.id.btn_communication:
			communicationShow();
			break;
		// 家长学院
		case R.id.btn_parents_school:
			parentsSchoolShow();
			break;
		// 通讯录
		case R.id.btn_address_list:
			addressListShow();
			break;
		// 幼儿教育
		case R.id.tv_preschool_education:
			Toast.makeText(ctx, "幼儿教育", Toast.LENGTH_SHORT).show();
			Thread threadPeschool = new Thread(new requestList("幼儿教育"));
			threadPeschool.start();
			break;
		// 健康成长
		case R.id.tv_healthy_growth:
			Toast.makeText(ctx, "健康成长", Toast.LENGTH_SHORT).show();
			Thread threadHealthy = new Thread(new requestList("健康成长"));
			threadHealthy.start();
			break;
		// 智力开发
		case R.id.tv_intellectual_development:
			Toast.makeText(ctx, "智力开发", Toast.LENGTH_SHORT).show();
			Thread threadIntellectual = new Thread(new requestList("智力开发"));
			threadIntellectual.start();
			break;
		// 学生通讯录
		case R.id.tv_jz_addresslist:
			Intent intentStudent = new Intent(ctx, StudentMaillistActivity.class);
			startActivity(intentStudent);
			break;
		// 拍摄照片
		case R.id.tv_photograph:
			Intent intentPhotograph = new Intent(ctx, PhotoActivity.class);
			startActivity(intentPhotograph);
			break;
		// 拍摄视频
		case R.id.tv_video:
			Intent intentVideo = new Intent(ctx, VideoActivity.class);
			startActivity(intentVideo);
			break;
		// 群组
		case R.id.tv_group:
			Intent intentGroup = new Intent(ctx, GroupListActivity.class);
			startActivity(intentGroup);
			break;
		//班级相册
		case R.id.tv_class_album:
			Intent classAlbumIntent = new Intent(ctx, ClassAlbumActivity.class);
			startActivity(classAlbumIntent);
			break;
		case R.id.btn1:
			Intent intent1 = new Intent(ctx, Xxzx.class);
			startActivity(intent1);
			break;
		case R.id.btn3:
			Intent intent3 = new Intent(ctx, Fwzx.class);
			startActivity(intent3);
			break;
		}
	}

	class requestList implements Runnable {

		private String key;

		public requestList(String key) {
			this.key = key;
		}

		@Override
		public void run() {
			// Builds the XML request by string concatenation from the user ID and category, sends
			// it over TCP and parses the reply. Only a non-empty parsed list is attached; a null
			// reply, an empty list or any exception leaves the object null, which requestHandler
			// reports as no data.
			Message msg = requestHandler.obtainMessage();
			String message = "<xsxx> <xs> <mk>26</mk> <xsid>"
					+ MainActivity.userID + "</xsid> <msgtype>" + key
					+ "</msgtype> </xs> </xsxx>";
			String data = null;
			try {
				data = TCPStringSendAndReceive.SendAndReceive(message);
				if (data != null) {
					List<ParentsSchoolInfo> list = analysisData(data);
					if (list != null && list.size() != 0) {
						msg.obj = list;
					}
				} else {
					msg.obj = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg.obj = null;
			}
			msg.sendToTarget();
		}

	}

	// 通讯录显示
	private void addressListShow() {
		// Each tab method highlights its own button, resets the other two, records the tab in
		// choice and shows only its own panel.
		btn_address_list.setBackgroundResource(R.color.young_label);
		btn_communication.setBackgroundResource(R.color.system_setting);
		btn_parents_school.setBackgroundResource(R.color.system_setting);

		choice = "通讯录";
		ll_addresslist.setVisibility(View.VISIBLE);
		mMsgsListView.setVisibility(View.GONE);
		ll_circle.setVisibility(View.GONE);
		ll_preschool_education.setVisibility(View.GONE);
		ll_healthy_growth.setVisibility(View.GONE);
		ll_intellectual_development.setVisibility(View.GONE);
	}

	// 家长学院显示
	private void parentsSchoolShow() {
		btn_parents_school.setBackgroundResource(R.color.young_label);
		btn_address_list.setBackgroundResource(R.color.system_setting);
		btn_communication.setBackgroundResource(R.color.system_setting);

		choice = "家长学院";
		mMsgsListView.setVisibility(View.GONE);
		ll_addresslist.setVisibility(View.GONE);
		ll_circle.setVisibility(View.VISIBLE);
		ll_preschool_education.setVisibility(View.VISIBLE);
		ll_healthy_growth.setVisibility(View.VISIBLE);
		ll_intellectual_development.setVisibility(View.VISIBLE);

	}

	// 消息交流显示
	private void communicationShow() {
		// Unlike the other two tabs, this one also rebinds the message list, which is why
		// requestHandler uses it as the refresh path after articles are fetched.
		btn_communication.setBackgroundResource(R.color.young_label);
		btn_address_list.setBackgroundResource(R.color.system_setting);
		btn_parents_school.setBackgroundResource(R.color.system_setting);

		choice = "交流";
		mMsgsListView.setVisibility(View.VISIBLE);
		ll_addresslist.setVisibility(View.GONE);
		ll_circle.setVisibility(View.GONE);
		ll_preschool_education.setVisibility(View.GONE);
		ll_healthy_growth.setVisibility(View.GONE);
		ll_intellectual_development.setVisibility(View.GONE);

		setShow(false);
	}

	// 控件初始化
	private void initView() {
		// Every view registered below must exist in activity_communication; otherwise findViewById
		// returns null and the setOnClickListener call throws.
		mMsgsListView = (ListView) findViewById(R.id.id_listview);
		btn_parents_school = (Button) findViewById(R.id.btn_parents_school);
		btn_communication = (Button) findViewById(R.id.btn_communication);
		btn_address_list = (Button) findViewById(R.id.btn_address_list);
		tv_preschool_education = (TextView) findViewById(R.id.tv_preschool_education);
		tv_healthy_growth = (TextView) findViewById(R.id.tv_healthy_growth);
		tv_intellectual_development = (TextView) findViewById(R.id.tv_intellectual_development);
		ll_circle = (LinearLayout) findViewById(R.id.ll_circle);
		ll_preschool_education = (LinearLayout) findViewById(R.id.ll_preschool_education);
		ll_healthy_growth = (LinearLayout) findViewById(R.id.ll_healthy_growth);
		ll_intellectual_development = (LinearLayout) findViewById(R.id.ll_intellectual_development);

		ll_addresslist = (LinearLayout) findViewById(R.id.ll_addresslist);
		tv_js_addresslist = (TextView) findViewById(R.id.tv_js_addresslist);
		tv_jz_addresslist = (TextView) findViewById(R.id.tv_jz_addresslist);
		tv_photograph = (TextView) findViewById(R.id.tv_photograph);
		tv_video = (TextView) findViewById(R.id.tv_video);
		btn1 = (LinearLayout) findViewById(R.id.btn1);
		btn3 = (LinearLayout) findViewById(R.id.btn3);
		tv_group = (TextView) findViewById(R.id.tv_group);
		tv_class_album = (TextView) findViewById(R.id.tv_class_album);

		btn1.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn_parents_school.setOnClickListener(this);
		btn_communication.setOnClickListener(this);
		btn_address_list.setOnClickListener(this);
		tv_preschool_education.setOnClickListener(this);
		tv_healthy_growth.setOnClickListener(this);
		tv_intellectual_development.setOnClickListener(this);
		tv_js_addresslist.setOnClickListener(this);
		tv_jz_addresslist.setOnClickListener(this);
		tv_photograph.setOnClickListener(this);
		tv_video.setOnClickListener(this);
		tv_group.setOnClickListener(this);
		tv_class_album.setOnClickListener(this);
	}

	/**
	 * Stores the picture rows produced by downloadImage. One ContentValues is reused and cleared
	 * after each insert, so one row's fields never leak into the next. The list is then redrawn in
	 * place, which relies on the adapter already being attached.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			List<ParentsSchoolInfo> list = (List<ParentsSchoolInfo>) msg.obj;
			ContentValues cv = new ContentValues();
			for (int i = 0; i < list.size(); i++) {
				cv.put("xsxm", list.get(i).getStudentName());
				cv.put("file", list.get(i).getFile());
				cv.put("url", list.get(i).getContentUrl());
				// 保存数据
				viewSqlite.insert(cv);
				cv.clear();
			}
			setShow(true);
		}
	};

	class downloadImage implements Runnable {

		@Override
		public void run() {
			// Runs off the main thread over the current mList. Each item's content URL is
			// downloaded to a file named by its index, so item i is saved as image{i}.jpg. The
			// file's string form is written back into the item, and a null File becomes the text
			// "null". The whole list is then posted to handler.
			for (int i = 0; i < mList.size(); i++) {
				HttpDownload httpDownload = new HttpDownload();
				File file = httpDownload.downloadIcon("image", "image" + i
						+ ".jpg", mList.get(i).getContentUrl());
				mList.get(i).setFile(file + "");
			}
			Message msg = handler.obtainMessage();
			msg.obj = mList;
			msg.sendToTarget();
		}

	}

	// 数据解析
	private List<ParentsSchoolInfo> analysisData(String XmlStr) {
		// Parses the reply with a SAX content handler. A parse error is only printed, and the
		// handler's list is still returned rather than null.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		ParentsSchoolAnalysis analysis = new ParentsSchoolAnalysis();
		XMLReader reader;
		try {
			reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(analysis);
			reader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
		}
		return analysis.getListData();
	}

	// 初始化加载图片
	private void initImage() {
		// 初始化加载图片
		mLoader.init(ImageLoaderConfiguration.createDefault(this));
		// 显示图片的配置
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * A first, non-repeated back press starts the home screen in a new task instead of finishing,
	 * so this activity stays alive with its receiver registered; the event is consumed. Other keys
	 * return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键回到桌面
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		}
		return false;
	}

	/**
	 * 双击退出函数
	 */
	private Boolean isExit = false;

	/**
	 * The first call arms exit and shows a hint, and a timer clears the flag after 2000 ms. A
	 * second call within those two seconds stops the Fw service and calls Ee.getInstance().exit().
	 */
	private void exitBy2Click() {
		if (isExit == false) {
			isExit = true; // 准备退出
			toastShow.toastShow("再按一次退出程序", ctx);
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 2秒后取消退出状态

		} else {
			stopService(new Intent(ctx, Fw.class));
			Ee.getInstance().exit();
		}

	}

	/**
	 * Redraws the list in place for three kinds of extras: a non-null "Push", a
	 * "CommunicationActivity" equal to "NewMessage" or "GroupNewMessage", or a "groupNotice" equal
	 * to "groupNotice". One broadcast can match several tests and redraw more than once.
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String dataXml = intent
					.getStringExtra("CommunicationActivity");
			String notice = intent.getStringExtra("groupNotice");
			System.out.println("BroadcastReceiver---->" + dataXml);
			String push = intent.getStringExtra("Push");
			if (push != null) {
				setShow(true);
			}
			if (dataXml != null) {
				if (dataXml.equals("NewMessage")) {
					setShow(true);
				} else if (dataXml.equals("GroupNewMessage")) {
					setShow(true);
				}
			}
			if (notice != null && notice.equals("groupNotice")) {
				setShow(true);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate; without it the receiver would stay
		// registered after the activity is destroyed.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

}
