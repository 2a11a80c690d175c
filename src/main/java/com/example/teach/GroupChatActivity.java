/*
 * Runs an Android group chat screen. It loads a group's stored message log from SQLite into a
 * ListView, sends text through a one-line TCP exchange, and sends voice as a file upload followed
 * by a TCP request; each sent item is recorded locally once the server's reply arrives. Network
 * work runs on plain threads whose results come back on the main thread through Handlers, and
 * those Handlers update views, mList and the stores. Group id, name and origin come from Intent
 * extras or, when the return extra is true, from static temp fields that rememberData fills before
 * another screen opens. A broadcast receiver reloads the log when new messages are reported for
 * the open group.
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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.GroupMembersAnalysis;
import com.example.teach.analysis.NoticeDataAnalytical;
import com.example.teach.analysis.SendResultAnalytical;
import com.example.teach.model.ChatMessage;
import com.example.teach.model.GroupListInfo;
import com.example.teach.model.GroupLogInfo;
import com.example.teach.model.MailListInfo;
import com.example.teach.service.Fw;
import com.example.teach.sqlite.GroupLogSqlite;
import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.tool.AudioRecorderButton;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.TcpUploadFile;
import com.example.teach.tool.ToastShow;
import com.example.teach.tool.Tool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The activity is itself the click listener for most of its views; onClick picks the action from
 * the view id, and screens without a valid group route the settings and notice views to
 * buttonClick instead.
 */
@SuppressLint("HandlerLeak")
public class GroupChatActivity extends Activity implements OnClickListener
{

	/**
	 * Set to this activity in onCreate and used by the handlers, listeners and adapter for toasts,
	 * inflating rows and building Intents.
	 */
	private Context ctx;

	/**
	 * Role of the current user in the open group, written by mMembersHandler and read by notice to
	 * decide whether the edit link is shown. It is static, so it keeps its last value across
	 * instances, including when a fetched list has no entry for the current user.
	 */
	public static MailListInfo.jurisdictionenum jurisd = null;
	private ListView mMsgs;
	private EditText mInputMsg;
	private Button mSendMsg;
	/**
	 * Reads mList through the field on every call, so replacing mList in initData or in the
	 * receiver takes effect at the next notifyDataSetChanged.
	 */
	private ChatMessageAdapter mAdapter = new ChatMessageAdapter();
	/**
	 * Rows shown in the list, oldest first; sends append to it and reloads replace it with the
	 * result of logSqlite.query.
	 */
	private List<GroupLogInfo> mList = new ArrayList<GroupLogInfo>();
	/**
	 * Message log store: setData and setSendVoiceData insert into it, and logSqlite.query(groupID)
	 * rebuilds mList from it.
	 */
	private GroupLogSqlite logSqlite = new GroupLogSqlite(this);
	/**
	 * Origin of the screen, read by back navigation: null runs onBackPressed, Txl and
	 * GroupListActivity reopen those screens, and any other value opens Xxzx.
	 */
	private String choice = null;
	private Button yuyin_bt = null;
	private InputMethodManager imm = null;
	/**
	 * True while the keyboard or the function panel is taken as shown; the scroll, row-touch and
	 * root-touch handlers collapse both only when it is true, and then clear it.
	 */
	private boolean isOpen = false;
	private RelativeLayout layout;
	private LinearLayout traceroute_rootview;
	private LinearLayout ll_photo, ll_video;

	private TextView tvReturn, tv_notice;
	private TextView tv_top_return, tv_chat_people;
	/**
	 * 兴趣小组id 头 需要在进入方法时 进行赋值
	 */
	private static String groupID = null;
	/**
	 * Group name shown in the title and sent as gname; the receiver overwrites it when a broadcast
	 * carries a new name.
	 */
	private String groupName = null;
	/** 待发送的消息 */
	private String sendMsg = null;
	/**
	 * Set to notice or seting just before GetMembers starts; mMembersHandler reads it after the
	 * member list arrives to pick the follow-up action.
	 */
	private String click = null;
	/**
	 * Conversation summary store: setData and setSendVoiceData insert a row when isHaveGroupChat
	 * is false and call updateGroupContent otherwise.
	 */
	private PushPictureViewSqlite viewSqlite = new PushPictureViewSqlite(this);
	private GroupMessageReceiver receiver;

	/**
	 * Static hand-over fields: rememberData copies the group id, name and choice here before
	 * another screen opens. onCreate reads them and nulls them when the Intent carries
	 * return=true, so a later normal entry cannot pick them up.
	 */
	public static String tempGroupID = null;
	public static String tempGroupName = null;
	public static String tempChoice = null;
	/**
	 * Static copy of the last non-empty member list fetched by GetMembers; an empty or missing
	 * list leaves the previous value in place.
	 */
	public static List<MailListInfo> groupMembers = new ArrayList<MailListInfo>();
	/**
	 * Value of the return extra, false when absent; it chooses between the static temp fields and
	 * the Intent extras in onCreate.
	 */
	private boolean tempReturn = false;
	private ToastShow toastShow;
	private Toast toast;
	private ImageLoader mLoader = ImageLoader.getInstance();
	/**
	 * Built once in onCreate: the launcher icon is shown while loading, for an empty URI and on
	 * failure, with memory and disk caching and RGB_565 bitmaps.
	 */
	private DisplayImageOptions mOptions;

	private ImageView iv_group_seting;

	private RelativeLayout frameLayout;

	private AudioRecorderButton mAudioRecorderButton;
	/**
	 * One player shared by every voice row; non-null means a clip is playing. The row click
	 * handler, voiceStopRunnable and onDestroy each stop it, release it and set it to null.
	 */
	private MediaPlayer mPlayer = null;

	/**
	 * Path of the most recent finished recording. SendVoice and setSendVoiceData both read this
	 * field later, so they use whichever recording finished last.
	 */
	private String voicePath;

	/**
	 * 正在播放语音动画的VIEW
	 */
	private View oldAnimview;

	/**
	 * 判断语音播放的VIEW是不是自己发送的
	 */
	private boolean isSendAnimview = true;
	/** 正在播放语音的条目位置，-1表示没有 */
	private int itemClick = -1;
	/**
	 * Listener from the most recently built received-voice row; each such getView call replaces it
	 * through setHideRedDot.
	 */
	private HideRedDot hideRedDot;

	/** 解析服务返回的XML时不加载外部实体 */
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver()
	{
		// Gives every external entity an empty input, so a DOCTYPE reference in a server reply
		// resolves to nothing instead of being loaded from its system id.
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		{
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * 处理服务返回的数据
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		// Receives the result of SendMessage on the main thread: obj is the raw reply or null, and
		// the data bundle carries the text that was sent. The code from analysisData decides the
		// outcome: 0 and 1 record the message normally, 1000 records it flagged as failed, 3
		// records nothing, and any other code does nothing.
		public void handleMessage(android.os.Message msg)
		{
			if (msg.obj == null)
			{
				toastShow.toastShow("返回数据为空", ctx);

			} else if (msg.obj instanceof String)
			{
				String dataXml = (String) msg.obj;
				// Taken from the bundle instead of relying on the field, so the stored text is the
				// one this reply answers even if sendMessage ran again while the request was in
				// flight.
				sendMsg = msg.getData().getString("sendMsg");
				switch (analysisData(dataXml))
				{
				case 0:
					toastShow.toastShow("发送成功", ctx);
					// No error marker is passed, so the row shows as sent; both the summary row
					// and the log row are written.
					setData(null);
					break;

				case 1:
					toastShow.toastShow("发送成功（对方未在线）", ctx);
					setData(null);
					break;

				case 3:
					toastShow.toastShow("群已被解散，请退出群聊页面", ctx);
					break;
				case 1000:
					toastShow.toastShow("返回消息错误或解析错误", ctx);
					// Any non-empty argument flags the rows with sendError Error, which makes
					// getView show the resend control for this text.
					setData("Error");
					break;
				default:
					break;
				}

			}
			// Runs after every message, including a null reply, so the flag set at the start of
			// SendMessage.run is cleared once the outcome has been handled.
			Fw.isGroupChat = false;
		};
	};

	/**
	 * 查询公告
	 */
	Handler mNoticeHandler = new Handler()
	{
		// Handles GetNotice results. A null obj means no reply; otherwise obj is the parsed
		// notice, shown through notice with the author and the first ten characters of its time as
		// one label.
		public void handleMessage(android.os.Message msg)
		{
			if (msg.obj == null)
			{
				Toast.makeText(ctx, "公告查询失败，请重试", Toast.LENGTH_SHORT)
						.show();
			} else
			{
				GroupListInfo info = null;
				try
				{
					info = (GroupListInfo) msg.obj;
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				// A non-null obj cannot cast to null, so this branch is reached only when the cast
				// threw and info stayed null.
				if (info != null)
				{
					try
					{
						// A missing notice still opens the dialog with empty texts, and the edit
						// link follows the same role rule as for an existing notice.
						if (info.getChatcontent() == null)
						{
							notice("", "");
						} else
						{
							// A time string shorter than ten characters makes substring throw; the
							// catch below logs it and no dialog opens.
							notice(info.getChatcontent(), info.getChatname()
									+ "\n" + info.getTime().substring(0, 10)
									+ "：");
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				} else
				{
					Toast.makeText(ctx, "转换错误，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		};
	};

	Handler mSendHandler = new Handler()
	{
		// Receives SendVoice results in arg1: the code from Tool.analysisData, or 1000 when no
		// reply came back. Only 0 and 1 write anything; every other code just shows a toast.
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.arg1)
			{
			// Codes 0 and 1 record the voice message. Failures show a toast and leave no row,
			// unlike text messages, which are stored flagged.
			case 0:
			case 1:
				try
				{
					// Passing null writes no error marker, so voice rows created through this
					// handler are never flagged.
					setSendVoiceData(null);
				} catch (Exception e)
				{
					Toast.makeText(ctx, "记录数据错误", Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				Toast.makeText(ctx, "群已被解散，请退出群聊", Toast.LENGTH_SHORT).show();
				break;
			case 1000:
				Toast.makeText(ctx, "返回数据为空，请稍后重试", Toast.LENGTH_SHORT)
						.show();
				break;

			default:
				Toast.makeText(ctx, "发送失败，未知错误，请重试", Toast.LENGTH_SHORT)
						.show();
				break;

			}
		};
	};

	/**
	 * Main-thread handler that runs voiceStopRunnable once a clip's stored length has elapsed; the
	 * same runnable is removed whenever playback is stopped another way.
	 */
	final Handler voiceStopHandler = new Handler();
	Runnable voiceStopRunnable = new Runnable()
	{

		// Ends playback when the posted delay expires. It drops any other pending copy of itself,
		// clears itemClick, puts the playing row's icon back to the still frame chosen by
		// isSendAnimview, and releases the player. With mPlayer already null it does nothing.
		public void run()
		{
			if (mPlayer != null)
			{
				voiceStopHandler.removeCallbacks(voiceStopRunnable);
				itemClick = -1;
				if (isSendAnimview)
				{
					oldAnimview
							.setBackgroundResource(R.drawable.send_voice3);
				} else
				{
					oldAnimview
							.setBackgroundResource(R.drawable.receive_voice3);
				}
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
		}
	};

	/**
	 * Handles GetMembers results on the main thread. A non-empty list becomes groupMembers and
	 * sets jurisd from the current user's entry, and then the action recorded in click runs.
	 */
	Handler mMembersHandler = new Handler()
	{
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg)
		{
			if (msg.obj == null)
			{
				Toast.makeText(ctx, "返回数据为空，请重试", Toast.LENGTH_SHORT).show();
			} else
			{
				List<MailListInfo> list = (List<MailListInfo>) msg.obj;
				// An empty list ends here with no toast and no follow-up, so neither the notice
				// nor the settings screen opens.
				if (list == null || list.size() == 0)
				{

				} else
				{
					groupMembers = list;
					// Each entry matching MainActivity.userID sets jurisd: Main and Administrators
					// are copied as they are, and any other role becomes Common. With duplicate
					// entries the last one wins.
					for (int i = 0; i < list.size(); i++)
					{
						if (list.get(i).getUserid().equals(MainActivity.userID))
						{
							if (list.get(i).getJurisd() == MailListInfo.jurisdictionenum.Main)
							{
								jurisd = MailListInfo.jurisdictionenum.Main;

							} else if (list.get(i).getJurisd() == MailListInfo.jurisdictionenum.Administrators)
							{
								jurisd = MailListInfo.jurisdictionenum.Administrators;
							} else
							{
								jurisd = MailListInfo.jurisdictionenum.Common;
							}
						}
					}
					// notice chains a second request, GetNotice, whose result goes to
					// mNoticeHandler. seting saves the group fields and opens the settings screen
					// with the current choice.
					if (click.equals("notice"))
					{
						Thread thread = new Thread(new GetNotice());
						thread.start();
					} else if (click.equals("seting"))
					{
						rememberData();
						Intent intent = new Intent(ctx, GroupSetingActivity.class);
						intent.putExtra("choice", choice);
						startActivity(intent);
					}
				}
			}
		};
	};

	/**
	 * Records a sent text after the server replied. It updates or creates the group's summary row
	 * with name：text, appends an OUTCOMING item to mList, inserts the matching log row, then
	 * clears the input and scrolls to the end. The text comes from the sendMsg field, which
	 * mHandler sets from the reply's bundle just before calling this.
	 */
	@SuppressLint("SimpleDateFormat")
	private void setData(String error)
	{
		if (!viewSqlite.isHaveGroupChat(groupID))
		{
			ContentValues cv = new ContentValues();
			cv.put("xsxm", groupName);
			cv.put("groupID", groupID);
			cv.put("chatContent", MainActivity.teacherName + "：" + sendMsg);
			cv.put("time", Ee.getDate());
			cv.put("isLook", "yes");
			viewSqlite.insert(cv);
		} else
		{
			viewSqlite.updateGroupContent(groupID, MainActivity.teacherName + "：" + sendMsg,
					null, Ee.getDate(), true);// 更新最后一条
		}

		GroupLogInfo groupInfo = new GroupLogInfo();
		// Any non-empty error string sets the marker; the stored value is always the literal
		// Error, which is what getView compares against.
		if (!TextUtils.isEmpty(error))
		{
			groupInfo.setSendError("Error");
		}
		groupInfo.setMessage(sendMsg);
		groupInfo.setType(ChatMessage.Type.OUTCOMING);
		groupInfo.setTime(Ee.getDate());
		groupInfo.setGroupID(groupID);
		groupInfo.setName(MainActivity.teacherName);
		groupInfo.setUserID(MainActivity.userID);

		// Added to mList for immediate display and written to logSqlite, so a later reload of the
		// log shows the same row.
		mList.add(groupInfo);
		// 将数据写入数据库
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(error))
		{
			cv.put("sendError", "Error");
		}
		cv.put("type", "out");
		cv.put("time", Ee.getDate());
		cv.put("groupID", groupID);
		cv.put("message", sendMsg);
		cv.put("userID", MainActivity.userID);
		cv.put("name", MainActivity.teacherName);
		logSqlite.insert(cv);

		// 刷新界面
		mInputMsg.setText("");
		mAdapter.notifyDataSetChanged();
		// Index size-1 selects the row just added, scrolling the list to the newest message.
		mMsgs.setSelection(mList.size() - 1);
	}

	/**
	 * Sets up the screen in a fixed order: resolve the group fields, build the views in initView,
	 * fill them in initData, then register the receiver. initData needs both the views and
	 * groupID, so it cannot move earlier.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_chat);
		Ee.getInstance().addActivity(this);
		toastShow = new ToastShow(toast);
		ctx = GroupChatActivity.this;
		tempReturn = getIntent().getBooleanExtra("return", false);

		// The loader is a singleton and init runs on each onCreate with the default configuration;
		// the display options built below apply to every image row.
		mLoader.init(ImageLoaderConfiguration.createDefault(ctx));
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Returning from a screen opened after rememberData: restore the saved fields, then null
		// them so the next entry without return=true reads the Intent instead.
		if (tempReturn)
		{
			groupID = tempGroupID;
			groupName = tempGroupName;
			choice = tempChoice;

			tempGroupID = null;
			tempGroupName = null;
			tempChoice = null;

		} else
		{
			groupID = getIntent().getStringExtra("groupID");
			groupName = getIntent().getStringExtra("groupName");
			choice = getIntent().getStringExtra("choice");
		}
		imm = ((InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE));
		initView();
		initData();
		// 注册广播接收者
		receiver = new GroupMessageReceiver();
		// Listens for the broadcast action that names this class; onReceive reads the
		// GroupChatActivity, GroupName and groupID extras, and onDestroy unregisters the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.example.teach.GroupChatActivity");
		registerReceiver(receiver, filter);

	}

	/**
	 * Validates the group and loads its history. A missing id or name hides the input bar, routes
	 * the settings and notice views to buttonClick and leaves mList empty. Otherwise mList is
	 * loaded from the log, setGroupLook is called for the group, and both views use onClick.
	 */
	private void initData()
	{
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		tv_chat_people.setText(groupName);
		if (TextUtils.isEmpty(groupID))
		{
			toastShow.toastShow("群ID为空", ctx);
			layout.setVisibility(View.GONE);
			iv_group_seting.setOnClickListener(new buttonClick());
			tv_notice.setOnClickListener(new buttonClick());
		} else if (TextUtils.isEmpty(groupName))
		{
			toastShow.toastShow("群名为空", ctx);
			layout.setVisibility(View.GONE);
			iv_group_seting.setOnClickListener(new buttonClick());
			tv_notice.setOnClickListener(new buttonClick());
		} else
		{
			mList = logSqlite.query(groupID);
			viewSqlite.setGroupLook(groupID);
			iv_group_seting.setOnClickListener(this);
			tv_notice.setOnClickListener(this);// 公告
		}
		mMsgs.setAdapter(mAdapter);
		// Scrolls to the last stored message; with an empty list this passes -1.
		mMsgs.setSelection(mList.size() - 1);
	}

	/**
	 * 组合tcp信息请求服务
	 * 
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	private String getServiceData(String msg) throws IOException,
			ClassNotFoundException
	{
		// Sends one text to the server and returns the reply string, or null when the connection
		// fails, times out, returns no line, or does not hold a serialized String. The request is
		// an XML document built with dom4j, serialized as a Java String object, turned into
		// characters one byte each, and URL-encoded so it travels as a single line. The reply goes
		// through the same steps in reverse.
		Socket socket = null;
		BufferedReader input = null;
		PrintWriter output = null;
		OutputStream out = null;
		// 连接超时时间ms
		int Timeout = 2000;

		String DataStr = null;
		// -----------创建xml格式信息请求服务--------------
		Document document = DocumentHelper.createDocument();
		// The same mk value is sent by SendVoice, which uses type 3 with the file suffix and name
		// where this request uses type 0 with the text in ms and empty type1 and url.
		String mkValue = "59";
		Element root = document.addElement("jsxx");
		Element student = root.addElement("js");
		Element mkElement = student.addElement("mk");
		mkElement.setText(mkValue);// 设置标签mk值
		Element jsidElement = student.addElement("jsid");
		jsidElement.setText(MainActivity.userID);
		Element jsxmElement = student.addElement("jsxm");
		jsxmElement.setText(MainActivity.teacherName);
		Element typeElement = student.addElement("type");
		typeElement.setText("0");
		Element msElement = student.addElement("ms");
		msElement.setText(msg);
		Element type1Element = student.addElement("type1");
		type1Element.setText("");
		Element urlElement = student.addElement("url");
		urlElement.setText("");
		Element bsElement = student.addElement("bs");
		bsElement.setText(Ee.getDate());
		Element gidElement = student.addElement("gid");
		gidElement.setText(groupID);
		Element gnameElement = student.addElement("gname");
		gnameElement.setText(groupName);
		String xmlStr = document.asXML();

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = null;
		try
		{
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

		} catch (IOException e)
		{
			e.printStackTrace();
		}
		try
		{
			objectOutputStream.writeObject(xmlStr);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		String serStr = null;
		try
		{
			// ISO-8859-1 maps each byte from 0 to 255 to the char with the same value, so
			// getBytes("ISO-8859-1") on the reply side restores the exact bytes; for example, byte
			// 0xE9 becomes é.
			serStr = byteArrayOutputStream.toString("ISO-8859-1");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		try
		{
			// URL-encoding turns every char that is not a letter, a digit or one of a few marks
			// into %XX in UTF-8, so é becomes %C3%A9 and a newline becomes %0A. The payload then
			// has no raw line break, and println ends it with exactly one.
			serStr = URLEncoder.encode(serStr, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		try
		{
			objectOutputStream.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		try
		{
			byteArrayOutputStream.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		System.out.println(xmlStr);
		String data = null;
		try
		{
			socket = new Socket();
			// The 2000 ms limit covers connecting and each wait in the read below.
			socket.connect(new InetSocketAddress(MainActivity.tcpIP,
					MainActivity.tcpIfoPort), Timeout);
			socket.setSoTimeout(Timeout);
			out = socket.getOutputStream();
			// Auto-flush is on, so println pushes the line out at once without a separate flush.
			output = new PrintWriter(out, true);
			output.println(serStr);
			input = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));

			// Only the first reply line is read; readLine returns null when the server closes the
			// connection without sending a line.
			data = input.readLine();
		} catch (SocketTimeoutException e)
		{
			// A timeout on connect or on the read is logged and leaves data null.
			System.out.println("连接超时了--->" + Timeout);

		} catch (Exception e)
		{
			System.out.println("服务器连接出错了--->" + e.getMessage());
		} finally
		{
			try
			{
				socket.close();
				out.close();
				output.close();
				input.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// No reply line gives a null result; SendMessage passes it on as msg.obj, and mHandler
		// then shows 返回数据为空.
		if (data == null)
		{
			DataStr = null;
		} else
		{
			String redStr = null;
			try
			{
				// Reverses the request encoding: URL-decode as UTF-8, then turn each char back
				// into one byte through ISO-8859-1.
				redStr = URLDecoder.decode(data, "UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			ByteArrayInputStream byteArrayInputStream = null;
			try
			{
				byteArrayInputStream = new ByteArrayInputStream(
						redStr.getBytes("ISO-8859-1"));
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			ObjectInputStream objectInputStream = null;
			try
			{
				// Limits what the reply may deserialize to. A class descriptor resolves only when
				// it names java.lang.String, and a proxy descriptor never resolves, so any other
				// object makes readObject throw InvalidClassException.
				objectInputStream = new ObjectInputStream(
						byteArrayInputStream)
				{
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException
					{
						// A String written by writeObject is stored without a class descriptor and
						// does not pass through here; a stream naming any other class, a String
						// array included, fails at this check.
						if (!String.class.getName().equals(desc.getName()))
						{
							throw new InvalidClassException(desc.getName(),
									"unexpected class in response");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces)
							throws IOException, ClassNotFoundException
					{
						throw new InvalidClassException(
								"proxy classes are not accepted in response");
					}
				};
			} catch (Exception e)
			{
			}
			// A failed construction or a rejected class leaves o null, because the empty catches
			// above and below swallow those exceptions; the method then returns null.
			Object o = null;
			try
			{
				o = objectInputStream.readObject();
			} catch (Exception e)
			{
			}

			try
			{
				// Anything that is not a String, null included, leaves DataStr null.
				if (o instanceof String)
				{

					DataStr = (String) o;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			System.out.println("tcp信息返回数据：：：：：：：：：：" + DataStr);
		}
		return DataStr;
	}

	/**
	 * Dispatches clicks on the views registered in initView and initData by their ids.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Switches from voice input back to text: shows the input bar, hides the recorder, focuses
		// the field and forces the keyboard open.
		case R.id.tv_return:// 切换回键盘输入
			layout.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.GONE);
			mInputMsg.requestFocus();
			imm.showSoftInput(mInputMsg, InputMethodManager.SHOW_FORCED);
			isOpen = true;
			break;
		// Back navigation, the same as in onKeyDown: with no choice the normal back action runs;
		// otherwise a screen picked by choice is started.
		case R.id.tv_top_return:// 返回
			if (choice == null)
			{
				onBackPressed();
			} else
			{
				if (choice.equals("Txl"))
				{
					Intent intent = new Intent(ctx, Txl.class);
					intent.putExtra("choice", "交流");
					startActivity(intent);
				} else if (choice.equals("GroupListActivity"))
				{
					startActivity(new Intent(ctx, GroupListActivity.class));
				} else
				{
					Intent intent = new Intent(ctx, Xxzx.class);
					startActivity(intent);
				}
			}
			break;
		case R.id.traceroute_rootview:
			imm.hideSoftInputFromWindow(mInputMsg.getWindowToken(), 0);
			break;
		// Switches to voice input: hides the text bar and the function panel, shows the recorder
		// and marks input as closed.
		case R.id.yuyin_bt:// 切换 说话 键盘
			layout.setVisibility(View.GONE);
			frameLayout.setVisibility(View.VISIBLE);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			if (ll_function.getVisibility() == View.VISIBLE)
			{
				ll_function.setVisibility(View.GONE);
			}
			isOpen = false;
			break;
		// Reads the current text; sendMessage rejects an empty string.
		case R.id.id_send_msg:// 发送消息
			String toMsg = mInputMsg.getText().toString();
			sendMessage(toMsg);
			break;
		// Opens the function panel in place of the keyboard. The stored Keyboard value becomes the
		// panel height in pixels, and pan mode stops the window from resizing while the panel is
		// up.
		case R.id.btn_add_function:// 弹出底部扩展区
			mInputMsg.clearFocus();
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			ll_function.getLayoutParams().height = getSharedPreferencesKeyboard();
			ll_function.setVisibility(View.VISIBLE);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			mMsgs.setSelection(mList.size() - 1);
			isOpen = true;
			break;
		// startActivity returns before the new screen runs, so calling rememberData after it still
		// saves the group fields before this screen is left.
		case R.id.ll_photo:// 照相
			Intent intent = new Intent(ctx, PhotoActivity.class);
			intent.putExtra("choice", "GroupChatActivity");
			startActivity(intent);
			rememberData();
			break;
		case R.id.ll_video:// 秒拍
			Intent intents = new Intent(ctx, VideoActivity.class);
			intents.putExtra("choice", "GroupChatActivity");
			startActivity(intents);
			rememberData();
			break;
		// click is set before the thread starts because mMembersHandler reads it when the member
		// list arrives; the notice view does the same with notice.
		case R.id.iv_group_seting:// 群设置
			click = "seting";
			Thread threads = new Thread(new GetMembers());
			threads.start();
			break;
		case R.id.tv_notice:// 公告
			click = "notice";
			Thread thread = new Thread(new GetMembers());
			thread.start();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles only the first back press (repeat count 0) and consumes it by returning true;
	 * held-key repeats and all other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0)
		{
			if (choice == null)
			{
				onBackPressed();
			} else
			{
				if (choice.equals("Txl"))
				{
					Intent intent = new Intent(ctx, Txl.class);
					intent.putExtra("choice", "交流");
					startActivity(intent);
				} else if (choice.equals("GroupListActivity"))
				{
					startActivity(new Intent(ctx, GroupListActivity.class));
				} else
				{
					Intent intent = new Intent(ctx, Xxzx.class);
					startActivity(intent);
				}
			}
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Upload callback. A reply whose first six characters are result and whose remainder is
	 * exactly 0, such as result0, starts SendVoice; result1 or result00 does nothing, and a reply
	 * shorter than six characters throws in subSequence.
	 */
	class ReturnListener implements TcpUploadFile.ServiceReturnListener
	{
		@Override
		public void onReturn(String data)
		{
			if (data.subSequence(0, 6).equals("result")
					&& data.substring(6).equals("0"))
			{
				Thread thread = new Thread(new SendVoice());
				thread.start();
			}
		}
	}

	/**
	 * Reads the int Keyboard from the teachSharedPreferences file, or 629 when it was never
	 * stored.
	 */
	private int getSharedPreferencesKeyboard()
	{
		SharedPreferences mySharedPreferences;

		mySharedPreferences = getSharedPreferences("teachSharedPreferences",
				Activity.MODE_PRIVATE);
		return mySharedPreferences.getInt("Keyboard", 629);
	}

	/**
	 * Copies the current group fields into the static temp fields that onCreate restores when the
	 * screen is reopened with return=true.
	 */
	private void rememberData()
	{
		tempGroupID = groupID;
		tempGroupName = groupName;
		tempChoice = choice;
	}

	// 显示公告
	private void notice(final String notice, String authorAndDate)
	{
		// Shows the notice dialog. Back presses and outside taps cannot cancel it; it closes only
		// through the close button, whose empty listener relies on the dialog dismissing itself on
		// button clicks. Roles other than Common get an edit link that saves the group fields and
		// opens NoticeModifyActivity with the current notice text.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setCancelable(false); // 使弹出框无法取消
		View view = LayoutInflater.from(this).inflate(R.layout.group_notice,
				null);
		TextView tv_modify_notice = (TextView) view
				.findViewById(R.id.tv_modify_notice);
		TextView tv_notice = (TextView) view.findViewById(R.id.tv_notice);
		TextView tv_author_and_date = (TextView) view
				.findViewById(R.id.tv_author_and_date);
		tv_author_and_date.setText(authorAndDate);
		tv_notice.setText(notice);
		if (jurisd == MailListInfo.jurisdictionenum.Common)
		{
			tv_modify_notice.setVisibility(View.GONE);
		} else
		{
			tv_modify_notice.setVisibility(View.VISIBLE);
			tv_modify_notice.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					rememberData();
					Intent intent = new Intent(ctx, NoticeModifyActivity.class);
					intent.putExtra("notice", notice);
					startActivity(intent);
				}
			});
		}
		alertDialog.setView(view);
		alertDialog.setPositiveButton("关闭",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int arg1)
					{

					}
				});
		alertDialog.show();
	}

	/**
	 * 按键发送数据
	 */
	private void sendMessage(String toMsg)
	{
		// TextUtils.isEmpty checks only for null and zero length, so a message made of spaces is
		// still sent.
		if (TextUtils.isEmpty(toMsg))
		{
			Toast.makeText(ctx, "发送消息不能为空！", Toast.LENGTH_SHORT).show();
			return;
		} else
		{
			// Set here and overwritten again from the reply bundle in mHandler; each thread gets
			// its own copy of the text through SendMessage.
			sendMsg = toMsg;
			Thread thread = new Thread(new SendMessage(toMsg));
			thread.start();
		}
	}

	/**
	 * Finds the views and wires their listeners; it must run before initData, which uses
	 * tv_chat_people, layout, mMsgs and the settings and notice views.
	 */
	private void initView()
	{
		traceroute_rootview = (LinearLayout) findViewById(R.id.traceroute_rootview);
		traceroute_rootview.setOnClickListener(this);
		layout = (RelativeLayout) findViewById(R.id.id_ly_bottom);
		layout.setFocusableInTouchMode(true);
		layout.setFocusable(true);
		ll_function = (LinearLayout) findViewById(R.id.ll_function);
		ll_photo = (LinearLayout) findViewById(R.id.ll_photo);
		ll_video = (LinearLayout) findViewById(R.id.ll_video);
		btn_add_function = (ImageView) findViewById(R.id.btn_add_function);
		iv_group_seting = (ImageView) findViewById(R.id.iv_group_seting);

		frameLayout = (RelativeLayout) findViewById(R.id.frameLayout);

		mMsgs = (ListView) findViewById(R.id.id_listview_msgs);

		mMsgs.setOnScrollListener(new ScrollListener());
		mSendMsg = (Button) findViewById(R.id.id_send_msg);
		mInputMsg = (EditText) findViewById(R.id.id_input_msg);
		mInputMsg.addTextChangedListener(new textChanged());
		// Multi-line input that grows to at most seven visible lines.
		mInputMsg.setSingleLine(false);
		mInputMsg.setMaxLines(7);

		// Gaining focus scrolls to the newest message and marks input as open, so a later touch or
		// scroll closes it.
		mInputMsg.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					mMsgs.setSelection(mList.size() - 1);
					mInputMsg.requestFocus();
					isOpen = true;
				}
			}
		});

		// A press on the root collapses the keyboard and the function panel when they are open.
		// Returning false leaves the event unconsumed, so the root's click listener still runs.
		traceroute_rootview.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if (isOpen)
					{
						mInputMsg.clearFocus();
						getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						ll_function.setVisibility(View.GONE);
						imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
						isOpen = false;
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE)
				{

				} else if (event.getAction() == MotionEvent.ACTION_UP)
				{

				}
				return false;
			}
		});

		yuyin_bt = (Button) findViewById(R.id.yuyin_bt);
		tv_top_return = (TextView) findViewById(R.id.tv_top_return);
		tv_chat_people = (TextView) findViewById(R.id.tv_chat_people);
		// Fake bold draws the group name bold without needing a bold font.
		TextPaint tp = tv_chat_people.getPaint(); // 实例化TextPaint对象
		tp.setFakeBoldText(true);
		tv_top_return.setOnClickListener(this);
		tvReturn = (TextView) findViewById(R.id.tv_return);
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		tvReturn.setOnClickListener(this);
		yuyin_bt.setOnClickListener(this);
		mSendMsg.setOnClickListener(this);
		ll_photo.setOnClickListener(this);
		ll_video.setOnClickListener(this);
		btn_add_function.setOnClickListener(this);

		// 语音界面的定义
		mAudioRecorderButton = (AudioRecorderButton) this
				.findViewById(R.id.id_recorder_button);
		// When a recording finishes with a path, the file is uploaded to uploadFilePort.
		// ReturnListener then starts SendVoice, whose result reaches mSendHandler, which records
		// the voice row. A null path shows a toast and sends nothing.
		mAudioRecorderButton
				.setAudioFinishRecorderListner(new AudioRecorderButton.AudioFinishRecorderListner()
				{
					@Override
					public void onFinish(float second, String recordedPath)
					{
						if (recordedPath != null)
						{
							voicePath = recordedPath;
							TcpUploadFile uploadFile = new TcpUploadFile();
							uploadFile.setReturnListener(new ReturnListener());
							try
							{
								uploadFile.clientSend(MainActivity.tcpIP,
										MainActivity.uploadFilePort,
										new File(recordedPath));
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						} else
						{
							Toast.makeText(ctx, "语音存储文件错误",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

	}

	/**
	 * 语音发送成功后记录到会话列表和聊天记录
	 */
	private void setSendVoiceData(String error)
	{
		// Records a sent voice message after the server accepted it, mirroring setData: the
		// summary row shows 语音 with the file path, and the log row stores the path and length
		// instead of a text.
		if (!viewSqlite.isHaveGroupChat(groupID))
		{
			ContentValues cv = new ContentValues();
			cv.put("xsxm", groupName);
			cv.put("groupID", groupID);
			cv.put("chatContent", "语音");
			cv.put("file", voicePath);
			cv.put("time", Ee.getDate());
			cv.put("isLook", "yes");
			viewSqlite.insert(cv);
		} else
		{
			viewSqlite.updateGroupContent(groupID, "语音", voicePath,
					Ee.getDate(), true);// 更新最后一条
		}

		GroupLogInfo groupInfo = new GroupLogInfo();
		if (!TextUtils.isEmpty(error))
		{
			groupInfo.setSendError("Error");
		}
		groupInfo.setVoicePath(voicePath);
		int duration = Tool.voiceDuration(ctx, voicePath);
		// 不足一秒按一秒计
		if (duration < 1000)
		{
			duration = 1000;
		}
		// The stored length drives both the label and the stop delay: 600 ms is stored as 1000,
		// shows 1" and stops after one second; 2400 ms shows 2", since getView divides by 1000 and
		// drops the remainder.
		groupInfo.setVoiceTime(duration);
		groupInfo.setType(ChatMessage.Type.OUTCOMING);
		groupInfo.setTime(Ee.getDate());
		groupInfo.setGroupID(groupID);
		groupInfo.setName(MainActivity.teacherName);
		groupInfo.setUserID(MainActivity.userID);

		mList.add(groupInfo);
		// 将数据写入数据库
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(error))
		{
			cv.put("sendError", "Error");
		}
		cv.put("type", "out");
		cv.put("time", Ee.getDate());
		cv.put("groupID", groupID);
		cv.put("voicePath", voicePath);
		cv.put("voiceTime", Integer.valueOf(duration));
		cv.put("userID", MainActivity.userID);
		cv.put("name", MainActivity.teacherName);
		logSqlite.insert(cv);

		// 刷新界面
		mInputMsg.setText("");
		mAdapter.notifyDataSetChanged();
		mMsgs.setSelection(mList.size() - 1);
	}

	/**
	 * Any scroll state change collapses the keyboard and the function panel if they are open, so
	 * starting to scroll the history closes the input.
	 */
	class ScrollListener implements OnScrollListener
	{
		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3)
		{

		}

		@Override
		public void onScrollStateChanged(AbsListView arg0, int arg1)
		{
			if (isOpen)
			{
				mInputMsg.clearFocus();
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				ll_function.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
				isOpen = false;
			}
		}
	}

	/**
	 * Builds rows from mList. getItemViewType gives 0 for INCOMING and 1 for everything else,
	 * which picks the receive or send layout. Each getView inflates a new view and ignores
	 * convertView.
	 */
	class ChatMessageAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public int getItemViewType(int position)
		{
			GroupLogInfo groupInfo = mList.get(position);
			return groupInfo.getType() == ChatMessage.Type.INCOMING ? 0 : 1;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * These fields hold views of whichever row getView built last; listeners that must refer
		 * to their own row capture final locals instead.
		 */
		private TextView mDate;// 发送消息时间
		private TextView tv_maillist_name, tv_my_name;// 收发人姓名
		private TextView inMsg;// 接收过来的消息
		private TextView outMsg;// 发送的消息
		private ImageView iv_send_photo, iv_receive_photo, iv_is_success;
		private TextView tv_voice_time;// 显示语音的时间的
		private LinearLayout ll_item, voice, ll_send_error;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent)
		{
			// The first non-null of voice path, message, video path and photo path picks the row
			// kind; an item with none of them gets an empty receive-message row showing only the
			// date. Video rows reuse the photo layouts, with photoPath as the thumbnail.
			final GroupLogInfo groupInfo = mList.get(position);

			View view = null;

			LayoutInflater mInflater = LayoutInflater.from(ctx);

			if (groupInfo.getVoicePath() != null)
			{
				if (getItemViewType(position) == 0)
				{
					view = mInflater.inflate(R.layout.item_receive_voice,
							parent, false);
				} else
				{
					view = mInflater.inflate(R.layout.item_send_voice, parent,
							false);
				}

				final View voiceAnimView = view
						.findViewById(R.id.id_recoder_anim);

				final ImageView iv_not_hear = (ImageView) view
						.findViewById(R.id.iv_not_hear);

				tv_voice_time = (TextView) view
						.findViewById(R.id.tv_voice_time);
				// One space per whole second widens the voice bubble: 3500 ms gives three spaces,
				// placed after the label for incoming rows and before it for outgoing ones.
				String voiceLengthSpace = "";
				for (int i = 0; i < groupInfo.getVoiceTime() / 1000; i++)
				{
					voiceLengthSpace = voiceLengthSpace + " ";
				}

				// A length of 0 is measured by opening the file with MediaPlayer.create and is
				// stored back on the item, so later builds reuse it.
				if (groupInfo.getVoiceTime() == 0)
				{
					try
					{
						MediaPlayer mp = MediaPlayer.create(ctx,
								Uri.parse(groupInfo.getVoicePath()));
						int duration = mp.getDuration();
						mp.release();
						mList.get(position).setVoiceTime(duration);
						groupInfo.setVoiceTime(duration);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				if (getItemViewType(position) == 0)
				{
					mDate = (TextView) view
							.findViewById(R.id.id_form_voice_date);
					tv_maillist_name = (TextView) view
							.findViewById(R.id.tv_maillist_name);
					tv_maillist_name.setText(groupInfo.getName());
					tv_voice_time
							.setText((groupInfo.getVoiceTime() / 1000) + "\""
									+ voiceLengthSpace);

					// A clip already marked as played hides the unheard dot.
					if (groupInfo.isVoiceIsPlay() != false)
					{
						iv_not_hear.setVisibility(View.GONE);
					}

					// Registers a callback that hides this row's dot and marks the clip played in
					// mList and in logSqlite.
					setHideRedDot(new HideRedDot()
					{

						@Override
						public void onSetVisibility()
						{
							System.out.println("你好你好霓虹啊啊啊");
							iv_not_hear.setVisibility(View.GONE);
							mList.get(position).setVoiceIsPlay(true);
							logSqlite.modifyNotHear(groupInfo.getId() - 1);
						}
					});

				} else
				{
					mDate = (TextView) view.findViewById(R.id.id_to_voice_date);
					tv_my_name = (TextView) view.findViewById(R.id.tv_my_name);
					tv_my_name.setText(groupInfo.getName());
					tv_voice_time.setText(voiceLengthSpace
							+ (groupInfo.getVoiceTime() / 1000) + "\"");
					if (groupInfo.getSendError() != null
							&& groupInfo.getSendError().equals("Error"))
					{
						ll_send_error = (LinearLayout) view
								.findViewById(R.id.ll_send_error);
						ll_send_error.setVisibility(View.VISIBLE);
						ll_send_error.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{

							}
						});
					}
				}
				// Clicking the voice bubble toggles playback for this row.
				voice = (LinearLayout) view.findViewById(R.id.fl_voice);
				voice.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// Another row is playing: it is stopped first, with oldAnimview used to
						// reset that row's icon, so only one clip plays at a time.
						if (itemClick != -1 && itemClick != position)
						{
							voiceStopHandler.removeCallbacks(voiceStopRunnable);
							itemClick = -1;
							if (isSendAnimview)
							{
								oldAnimview
										.setBackgroundResource(R.drawable.send_voice3);
							} else
							{
								oldAnimview
										.setBackgroundResource(R.drawable.receive_voice3);
							}
							mPlayer.stop();
							mPlayer.release();
							mPlayer = null;
						}
						if (groupInfo.getVoicePath() != null)
						{
							// The player is still set here only when this same row was playing, so
							// a second tap stops it.
							if (mPlayer != null)
							{
								voiceStopHandler.removeCallbacks(voiceStopRunnable);
								itemClick = -1;
								if (isSendAnimview)
								{
									voiceAnimView
											.setBackgroundResource(R.drawable.send_voice3);
								} else
								{
									voiceAnimView
											.setBackgroundResource(R.drawable.receive_voice3);
								}
								mPlayer.stop();
								mPlayer.release();
								mPlayer = null;
							} else
							{
								// Starting playback: this row is kept in itemClick and oldAnimview
								// so that a tap elsewhere or voiceStopRunnable can reset its icon.
								itemClick = position;
								oldAnimview = voiceAnimView;
								mPlayer = new MediaPlayer();

								if (getItemViewType(position) == 0)
								{
									isSendAnimview = false;
									voiceAnimView
											.setBackgroundResource(R.drawable.receive_voice_play_anim);

									// The first play of an incoming clip clears the unheard dot
									// and marks it played in mList and in logSqlite.
									if (groupInfo.isVoiceIsPlay() == false)
									{
										iv_not_hear.setVisibility(View.GONE);
										System.out.println("设置not_hear隐藏");
										mList.get(position)
												.setVoiceIsPlay(true);
										logSqlite
												.modifyNotHear(groupInfo.getId());
									}
								} else
								{
									isSendAnimview = true;
									voiceAnimView
											.setBackgroundResource(R.drawable.send_voice_play_anim);
								}
								// The cast requires the resource set just above to be an animation
								// drawable; start runs its frames while the clip plays.
								AnimationDrawable animationDrawable = (AnimationDrawable) voiceAnimView
										.getBackground();
								animationDrawable.start();
								// prepared stays false on any failure of setDataSource or prepare,
								// since all of them land in the catches.
								boolean prepared = false;
								try
								{
									try
									{
										mPlayer.setDataSource(groupInfo
												.getVoicePath());
										mPlayer.prepare();
										prepared = true;
									} catch (IllegalArgumentException e)
									{
										e.printStackTrace();
									} catch (SecurityException e)
									{
										e.printStackTrace();
									} catch (IllegalStateException e)
									{
										e.printStackTrace();
									} catch (IOException e)
									{
										e.printStackTrace();
									}

								} catch (Exception e)
								{
								}
								// Undoes the start: resets the icon, releases the half-built
								// player so mPlayer is null again, and tells the user.
								if (!prepared)
								{
									itemClick = -1;
									if (isSendAnimview)
									{
										voiceAnimView
												.setBackgroundResource(R.drawable.send_voice3);
									} else
									{
										voiceAnimView
												.setBackgroundResource(R.drawable.receive_voice3);
									}
									mPlayer.release();
									mPlayer = null;
									Toast.makeText(ctx, "录音文件出错，不能播放",
											Toast.LENGTH_SHORT).show();
									return;
								}
								mPlayer.start();
								// Playback is ended by this timer after the stored length, not by
								// a completion listener; a stored length of 0 posts the stop with
								// no delay.
								voiceStopHandler.postDelayed(voiceStopRunnable,
										groupInfo.getVoiceTime());
							}
						} else
						{
							Toast.makeText(ctx, "录音文件出错，不能播放",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

			} else if (groupInfo.getMessage() != null)
			{
				if (getItemViewType(position) == 0)
				{
					view = mInflater.inflate(R.layout.item_receive_msg, parent,
							false);
					tv_maillist_name = (TextView) view
							.findViewById(R.id.tv_maillist_name);
					tv_maillist_name.setText(groupInfo.getName());
					mDate = (TextView) view.findViewById(R.id.id_form_msg_date);
					inMsg = (TextView) view.findViewById(R.id.id_from_msg_info);
					inMsg.setText(groupInfo.getMessage());
				} else
				{
					view = mInflater.inflate(R.layout.item_send_msg, parent,
							false);
					mDate = (TextView) view.findViewById(R.id.id_to_msg_date);
					outMsg = (TextView) view.findViewById(R.id.id_to_msg_info);
					outMsg.setText(groupInfo.getMessage());
					tv_my_name = (TextView) view.findViewById(R.id.tv_my_name);
					tv_my_name.setText(groupInfo.getName());
					// A failed send shows the resend control. Clicking it clears the flag in
					// logSqlite and on the item, then sends the text again; when that reply
					// arrives, setData appends a new row, so the original row stays with its flag
					// cleared.
					if (groupInfo.getSendError() != null
							&& groupInfo.getSendError().equals("Error"))
					{
						ll_send_error = (LinearLayout) view
								.findViewById(R.id.ll_send_error);
						ll_send_error.setVisibility(View.VISIBLE);
						ll_send_error.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{
								logSqlite.updateError(groupInfo.getId());
								groupInfo.setSendError(null);
								mList.set(position, groupInfo);
								sendMessage(groupInfo.getMessage());
							}
						});
					}
				}
			} else if (groupInfo.getVideoPath() != null)
			{
				if (getItemViewType(position) == 0)
				{
					view = mInflater.inflate(R.layout.item_receive_photo,
							parent, false);
					tv_maillist_name = (TextView) view
							.findViewById(R.id.tv_maillist_name);
					tv_maillist_name.setText(groupInfo.getName());
					mDate = (TextView) view.findViewById(R.id.id_form_msg_date);
					iv_receive_photo = (ImageView) view
							.findViewById(R.id.iv_receive_photo);
					mLoader.displayImage(
							"file://" + groupInfo.getPhotoPath(),
							iv_receive_photo, mOptions);
					// Tapping the thumbnail plays the video; the path is read from mList at click
					// time.
					iv_receive_photo.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View arg0)
						{
							Intent intent = new Intent(ctx,
									PlayVideoActivity.class);
							intent.putExtra("PlayVideo", mList.get(position)
									.getVideoPath());
							startActivity(intent);
						}
					});
				} else
				{
					view = mInflater.inflate(R.layout.item_send_photo, parent,
							false);
					mDate = (TextView) view.findViewById(R.id.id_to_msg_date);
					iv_send_photo = (ImageView) view
							.findViewById(R.id.iv_send_photo);
					iv_is_success = (ImageView) view
							.findViewById(R.id.iv_is_success);
					tv_my_name = (TextView) view.findViewById(R.id.tv_my_name);
					tv_my_name.setText(groupInfo.getName());
					mLoader.displayImage(
							"file://" + groupInfo.getPhotoPath(),
							iv_send_photo, mOptions);
					// isSendSuccess false shows the failure icon on an outgoing video row; photo
					// rows below do the same.
					if (groupInfo.isSendSuccess() == false)
					{
						iv_is_success.setVisibility(View.VISIBLE);
					}
					iv_send_photo.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View arg0)
						{
							Intent intent = new Intent(ctx,
									PlayVideoActivity.class);
							intent.putExtra("PlayVideo", mList.get(position)
									.getVideoPath());
							startActivity(intent);
						}
					});

					if (groupInfo.getSendError() != null
							&& groupInfo.getSendError().equals("Error"))
					{
						ll_send_error = (LinearLayout) view
								.findViewById(R.id.ll_send_error);
						ll_send_error.setVisibility(View.VISIBLE);
						ll_send_error.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{

							}
						});
					}
				}
			} else if (groupInfo.getPhotoPath() != null)
			{
				if (getItemViewType(position) == 0)
				{
					view = mInflater.inflate(R.layout.item_receive_photo,
							parent, false);
					tv_maillist_name = (TextView) view
							.findViewById(R.id.tv_maillist_name);
					tv_maillist_name.setText(groupInfo.getName());
					mDate = (TextView) view.findViewById(R.id.id_form_msg_date);
					iv_receive_photo = (ImageView) view
							.findViewById(R.id.iv_receive_photo);
					ImageView iv_play_icon = (ImageView) view
							.findViewById(R.id.iv_play_icon);
					// Photo rows use the same layout as video rows, so the play icon is hidden.
					iv_play_icon.setVisibility(View.GONE);
					mLoader.displayImage(
							"file://" + groupInfo.getPhotoPath(),
							iv_receive_photo, mOptions);
					// Opens the full-size photo and then saves the group fields, so this screen
					// can be restored with return=true.
					iv_receive_photo.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							Intent intent = new Intent(ctx,
									ImageMagnificationActivity.class);
							intent.putExtra("file", groupInfo.getPhotoPath());
							intent.putExtra("choice", "GroupChatActivity");
							startActivity(intent);

							rememberData();
						}
					});
				} else
				{
					view = mInflater.inflate(R.layout.item_send_photo, parent,
							false);
					mDate = (TextView) view.findViewById(R.id.id_to_msg_date);

					iv_send_photo = (ImageView) view
							.findViewById(R.id.iv_send_photo);

					iv_is_success = (ImageView) view
							.findViewById(R.id.iv_is_success);

					ImageView iv_play_icon = (ImageView) view
							.findViewById(R.id.iv_play_icon);
					iv_play_icon.setVisibility(View.GONE);
					tv_my_name = (TextView) view.findViewById(R.id.tv_my_name);
					tv_my_name.setText(groupInfo.getName());
					mLoader.displayImage(
							"file://" + groupInfo.getPhotoPath(),
							iv_send_photo, mOptions);

					if (groupInfo.isSendSuccess() == false)
					{
						iv_is_success.setVisibility(View.VISIBLE);
					}
					iv_send_photo.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							Intent intent = new Intent(ctx,
									ImageMagnificationActivity.class);
							intent.putExtra("file", groupInfo.getPhotoPath());
							intent.putExtra("choice", "GroupChatActivity");
							startActivity(intent);

							rememberData();
						}
					});

					if (groupInfo.getSendError() != null
							&& groupInfo.getSendError().equals("Error"))
					{
						ll_send_error = (LinearLayout) view
								.findViewById(R.id.ll_send_error);
						ll_send_error.setVisibility(View.VISIBLE);
						ll_send_error.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{
							}
						});
					}
				}
			} else
			{
				view = mInflater.inflate(R.layout.item_receive_msg, parent,
						false);
				mDate = (TextView) view.findViewById(R.id.id_form_msg_date);
			}

			ll_item = (LinearLayout) view.findViewById(R.id.ll_item);
			// Touching any row collapses open input just like the root listener; returning false
			// lets the row's own clicks proceed.
			ll_item.setOnTouchListener(new OnTouchListener()
			{

				@Override
				public boolean onTouch(View arg0, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{

						if (isOpen)
						{
							mInputMsg.clearFocus();
							getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
							ll_function.setVisibility(View.GONE);
							imm.hideSoftInputFromWindow(arg0.getWindowToken(),
									0);
							isOpen = false;
						}
					} else if (event.getAction() == MotionEvent.ACTION_MOVE)
					{

					} else if (event.getAction() == MotionEvent.ACTION_UP)
					{

					}
					return false;
				}
			});

			// Rows without a time show 未知; mDate was assigned in every branch above, so it points
			// into this row.
			String time = "未知";
			if (!TextUtils.isEmpty(groupInfo.getTime()))
			{
				time = groupInfo.getTime();
			}
			mDate.setText(time);
			return view;
		}
	}

	/**
	 * Found in initView; ll_function is the bottom function panel, shown by btn_add_function and
	 * hidden by touches, scrolls, typing and the switch to voice input.
	 */
	private ImageView btn_add_function;
	private LinearLayout ll_function;

	/**
	 * 发送消息
	 * 
	 */
	class SendMessage implements Runnable
	{
		/**
		 * Per-task copy handed over by sendMessage; it is also returned to mHandler in the bundle.
		 */
		private final String text;

		SendMessage(String text)
		{
			this.text = text;
		}

		@Override
		public void run()
		{
			// Set before the request and cleared by mHandler once the reply has been handled.
			Fw.isGroupChat = true;
			// The message comes from mHandler, so sendToTarget runs handleMessage on the main
			// thread, where views and mList are touched.
			android.os.Message msgs = mHandler.obtainMessage();
			String dataXml = null;
			try
			{
				// text is the message handed to this task when it was created.
				dataXml = getServiceData(text);
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			// obj is null when getServiceData failed; the bundle carries the text so mHandler
			// records the message this reply belongs to.
			msgs.obj = dataXml;
			Bundle bundle = new Bundle();
			bundle.putString("sendMsg", text);
			msgs.setData(bundle);
			msgs.sendToTarget();
		}
	}

	/**
	 * 发送语音文件
	 * 
	 */
	class SendVoice implements Runnable
	{

		@Override
		public void run()
		{
			// Sends the voice message record after the file upload succeeded; the server's reply
			// code ends up in arg1 for mSendHandler.
			android.os.Message msg = mSendHandler.obtainMessage();
			String result = null;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mk", "59");
			map.put("jsid", MainActivity.userID);
			map.put("jsxm", MainActivity.teacherName);
			map.put("type", "3");
			map.put("ms", "");
			// For a path ending in rec/abc.amr, type1 becomes amr and url becomes abc: the text
			// after the last dot, and the text between the last slash and the last dot.
			String suffix = voicePath.substring(voicePath.lastIndexOf(".") + 1,
					voicePath.length());
			map.put("type1", suffix);
			String name = voicePath.substring(
					voicePath.lastIndexOf("/") + 1, voicePath.lastIndexOf("."));
			map.put("url", name);
			map.put("bs", Ee.getDate());
			map.put("gid", groupID);
			map.put("gname", groupName);
			try
			{
				result = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (result != null)
			{
				msg.arg1 = Tool.analysisData(result);
			} else
			{
				msg.arg1 = 1000;
			}
			msg.sendToTarget();
		}
	}

	/**
	 * Reacts to broadcasts on this screen's action. A GroupNewMessage for the open group reloads
	 * mList from the log while this screen is in front, and any GroupName extra replaces the
	 * stored group name.
	 */
	class GroupMessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String dataXml = intent.getStringExtra("GroupChatActivity");// 服务传来的消息
			String newGroupName = intent.getStringExtra("GroupName");// 服务传来的群名
			String messageGroupID = intent.getStringExtra("groupID");// 服务传来的群ID

			System.out.println("BroadcastReceiver---->" + dataXml);
			if (dataXml != null)
			{
				if (dataXml.equals("GroupNewMessage"))
				{
					// messageGroupID must be present whenever dataXml is GroupNewMessage, since
					// equals is called on it.
					if (messageGroupID.equals(groupID))
					{
						// In the background nothing is reloaded and setGroupLook is not called;
						// initData does both when the screen is created again.
						if (Tool.getRunningActivityName(GroupChatActivity.this)
								.equals("com.example.teach.GroupChatActivity"))
						{// 只有在群聊界面时才能查看
							viewSqlite.setGroupLook(groupID);// 改变状态
							// Replaces mList with a fresh query instead of appending, so the list
							// matches the log table, including rows this screen added itself.
							mList = logSqlite.query(groupID);
							mAdapter.notifyDataSetChanged();
							mMsgs.setSelection(mList.size() - 1);
						}
					}
				}
			}
			if (newGroupName != null)
			{
				// Updates both the current name and the saved one, whatever group the broadcast
				// names; the title text is not changed here.
				tempGroupName = newGroupName;
				groupName = newGroupName;
			}
		}
	}

	/**
	 * 释放资源
	 */
	@Override
	protected void onDestroy()
	{
		// Unregisters the receiver registered in onCreate, cancels any pending stop callback and
		// releases a clip that is playing.
		unregisterReceiver(receiver);
		voiceStopHandler.removeCallbacks(voiceStopRunnable);
		if (mPlayer != null)
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Click handler for the settings and notice views when the group id or name is missing; it
	 * only shows a toast.
	 */
	class buttonClick implements OnClickListener
	{
		@Override
		public void onClick(View arg0)
		{
			Toast.makeText(ctx, "群ID为空，不能进行操作，请重新进入。", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Shows the send button and hides the function panel whenever the text is about to change,
	 * hides the button again when the text becomes empty, and warns once it passes 249 characters
	 * without cutting it.
	 */
	class textChanged implements TextWatcher
	{
		int touch_flag = 0;

		@Override
		public void afterTextChanged(Editable s)
		{
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			if (s == null || s.length() == 0)
			{
				mSendMsg.setVisibility(View.GONE);
			}
			if (s.length() > 249)
			{
				Toast.makeText(ctx, "已达输入最大限度", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
			ll_function.setVisibility(View.GONE);
			mSendMsg.setVisibility(View.VISIBLE);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{

		}
	}

	/**
	 * 分析数据 返回 对应int值（用来判断消息是否发送） 以便发送后对数据进行相应操作
	 */
	private int analysisData(String XmlStr)
	{
		// Parses a send reply with SendResultAnalytical. A parse error is only logged and
		// getResult is still returned, so the code reflects whatever the handler saw before the
		// failure.
		SAXParserFactory factory = SAXParserFactory.newInstance();

		SendResultAnalytical analysis = new SendResultAnalytical();
		try
		{
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			reader.setContentHandler(analysis);
			// 开始解析
			reader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e)
		{
			System.out.println("解析数据错误：" + e.getMessage());
		}
		return analysis.getResult();
	}

	class GetNotice implements Runnable
	{
		@Override
		public void run()
		{
			// Requests the group notice; a missing reply gives a null obj, which mNoticeHandler
			// reports as a failed query.
			android.os.Message msg = mNoticeHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mk", "55");
			map.put("jsid", MainActivity.userID);
			map.put("gid", groupID);
			map.put("type", "1");
			map.put("bs", Ee.getDate());
			String data = null;
			try
			{
				data = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (data != null)
			{
				msg.obj = analysisNoticeData(data);
			} else
			{
				msg.obj = null;
			}
			msg.sendToTarget();
		}
	}

	/**
	 * Parses a notice reply; as with analysisData, a parse error is logged and whatever the
	 * handler collected is still returned.
	 */
	private GroupListInfo analysisNoticeData(String XmlStr)
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();

		NoticeDataAnalytical analysis = new NoticeDataAnalytical();
		try
		{
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			reader.setContentHandler(analysis);
			// 开始解析
			reader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e)
		{
			System.out.println("解析数据错误：" + e.getMessage());
		}
		return analysis.getResult();
	}

	/**
	 * Callback for hiding a received voice row's unheard dot; getView registers one per received
	 * voice row through setHideRedDot.
	 */
	public interface HideRedDot
	{
		public void onSetVisibility();
	}

	public void setHideRedDot(HideRedDot hideRedDot)
	{
		this.hideRedDot = hideRedDot;
	}

	/**
	 * Requests the member list of the open group; the parsed list, or null, goes to
	 * mMembersHandler, which then acts on click.
	 */
	class GetMembers implements Runnable
	{
		@Override
		public void run()
		{
			android.os.Message msg = mMembersHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mk", "58");
			map.put("jsid", MainActivity.userID);
			map.put("gid", groupID);
			map.put("bs", Ee.getDate());
			String data = null;
			try
			{
				data = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (data != null)
			{
				msg.obj = analysisMembersData(data);
			} else
			{
				msg.obj = null;
			}
			msg.sendToTarget();
		}
	}

	/**
	 * Unlike the other parsers here, a parse error returns null, which mMembersHandler reports
	 * with its empty-reply toast.
	 */
	private List<MailListInfo> analysisMembersData(String XmlStr)
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();

		GroupMembersAnalysis analysis = new GroupMembersAnalysis();
		try
		{
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			reader.setContentHandler(analysis);
			// 开始解析
			reader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e)
		{
			System.out.println("解析数据错误：" + e.getMessage());
			return null;
		}
		return analysis.getListData();
	}
}
