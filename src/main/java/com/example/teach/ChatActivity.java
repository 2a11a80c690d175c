/*
 * Runs a one-to-one chat screen: it loads the conversation with the contact given by the "userID"
 * extra from the local chat-log database, shows it through an inner adapter, and sends text and
 * recorded voice to a TCP server. Text is sent on a worker thread that posts the server reply to
 * mHandler, which parses it and, on success or a parse failure, appends and stores the message
 * through setData. Voice is uploaded as a file first; an upload reply of "result0" starts
 * SendVoice, whose result reaches mSendHandler and insertData. A broadcast receiver reloads the
 * history when a new message from this contact is announced, and the isOpen flag coordinates
 * hiding the keyboard and the "+" panel across touch, scroll and button handlers.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.example.teach.analysis.SendResultAnalytical;
import com.example.teach.connectservice.TCP;
import com.example.teach.model.ChatMessage;
import com.example.teach.model.ChatMessage.Type;
import com.example.teach.service.Fw;
import com.example.teach.sqlite.ChatLogSqlite;
import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.tool.AudioRecorderButton;
import com.example.teach.tool.AudioRecorderButton.AudioFinishRecorderListner;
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
import java.io.InputStream;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@SuppressLint("HandlerLeak")
public class ChatActivity extends Activity implements OnClickListener
{

	/**
	 * Shown in place of layout when yuyin_bt switches to voice input; tvReturn swaps the two back.
	 */
	private RelativeLayout frameLayout;
	private LinearLayout traceroute_rootview;//整个聊天界面的根视图
	private RelativeLayout layout;//还原键盘
	private TextView tv_chat_people;//聊天的人名显示
	private ListView mMsgs;//聊天信息列表
	private ChatMessageAdapter mAdapter = new ChatMessageAdapter();//配置器
	/**
	 * Replaced wholesale by initData and NewMessageReceiver; the adapter reads this field on every
	 * call, so reassigning it and then calling notifyDataSetChanged is enough to show the new
	 * list.
	 */
	private List<ChatMessage> mDatas = new ArrayList<ChatMessage>();//聊天信息列表数据源
	private EditText mInputMsg;//聊天信息输入框
	private Button mSendMsg;//发送聊天按钮
	private TextView tv_top_return;//返回
	private String voicePath;//录音文件
	private TextView tvReturn;//新界面返回
	private PushPictureViewSqlite listSqlite=new PushPictureViewSqlite(this);//推送列表数据库封装类
	private ChatLogSqlite logSqlite=new ChatLogSqlite(this);//聊天记录数据库封装类
	/**
	 * Held per instance, so each ChatActivity keeps its own contact id.
	 */
	private String userID=null;//聊天人ID
	/**
	 * studentID and sendName identify this user and receiveName the contact; initData fills them
	 * from the intent or the stored log, and both send paths refuse to send while any of them, or
	 * userID, is empty.
	 */
	private String studentID=null;//本人的id
	private String sendName=null;//本人的name
	private String receiveName=null;//被聊天人的NAME
	/**
	 * Decides where tv_top_return and the back key lead: null calls onBackPressed,
	 * "MessageActivity" opens MessageActivity, and any other value opens Txl.
	 */
	private String maillist=null;//接收界面传递信息，通常来自哪个界面
	private InputMethodManager imm=null;//键盘输入法事件管理
	/**
	 * Set when the keyboard or the "+" panel is shown; each touch, scroll or row press that finds
	 * it true hides both, restores ADJUST_RESIZE and clears it, so it must be set whenever either
	 * one opens.
	 */
	private boolean isOpen=false;//输入法或功能区是否弹起标志
	/**
	 * Shared by the send path and mHandler: sendMessage stores the typed text here, and mHandler
	 * reloads it from the message bundle before setData reads it, so the stored text matches the
	 * reply being handled.
	 */
	private String sendMessage = null;  //要发送的聊天信息
	private Context ctx;
	private ImageLoader mLoader = ImageLoader.getInstance();
	private MediaPlayer mPlayer = null;
	private AudioRecorderButton mAudioRecorderButton;//录音控件
	private Button yuyin_bt;//录音和键盘切换按钮
	private DisplayImageOptions mOptions;
	private LinearLayout ll_photo;
	private LinearLayout ll_video;
	private ToastShow toastShow;
	private Toast toast;
	private ImageView btn_add_function; //“+”功能按钮
	private LinearLayout ll_function;
	/**
	 * Playback state shared by all voice rows: oldAnimview is the icon of the row now playing,
	 * isSendAnimview says whether that row is outgoing and so picks send_voice3 or receive_voice3
	 * as its idle image, and itemClick holds its position, or -1 when nothing plays.
	 */
	private View oldAnimview=null;
	private boolean isSendAnimview=true;
	private int itemClick=-1;
	private NewMessageReceiver receiver;
	/**
	 * initView must run before initData because initData writes to tv_chat_people, mMsgs and
	 * mSendMsg, and toastShow is created first because initData can show a toast. Rows are laid
	 * out only after onCreate returns, so mOptions is set before getView first reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		AppManager.getInstance().addActivity(this);
		toastShow=new ToastShow(toast);
		ctx = this;
		imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		initView();
		initData();	
		imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mLoader.init(ImageLoaderConfiguration.createDefault(ctx));
		// Loading, empty and failed images all show the launcher icon; RGB_565 bitmaps with
		// EXACTLY scaling keep memory use down, and results are cached in memory and on disk.
		mOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_launcher) // resource or drawable
		.showImageForEmptyUri(R.drawable.ic_launcher) // resource or drawable
		.showImageOnFail(R.drawable.ic_launcher) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		//注册广播接收器
		receiver = new NewMessageReceiver();
		IntentFilter filter=new IntentFilter();
		// Only broadcasts with this exact action string reach NewMessageReceiver.
		filter.addAction("com.example.teach.ChatActivity");
		// Unregistered in onDestroy, so the receiver lives exactly as long as this activity.
		registerReceiver(receiver, filter);
	}

	/**
	 * Records an outgoing text once its server reply is handled: it creates or updates the
	 * contact's push-list row with the latest text and time, appends a ChatMessage to mDatas,
	 * writes it to the chat log, clears the input and scrolls to the end. A non-empty error marks
	 * both the in-memory message and the log row with "Error", which makes the adapter show the
	 * resend area. The log columns studentID, sendID, sendName and nameinfo are filled only when
	 * the contact had no push-list row yet.
	 */
	@SuppressLint("SimpleDateFormat")
	private void setData(String error)
	{
		ContentValues cv=new ContentValues();
		if(!listSqlite.isHaveChat(userID))
		{
			cv.put("studentID", studentID);
			cv.put("sendID",userID);
			cv.put("sendName", sendName);
			cv.put("nameinfo", userID);
			ContentValues cvs=new ContentValues();
			cvs.put("url", userID);
			cvs.put("xsxm", receiveName);
			cvs.put("chatContent", sendMessage);
			cvs.put("time",AppManager.getDate());
			cvs.put("isLook", "yes");
			listSqlite.insert(cvs);
		}
		else
		{
			listSqlite.updateContent(userID,sendMessage,AppManager.getDate() ,true,null);
		}
		ChatMessage toMessage = new ChatMessage();
		toMessage.setDate(AppManager.getDate());

		if(!TextUtils.isEmpty(error)) toMessage.setSendError("Error");
		toMessage.setMsg(sendMessage);
		toMessage.setType(ChatMessage.Type.OUTCOMING);
		mDatas.add(toMessage);
		if(!TextUtils.isEmpty(error)) cv.put("sendError","Error" );
		cv.put("type", "out");
		cv.put("time", AppManager.getDate());
		cv.put("receiveName",userID );
		cv.put("message", sendMessage);
		logSqlite.insert(cv);	
		mInputMsg.setText("");	
		mAdapter.notifyDataSetChanged();	
		mMsgs.setSelection(mDatas.size() - 1);	
	}

	/**
	 * Reads the contact from the intent and loads its history; with no history the names come from
	 * the intent, otherwise from the stored log, with receiveName finally looked up in the push
	 * list by id. A missing or empty userID keeps the empty list from the field, hides the send
	 * button and shows a toast, then falls back to the intent names.
	 */
	private void initData() 
	{
		// ADJUST_RESIZE makes the window shrink above the keyboard so the list and input bar stay
		// visible instead of being covered.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		Intent getIntent=getIntent();
		userID=getIntent.getStringExtra("userID");//聊天人的ID
		maillist=getIntent.getStringExtra("maillist");
		if(userID!=null&&!userID.isEmpty())
		{
			mDatas=logSqlite.query(userID);		
			listSqlite.setLook(userID);
		}
		else
		{
			toastShow.toastShow("联系人名字为空", ctx);
			mSendMsg.setVisibility(View.GONE);
		}
		//如果聊天记录为空，则从Intent获取相关信息
		if(mDatas.isEmpty())
		{
			receiveName=getIntent.getStringExtra("receiveName");
			studentID=getIntent.getStringExtra("studentID");
			sendName=getIntent.getStringExtra("sendName");
		}
		//如果聊天记录不为空，从消息记录数据库查询相关信息
		else
		{
			// The stored log supplies ids and names for the whole conversation, and userID is
			// overwritten with its sendID; the receiveName read from the log is then replaced by
			// the push-list lookup.
			ChatMessage c=logSqlite.querySendInfo(userID);//从数据库进入一个聊天记录信息
			studentID=c.getStudentID();
			userID=c.getSendID();
			sendName=c.getSendName();
			receiveName=c.getReveiceName();
			receiveName=listSqlite.checkNameAccordingToID(userID);
		}
		tv_chat_people.setText(receiveName);
		mMsgs.setAdapter(mAdapter);
		mMsgs.setSelection(mDatas.size() - 1);
	} 
	/**
	 * 获取键盘高度
	 */
	private int getSharedPreferencesKeyboard(){
		SharedPreferences sp = getSharedPreferences("teachSharedPreferences",
				Activity.MODE_PRIVATE);
		return sp.getInt("Keyboard", 629);
	}
	//发送文字请求
	private void sendMessage(String toMsg) 
	{
		sendMessage = toMsg;
		if(TextUtils.isEmpty(toMsg))
		{
			Toast.makeText(ctx, "发送消息不能为空！", Toast.LENGTH_SHORT).show();
		}
		else
		{
			Thread thread = new Thread(new SendMessage(toMsg));
			thread.start();			
		}
	}
	//发送文字信息
	class SendMessage implements Runnable
	{
		/**
		 * The text to send, fixed when the runnable is created.
		 */
		private String msg;
		public SendMessage(String toMsg)
		{
			msg = toMsg;
		}
		/**
		 * Runs off the main thread: it checks userID, studentID, sendName and receiveName in that
		 * order and reports the first empty one as an Integer 100 to 103 in msg.obj, for example
		 * an empty studentID gives 101 and the toast "studentID为空". Otherwise obj is the server
		 * reply, or null if the exchange failed. The text always travels in the bundle under
		 * "sendMessage", and Fw.isChat is raised here and lowered again by mHandler.
		 */
		@Override
		public void run() 
		{
			Fw.isChat = true;
			Message msgs = mHandler.obtainMessage();
			String dataXml = null;
			if(TextUtils.isEmpty(userID))
			{
				msgs.obj = 100;
			}
			else if(TextUtils.isEmpty(studentID))
			{
				msgs.obj = 101;
			}
			else if(TextUtils.isEmpty(sendName))
			{
				msgs.obj = 102;
			}
			else if(TextUtils.isEmpty(receiveName))
			{
				msgs.obj = 103;
			}
			else
			{
				try 
				{
					dataXml = getServiceData(msg);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				} 
				catch (ClassNotFoundException e) 
				{
					e.printStackTrace();
				}
				msgs.obj = dataXml;
			}
			msgs.getData().putString("sendMessage", msg);
			msgs.sendToTarget();
		}	
	}
	//通过Tcp方式发送聊天消息
	private String getServiceData(String msg) throws IOException,
			ClassNotFoundException {
		// Builds a jsxx/js XML request carrying mk 41, sender id, text, recipient id, timestamp
		// and both names, wraps it as a serialized Java String and exchanges one line with the
		// server at MainActivity.tcpIP and tcpIfoPort. The reply is unwrapped in reverse order and
		// returned; null means no reply, an undecodable reply, or a serialized object that is not
		// a String.
		int Timeout = 2000;
		String DataStr = null;
		// 发送数据
		Document document = DocumentHelper.createDocument();
		String mkValue = "41";
		Element root = document.addElement("jsxx");
		Element student = root.addElement("js");
		Element mkElement = student.addElement("mk");
		mkElement.setText(mkValue);
		Element jsidElement = student.addElement("jsid");
		jsidElement.setText(studentID);
		Element msElement = student.addElement("ms");
		msElement.setText(msg);
		Element toidElement = student.addElement("toid");
		toidElement.setText(userID);
		Element bsElement = student.addElement("bs");
		bsElement.setText(AppManager.getDate());
		Element fxmElement = student.addElement("fxm");
		fxmElement.setText(sendName);
		Element sxmElement = student.addElement("sxm");
		sxmElement.setText(receiveName);
		String xml = document.asXML();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = null;
		try {
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			objectOutputStream.writeObject(xml);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// writeObject has turned the XML into Java serialization bytes; ISO-8859-1 maps each byte
		// to one char without loss, and URL encoding then makes the result a single line of plain
		// ASCII for println. For example byte 0xAC becomes char U+00AC and then "%C2%AC".
		String serStr = null;
		try {
			serStr = byteArrayOutputStream.toString("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			serStr = java.net.URLEncoder.encode(serStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			objectOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println(xml);
		String data = null;
		Socket socket = null;
		OutputStream out = null;
		PrintWriter output = null;
		BufferedReader input = null;
		try {
			socket = new Socket();
			// The 2000 ms timeout applies to connecting and to each wait in readLine below.
			socket.connect(new InetSocketAddress(MainActivity.tcpIP,
					MainActivity.tcpIfoPort), Timeout);
			socket.setSoTimeout(Timeout);
			out = socket.getOutputStream();
			output = new PrintWriter(out, true);
			// println ends the request with a line separator, and the reply is read as a single
			// line; anything after its first line terminator is ignored.
			output.println(serStr);
			input = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			data = input.readLine();
		} catch (SocketTimeoutException tex) {
			System.out.println("连接超时了--->" + Timeout);
		} catch (Exception err) {
			System.out.println("服务器连接出错了--->" + err.getMessage());
		} finally {
			try {
				socket.close();
				out.close();
				output.close();
				input.close();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		// No line at all, from a timeout, a connection error or a closed stream, returns null,
		// which mHandler reports as empty data.
		if (null == data) {
			DataStr = null;
		} else {
			// Reverses the request encoding: URL-decode, turn the chars back into the original
			// bytes with ISO-8859-1, then deserialize. A failure in any of these steps leaves
			// object null, and a non-String object is dropped, so the method returns null in both
			// cases.
			String redStr = null;
			try {
				redStr = java.net.URLDecoder.decode(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ByteArrayInputStream byteArrayInputStream = null;
			try {
				byteArrayInputStream = new ByteArrayInputStream(
						redStr.getBytes("ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ObjectInputStream objectInputStream = null;
			try {
				objectInputStream = createStringInputStream(
						byteArrayInputStream);
			} catch (Exception e) {
			}
			Object object = null;
			try {
				object = objectInputStream.readObject();
			} catch (Exception e) {
			}
			try {
				if (object instanceof String) {
					DataStr = (String) object;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("tcp信息返回数据：：：：：：：：：：" + DataStr);
		}
		return DataStr;
	}
	//只允许读取字符串的对象输入流
	private static ObjectInputStream createStringInputStream(InputStream in) throws IOException {
		// A serialized String has its own stream tag and never reaches resolveClass, so it reads
		// normally, while any object needing a class descriptor other than java.lang.String, or
		// any proxy class, makes readObject fail with InvalidClassException.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in stream");
			}
		};
	}
	//发送语音请求
	class SendVoice implements Runnable 
	{
		/**
		 * Checks the same four fields as SendMessage and reports codes 100 to 103 in arg1, then
		 * sends a key/value request through TCPNewSendAndReceive; its sender id and name come from
		 * MainActivity.userID and teacherName, not from studentID and sendName. The reply is
		 * reduced to a code by Tool.analysisData, a null reply becomes 1000, and mSendHandler
		 * turns the code into a toast and, for 0 or 1, a stored record.
		 */
		@Override
		public void run() 
		{
			try
			{
				Message msg = mSendHandler.obtainMessage();
				String result = null;
				if(TextUtils.isEmpty(userID))
				{
					msg.arg1 = 100;
				}
				else if(TextUtils.isEmpty(studentID))
				{
					msg.arg1 = 101;
				}
				else if(TextUtils.isEmpty(sendName))
				{
					msg.arg1 = 102;
				}
				else if(TextUtils.isEmpty(receiveName))
				{
					msg.arg1 = 103;
				}
				else
				{
					//发送数据
					HashMap<String, String> map = new HashMap<String,String>();
					map.put("mk", "60");
					map.put("id",MainActivity.userID);
					map.put("name", MainActivity.teacherName);
					map.put("bs",AppManager.getDate());
					map.put("toid", userID);
					map.put("toname", receiveName);
					map.put("im", "2");
					// Both values come from voicePath as it is when this runs: for
					// "/sdcard/rec/a12.amr" the type is "amr" and fileid is "a12", the file name
					// without folder or extension.
					String suffix = voicePath.substring(voicePath.lastIndexOf(".") + 1);
					map.put("type", suffix);
					String voiceName = voicePath.substring(voicePath.lastIndexOf("/") + 1,voicePath.lastIndexOf("."));
					map.put("fileid", voiceName);
					try
					{
						result=TCPNewSendAndReceive.SendAndReceive(map);
					} 
					catch (Exception e) 
					{					
						e.printStackTrace();
					}
					if(result!=null)
					{
						msg.arg1=Tool.analysisData(result);
					}
					else
					{
						msg.arg1=1000;
					}
				}
				msg.sendToTarget();
			}
			catch(Exception e)
			{

			}	
		}
	}
	//通过Tcp方式发送音频信息
	private String getSendVoiceServiceData() throws IOException,
	ClassNotFoundException {
		// Sends a whole recording inline: the file is Base64-encoded into a tcp/photo XML request
		// with mk 60, im 2 and the file extension as type, then pushed through the same serialize,
		// ISO-8859-1 and URL-encode chain as getServiceData, over TCP.TCPConnectService to
		// oldTcpPort. Any failure returns null, and the printf calls time each stage in
		// milliseconds.
		long start = System.currentTimeMillis();
		String baseStr = Tool.encodeBase64File(voicePath);
		long end = System.currentTimeMillis();
		System.out.printf("time spent 转64 : %dms\n", end-start);
		String suffix = voicePath.substring(voicePath.lastIndexOf(".") + 1,voicePath.length());
		// 发送数据
		Document document = DocumentHelper.createDocument();
		String mkValue = "60";
		Element root = document.addElement("tcp");
		Element student = root.addElement("photo");
		Element mkElement = student.addElement("mk");
		mkElement.setText(mkValue);
		Element idElement = student.addElement("id");
		idElement.setText(studentID);
		Element nameElement = student.addElement("name");
		nameElement.setText(sendName);
		Element bsElement = student.addElement("bs");
		bsElement.setText(AppManager.getDate());
		Element toidElement = student.addElement("toid");
		toidElement.setText(userID);
		Element tonameElement = student.addElement("toname");
		tonameElement.setText(receiveName);
		Element imElement = student.addElement("im");
		imElement.setText("2");
		Element typeElement = student.addElement("type");
		typeElement.setText(suffix);
		Element photo1Element = student.addElement("photo1");
		photo1Element.setText(baseStr);		
		Element type1Element = student.addElement("type1");
		type1Element.setText("无");
		Element abbreviationsElement = student.addElement("Abbreviations");
		abbreviationsElement.setText("无");		
		long xmlStart = System.currentTimeMillis();
		String xml = document.asXML();
		long xmlEnd = System.currentTimeMillis();
		System.out.printf("time spent 和 : %dms\n", xmlEnd-xmlStart);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream;
		try 
		{
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(xml);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return null;
		}
		String serStr;
		try
		{
			serStr = byteArrayOutputStream.toString("ISO-8859-1");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			return null;
		}
		long encodeStart = System.currentTimeMillis();
		try
		{
			serStr = URLEncoder.encode(serStr, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			return null;
		}
		long encodeTime = System.currentTimeMillis() - encodeStart;
		System.out.printf("time spent 转utf-8 : %dms\n", encodeTime);
		try 
		{
			objectOutputStream.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		try 
		{
			byteArrayOutputStream.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		long sendStart = System.currentTimeMillis();
		Object read = null;
		// 程序链接服务器发送指令获取数据
		try 
		{
			TCP tcp = new TCP();
			// URL encoding has already turned every CR or LF in the request into escapes, so the
			// appended "\r\n" before "end" is the only raw line break in what is sent.
			String dataStr = tcp.TCPConnectService(MainActivity.tcpIP,MainActivity.oldTcpPort, (serStr + "\r\n" + "end"));
			String redStr = null;
			redStr = java.net.URLDecoder.decode(dataStr, "UTF-8");
			
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
			ObjectInputStream objectInputStream = createStringInputStream(byteArrayInputStream);
			read = objectInputStream.readObject();
			System.out.println("发送图片返回信息：：：：：：：：：："+ (String)read);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		long sendTime = System.currentTimeMillis() - sendStart;
		System.out.printf("time spent 发送 : %dms\n", sendTime);
		return (String)read;
	}	
	//事件处理
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		// Routes by maillist exactly as onKeyDown does: null goes back, "MessageActivity" opens
		// MessageActivity, and "CommunicationActivity", "student", "teacher" or any other value
		// open Txl.
		case R.id.tv_top_return://左返回键
			if(maillist==null)
			{
				onBackPressed();
			}
			else if(maillist.equals("CommunicationActivity"))
			{
				Intent intent=new Intent(ctx,Txl.class);
				startActivity(intent);
			}
			else if(maillist.equals("student"))
			{			
				startActivity(new Intent(ctx, Txl.class));
			}
			else if(maillist.equals("teacher"))
			{			
				startActivity(new Intent(ctx, Txl.class));
			}
			else if(maillist.equals("MessageActivity"))
			{			
				startActivity(new Intent(ctx, MessageActivity.class));
			}
			else
			{			
				startActivity(new Intent(ctx, Txl.class));
			}
			break;
		case R.id.id_send_msg://输入法中文字发送
			// The field is set here and again inside sendMessage, so it holds the latest typed
			// text even when that text is empty.
			sendMessage = mInputMsg.getText().toString();
			sendMessage(sendMessage);
			break;
		case R.id.btn_add_function: // 点击"+"功能按钮
			// Hides the keyboard and shows the panel at the stored keyboard height so the screen
			// keeps the same layout; ADJUST_PAN stops the window from resizing while the panel is
			// up, and isOpen lets the next outside touch or scroll close it.
			mInputMsg.clearFocus();
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			ll_function.getLayoutParams().height = getSharedPreferencesKeyboard();
			ll_function.setVisibility(View.VISIBLE);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			mMsgs.setSelection(mDatas.size() - 1);
			isOpen = true;
			break;
		case R.id.ll_photo:
			// The photo and video screens receive the chat identity under other keys: studentID
			// goes as "sendId" and userID as "receiveId", with "choice" naming this screen and
			// maillist passed on unchanged.
			Intent intent = new Intent(ctx,PhotoActivity.class);
			intent.putExtra("choice", "ChatActivity");
			intent.putExtra("maillist", maillist);
			intent.putExtra("sendId", studentID);
			intent.putExtra("sendName", sendName);
			intent.putExtra("receiveId", userID);
			intent.putExtra("receiveName", receiveName);
			 startActivity(intent);
			 break;
		case R.id.ll_video: 
			Intent intents=new Intent(ctx, VideoActivity.class);
			intents.putExtra("choice", "ChatActivity");
			intents.putExtra("maillist", maillist);
			intents.putExtra("sendId", studentID);
			intents.putExtra("sendName", sendName);
			intents.putExtra("receiveId", userID);
			intents.putExtra("receiveName", receiveName);
			startActivity(intents);
			break;
		default:
			break;
		}		
	}
	//信息列表信息适配器
	class ChatMessageAdapter extends BaseAdapter
	{
		/**
		 * Scratch references reassigned on each getView call; they hold no per-row state, and the
		 * click listeners use the final locals and position captured in getView instead.
		 */
		private LinearLayout ll_send_error;
		private TextView tv_my_name;
		private TextView tv_maillist_name;
		private ImageView iv_send_photo;
		private ImageView iv_receive_photo;
		private ImageView iv_is_success;
		private LinearLayout voice;
		private TextView tv_voice_time;
		private TextView mDate;
		private TextView mMsg;
		private LinearLayout ll_item;

		@Override
		public int getCount() 
		{
			// A null list counts as empty instead of failing.
			return mDatas == null ? 0 : mDatas.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public int getItemViewType(int position) 
		{

			// Type 0 is INCOMING and every other type counts as 1; getView picks the receive or
			// send layout from this value.
			ChatMessage chatMessage = mDatas.get(position);

			if (chatMessage.getType() == Type.INCOMING) 
			{
				return 0;
			} else 
			{
				return 1;
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// Inflates a new row on every call and ignores convertView, so rows are not recycled.
			// The row kind is picked in this order: voice path, text, video path, photo path, and
			// otherwise a bare incoming row showing only the date.
			View view;
			final ChatMessage chatMessage = mDatas.get(position);
			LayoutInflater mInflater = LayoutInflater.from(ctx);
			if (chatMessage.getVoicePath() != null) 
			{
				// 语音消息
				if (getItemViewType(position) == 0) 
				{
					view = mInflater.inflate(R.layout.item_receive_voice, parent, false);
				} 
				else 
				{
					view = mInflater.inflate(R.layout.item_send_voice, parent, false);
				}

				final View voiceAnimView = view.findViewById(R.id.id_recoder_anim);
				final ImageView iv_not_hear = (ImageView) view.findViewById(R.id.iv_not_hear);
				tv_voice_time = (TextView) view.findViewById(R.id.tv_voice_time);
				// One space per whole second pads the bubble label: 3500 ms gives three spaces and
				// "3\"", with the spaces after the number for incoming rows and before it for
				// outgoing ones. When the stored time is 0 the padding stays empty on this pass,
				// while the label already uses the length measured below.
				String voiceLengthSpace="";
				for(int i=0;i<(chatMessage.getVoiceTime()/1000);i++)
				{
					voiceLengthSpace+=" ";
				}
				// A stored time of 0 is replaced by the clip length read through MediaPlayer and
				// written back into the list item, so later passes reuse it.
				if(chatMessage.getVoiceTime()==0)
				{
					MediaPlayer mp = MediaPlayer.create(ctx,Uri.parse(chatMessage.getVoicePath()));
					int duration = mp.getDuration();
					mp.release();
					mDatas.get(position).setVoiceTime(duration);
					chatMessage.setVoiceTime(duration);
				}
				if (getItemViewType(position) == 0) 
				{
					mDate = (TextView) view.findViewById(R.id.id_form_voice_date);
					tv_maillist_name = (TextView) view.findViewById(R.id.tv_maillist_name);
					tv_maillist_name.setText(receiveName);
					tv_voice_time.setText(chatMessage.getVoiceTime()/1000+"\""+voiceLengthSpace);
					if(chatMessage.isVoiceIsPlay())
					{
						iv_not_hear.setVisibility(View.GONE);
					}
				} 
				else
				{
					mDate = (TextView) view.findViewById(R.id.id_to_voice_date);
					tv_my_name = (TextView) view.findViewById(R.id.tv_my_name);
					tv_my_name.setText(sendName);
					tv_voice_time.setText(voiceLengthSpace+chatMessage.getVoiceTime()/1000+"\"");
					if(chatMessage.getSendError()!=null&&chatMessage.getSendError().equals("Error"))
					{
						ll_send_error = (LinearLayout) view.findViewById(R.id.ll_send_error);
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
				voice = (LinearLayout) view.findViewById(R.id.fl_voice);
				voice.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{	
						// Tapping another row while one plays first stops that player and resets
						// its icon through oldAnimview; tapping the playing row again, or tapping
						// while nothing plays, skips this. Example: row 2 playing, tap on row 5,
						// row 2 stops, mPlayer becomes null and row 5 starts below.
						if(itemClick==-1||itemClick==position)
						{

						}
						else
						{
							voiceStopHandler.removeCallbacks(voiceStopRunnable);
							itemClick=-1;
							if(isSendAnimview)
							{
								oldAnimview.setBackgroundResource(R.drawable.send_voice3);
							}
							else
							{
								oldAnimview.setBackgroundResource(R.drawable.receive_voice3);
							}
							mPlayer.stop();
							mPlayer.release();
							mPlayer = null;
						}
						if (chatMessage.getVoicePath() != null) 
						{
							// mPlayer still set here means the playing row itself was tapped, so
							// this tap only stops it.
							if (mPlayer != null) 
							{
								voiceStopHandler.removeCallbacks(voiceStopRunnable);
								itemClick=-1;
								if(isSendAnimview)
								{
									voiceAnimView.setBackgroundResource(R.drawable.send_voice3);
								}
								else
								{
									voiceAnimView.setBackgroundResource(R.drawable.receive_voice3);
								}
								mPlayer.stop();
								mPlayer.release();
								mPlayer = null;
							}		
							else
							{	
								// Starting playback records this row as the playing one; for
								// incoming clips it also hides iv_not_hear, sets the in-memory
								// played flag and stores it through modifyNotHear by message id.
								itemClick=position;
								oldAnimview=voiceAnimView;
								mPlayer = new MediaPlayer();
								if(getItemViewType(position)==0)
								{
									isSendAnimview=false;
									voiceAnimView.setBackgroundResource(R.drawable.receive_voice_play_anim);//动画
									iv_not_hear.setVisibility(View.GONE);
									mDatas.get(position).setVoiceIsPlay(true);
									logSqlite.modifyNotHear(chatMessage.getId()); //标记已经播放
								}
								else
								{
									isSendAnimview=true;
									voiceAnimView.setBackgroundResource(R.drawable.send_voice_play_anim);//动画
								}
								AnimationDrawable animationDrawable = (AnimationDrawable) voiceAnimView.getBackground();
								animationDrawable.start();
								try 
								{
									try 
									{
										mPlayer.setDataSource(chatMessage.getVoicePath());
										mPlayer.prepare();
										mPlayer.start();
										// The stop is scheduled for the clip's stored length, so
										// voiceStopRunnable resets the icon and releases the
										// player when the clip ends; return skips the failure
										// cleanup below.
										voiceStopHandler.postDelayed(voiceStopRunnable,chatMessage.getVoiceTime());
										return;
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
								} 
								catch (Exception e)
								{

								}	
								// Reached only when the clip could not be prepared or started.
								animationDrawable.stop();
								itemClick=-1;
								if(isSendAnimview)
								{
									voiceAnimView.setBackgroundResource(R.drawable.send_voice3);
								}
								else
								{
									voiceAnimView.setBackgroundResource(R.drawable.receive_voice3);
								}
								mPlayer.release();
								mPlayer = null;
								Toast.makeText(ctx, "录音文件出错，不能播放", Toast.LENGTH_SHORT).show();
							}
						} 
						else 
						{
							Toast.makeText(ctx, "录音文件出错，不能播放", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			else if(chatMessage.getMsg()!=null)
			{
				if (getItemViewType(position) == 0) 
				{
					view = mInflater.inflate(R.layout.item_receive_msg, parent, false);
					tv_maillist_name = (TextView) view.findViewById(R.id.tv_maillist_name);
					tv_maillist_name.setText(receiveName);
					mDate = (TextView) view.findViewById(R.id.id_form_msg_date);
					mMsg = (TextView) view.findViewById(R.id.id_from_msg_info);
				} 
				else 
				{
					view = mInflater.inflate(R.layout.item_send_msg, parent, false);
					mDate = (TextView) view.findViewById(R.id.id_to_msg_date);
					mMsg = (TextView) view.findViewById(R.id.id_to_msg_info);
					tv_my_name = (TextView) view.findViewById(R.id.tv_my_name);
					tv_my_name.setText(sendName);
					if(chatMessage.getSendError()!=null&&chatMessage.getSendError().equals("Error"))
					{
						ll_send_error=(LinearLayout) view.findViewById(R.id.ll_send_error);
						ll_send_error.setVisibility(View.VISIBLE);
						ll_send_error.setOnClickListener(new OnClickListener() 
						{
							@Override
							public void onClick(View arg0) 
							{
								// Retry for a failed text: the log row is addressed by the
								// message's date, the error mark is cleared in memory, and the
								// text goes through sendMessage again, so a successful retry
								// appends a new entry through setData rather than editing this
								// row.
								logSqlite.update(chatMessage.getDate());
								chatMessage.setSendError(null);
								mDatas.set(position, chatMessage);
								sendMessage(chatMessage.getMsg());
							}
						});
					}
				}
				mMsg.setText(chatMessage.getMsg());
			}
			else if(chatMessage.getVideoPath()!=null)
			{
				if (getItemViewType(position) == 0) 
				{
					// Videos reuse the photo layouts: photoPath is shown as the thumbnail and a
					// tap opens PlayVideoActivity with the video path, while the play icon is left
					// as the layout sets it.
					view = mInflater.inflate(R.layout.item_receive_photo, parent, false);
					tv_maillist_name = (TextView) view.findViewById(R.id.tv_maillist_name);
					tv_maillist_name.setText(receiveName);
					mDate = (TextView) view.findViewById(R.id.id_form_msg_date);
					iv_receive_photo = (ImageView) view.findViewById(R.id.iv_receive_photo);
					mLoader.displayImage("file://"+chatMessage.getPhotoPath(), iv_receive_photo, mOptions);
					iv_receive_photo.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{	
							Intent intent=new Intent(ctx, PlayVideoActivity.class);
							intent.putExtra("PlayVideo", mDatas.get(position).getVideoPath());
							startActivity(intent);
						}
					});
				} 
				else 
				{
					view = mInflater.inflate(R.layout.item_send_photo, parent, false);
					mDate = (TextView) view.findViewById(R.id.id_to_msg_date);
					iv_send_photo = (ImageView) view.findViewById(R.id.iv_send_photo);
					iv_is_success = (ImageView) view.findViewById(R.id.iv_is_success);
					tv_my_name = (TextView) view.findViewById(R.id.tv_my_name);
					tv_my_name.setText(sendName);
					mLoader.displayImage("file://"+chatMessage.getPhotoPath(), iv_send_photo, mOptions);
					if (!chatMessage.isSendSuccess()) {
						iv_is_success.setVisibility(View.VISIBLE);
					}
					iv_send_photo.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							Intent intent=new Intent(ctx, PlayVideoActivity.class);
							intent.putExtra("PlayVideo", mDatas.get(position).getVideoPath());
							startActivity(intent);
						}
					});
					if(chatMessage.getSendError()!=null&&chatMessage.getSendError().equals("Error"))
					{
						ll_send_error = (LinearLayout) view.findViewById(R.id.ll_send_error);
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
			}
			else if (chatMessage.getPhotoPath() != null) 
			{
				//图片消息 
				if (getItemViewType(position) == 0) 
				{
					view = mInflater.inflate(R.layout.item_receive_photo, parent, false);
					tv_maillist_name = (TextView) view.findViewById(R.id.tv_maillist_name);
					tv_maillist_name.setText(receiveName);
					mDate = (TextView) view.findViewById(R.id.id_form_msg_date);
					iv_receive_photo = (ImageView) view.findViewById(R.id.iv_receive_photo);
					ImageView iv_play_icon=(ImageView)view.findViewById(R.id.iv_play_icon);
					// Plain photos hide the play icon that the shared photo layout carries for
					// videos.
					iv_play_icon.setVisibility(View.GONE);
					mLoader.displayImage("file://"+chatMessage.getPhotoPath(), iv_receive_photo, mOptions);
					iv_receive_photo.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							Intent intent=new Intent(ctx, ImageMagnificationActivity.class);
							intent.putExtra("choice", "ChatActivity");
							intent.putExtra("userID",userID);
							intent.putExtra("maillist", maillist);
							intent.putExtra("file", mDatas.get(position).getPhotoPath());
							startActivity(intent);
						}
					});
				} 
				else 
				{
					view = mInflater.inflate(R.layout.item_send_photo, parent, false);
					mDate = (TextView) view.findViewById(R.id.id_to_msg_date);
					iv_send_photo = (ImageView) view.findViewById(R.id.iv_send_photo);
					iv_is_success = (ImageView) view.findViewById(R.id.iv_is_success);
					ImageView iv_play_icon=(ImageView)view.findViewById(R.id.iv_play_icon);
					iv_play_icon.setVisibility(View.GONE);
					tv_my_name = (TextView) view.findViewById(R.id.tv_my_name);
					tv_my_name.setText(sendName);
					mLoader.displayImage("file://"+chatMessage.getPhotoPath(), iv_send_photo, mOptions);
					if (!chatMessage.isSendSuccess()) {
						iv_is_success.setVisibility(View.VISIBLE);
					}
					iv_send_photo.setOnClickListener(new OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							Intent intent=new Intent(ctx, ImageMagnificationActivity.class);
							intent.putExtra("choice", "ChatActivity");
							intent.putExtra("userID",userID);
							intent.putExtra("maillist", maillist);
							intent.putExtra("file", mDatas.get(position).getPhotoPath());
							startActivity(intent);
						}
					});
					if(chatMessage.getSendError()!=null&&chatMessage.getSendError().equals("Error"))
					{
						ll_send_error = (LinearLayout) view.findViewById(R.id.ll_send_error);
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
			}
			else
			{
				// A message with no voice, text, video or photo path gets an incoming text layout
				// with only its date filled in.
				view = mInflater.inflate(R.layout.item_receive_msg, parent, false);
				mDate = (TextView) view.findViewById(R.id.id_form_msg_date);
			}


			ll_item = (LinearLayout) view.findViewById(R.id.ll_item);
			// Returning false leaves the event unconsumed, so scrolling and taps on the bubbles
			// still work; the listener only collapses an open keyboard or panel on the first
			// press.
			ll_item.setOnTouchListener(new OnTouchListener()
			{  
				@Override  
				public boolean onTouch(View v, MotionEvent event) 
				{  
					switch (event.getAction()) 
					{	
					case MotionEvent.ACTION_DOWN:
						if(isOpen)
						{
							mInputMsg.clearFocus();
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
							ll_function.setVisibility(View.GONE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 隐藏键盘
							isOpen = false;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:
						break;
					}
					return false;
					}});
					// Messages without a date show "未知", meaning unknown.
					String time = "未知";
					if (!TextUtils.isEmpty(chatMessage.getDate())) {
						time = chatMessage.getDate();
					}
					mDate.setText(time);
					return view;
		}
	}
	
	/**
	 * Created on the main thread, so voiceStopRunnable runs on that thread alongside the click
	 * handlers that change the same playback fields.
	 */
	final Handler voiceStopHandler = new Handler();
	/**
	 * Ends the current clip: it clears itemClick, restores the idle icon on oldAnimview according
	 * to isSendAnimview and releases mPlayer; it does nothing when a tap has already stopped
	 * playback.
	 */
	Runnable voiceStopRunnable = new Runnable()
	{
		public void run() 
		{
			if(mPlayer!=null)
			{
				voiceStopHandler.removeCallbacks(voiceStopRunnable);
				itemClick=-1;
				if(isSendAnimview)
				{
					oldAnimview.setBackgroundResource(R.drawable.send_voice3);
				}
				else
				{
					oldAnimview.setBackgroundResource(R.drawable.receive_voice3);
				}
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
		}
	};
	/**
	 * 返回按键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is routed; repeats from a held key fall through to the default
		// handling. Returning true keeps the system from also closing the activity, except when
		// maillist is null and onBackPressed does so.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if(maillist==null)
			{
				onBackPressed();
			}
			else if(maillist.equals("CommunicationActivity"))
			{
				Intent intent=new Intent(ctx,Txl.class);
				startActivity(intent);
			}
			else if(maillist.equals("student"))
			{			
				startActivity(new Intent(ctx, Txl.class));
			}
			else if(maillist.equals("teacher"))
			{			
				startActivity(new Intent(ctx, Txl.class));
			}
			else if(maillist.equals("MessageActivity"))
			{			
				startActivity(new Intent(ctx, MessageActivity.class));
			}
			else
			{			
				startActivity(new Intent(ctx, Txl.class));
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	//界面初始化
	@SuppressWarnings("deprecation")
	private void initView() 
	{
		// Looks up the views and wires the listeners. Text mode shows layout with the input bar,
		// voice mode shows frameLayout with the recorder, and each path that collapses the
		// keyboard or panel also clears isOpen.
		traceroute_rootview = (LinearLayout) findViewById(R.id.traceroute_rootview);
		traceroute_rootview.setOnClickListener(this);
		layout=(RelativeLayout)findViewById(R.id.id_ly_bottom);
		layout.setFocusableInTouchMode(true);
		layout.setFocusable(true);
		ll_function=(LinearLayout)findViewById(R.id.ll_function);
		ll_photo=(LinearLayout)findViewById(R.id.ll_photo);
		ll_video=(LinearLayout)findViewById(R.id.ll_video);
		btn_add_function = (ImageView) findViewById(R.id.btn_add_function);
		frameLayout=(RelativeLayout)findViewById(R.id.frameLayout);
		mMsgs = (ListView) findViewById(R.id.id_listview_msgs); 
		mMsgs.setOnScrollListener(new ScrollListener());

		mInputMsg = (EditText) findViewById(R.id.id_input_msg);
		mInputMsg.setSingleLine(false);
		// The input grows to at most seven lines and then scrolls.
		mInputMsg.setMaxLines(7);
		mInputMsg.setOnFocusChangeListener(new OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Gaining focus marks the keyboard as open and scrolls to the newest message so it
				// stays in view above the keyboard.
				if(hasFocus)
				{
					mMsgs.setSelection(mDatas.size() - 1);	
					mInputMsg.requestFocus();
					isOpen=true;
				}
			}
		});
		mInputMsg.addTextChangedListener(new textChanged());
		mSendMsg = (Button) findViewById(R.id.id_send_msg);	
		btn_add_function = (ImageView) findViewById(R.id.btn_add_function);
		ll_photo.setOnClickListener(this);
		ll_video.setOnClickListener(this);
		btn_add_function.setOnClickListener(this);
		mSendMsg.setOnClickListener(this);
		yuyin_bt=(Button)findViewById(R.id.yuyin_bt);

		tv_top_return = (TextView) findViewById(R.id.tv_top_return);
		tv_chat_people = (TextView) findViewById(R.id.tv_chat_people);
		TextPaint tp = tv_chat_people.getPaint();
		tp.setFakeBoldText(true);
		tv_top_return.setOnClickListener(this);
		tvReturn=(TextView) findViewById(R.id.tv_return);
		tvReturn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				layout.setVisibility(View.VISIBLE);
				frameLayout.setVisibility(View.GONE);
				mInputMsg.requestFocus();
				// SHOW_FORCED brings the keyboard up straight away on returning from voice mode,
				// and isOpen is set so the next outside touch hides it.
				imm.showSoftInput(mInputMsg, InputMethodManager.SHOW_FORCED);
				isOpen=true;
			}
		});
		yuyin_bt.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Voice mode hides the text bar and the "+" panel, restores ADJUST_RESIZE and
				// clears isOpen.
				layout.setVisibility(View.GONE);
				frameLayout.setVisibility(View.VISIBLE);
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				if (ll_function.getVisibility() == View.VISIBLE) 
				{
					ll_function.setVisibility(View.GONE);
				}
				isOpen=false;
			}
		});
		//背景的touch监听事件
		traceroute_rootview.setOnTouchListener(new OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					if(isOpen)
					{
						mInputMsg.clearFocus();
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						ll_function.setVisibility(View.GONE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 隐藏键盘
						isOpen = false;
					}
					break;
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE:
				break;
				}			
				return false;
			}	
		});
		//录音结束监听
		mAudioRecorderButton = (AudioRecorderButton) findViewById(R.id.id_recorder_button);
		mAudioRecorderButton.setAudioFinishRecorderListner(new AudioFinishRecorderListner() 
		{
			@Override
			public void onFinish(float second, String voicePaths) 
			{
				// A recording is shown at once as an outgoing voice row, then its file is
				// uploaded; the server message is sent only after the upload reply reaches
				// ReturnListener, and the record is stored only after SendVoice succeeds. Lengths
				// under a second are raised to 1000 ms, so a 600 ms clip shows as 1\".
				if(voicePaths!=null)
				{
					int duration = Tool.voiceDuration(ctx, voicePaths);
					int returnTime=duration;
					if(duration<1000)
					{
						returnTime=1000;
					}
					ChatMessage recorder = new ChatMessage();
					recorder.setVoicePath(voicePaths);
					recorder.setDate(AppManager.getDate());
					recorder.setType(Type.OUTCOMING);
					recorder.setVoiceTime(returnTime);

					mDatas.add(recorder);
					mAdapter.notifyDataSetChanged();
					mMsgs.setSelection(mDatas.size() - 1);
					// SendVoice and insertData read this field when they run, so they use the path
					// of the latest recording.
					voicePath=voicePaths;
					TcpUploadFile uploadFile = new TcpUploadFile();
					uploadFile.setReturnListener(new ReturnListener());
					try 
					{
						uploadFile.clientSend(MainActivity.tcpIP,MainActivity.uploadFilePort, new File(voicePaths));
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
						
				}
				else
				{
					Toast.makeText(ctx, "语音存储文件错误", Toast.LENGTH_SHORT).show();
				}
			}		
		});		
	}
	/**
	 * 文件上传返回信息
	 *
	 */
	class ReturnListener implements TcpUploadFile.ServiceReturnListener
	{
		@Override
		public void onReturn(String data) {
			// Only the reply "result0" starts SendVoice: the first six characters must be "result"
			// and the rest exactly "0", so "result1" or any other reply is ignored without a
			// message.
			if(data.subSequence(0,6).equals("result"))
			{
				if(data.substring(6).equals("0"))
				{
					Thread thread = new Thread(new SendVoice());
					thread.start();
				}
			}
		}		
	}
	//聊天页面滑动事件监听
	class ScrollListener implements OnScrollListener
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{	
			// Any change of scroll state, including the start of a drag, collapses an open
			// keyboard or panel.
			if(isOpen)
			{
				mInputMsg.clearFocus();
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				ll_function.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 隐藏键盘
				isOpen = false;
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
		{
			
		}
	}
	//消息键盘控件监听事件
	class textChanged implements TextWatcher
	{
		int touch_flag = 0;
		@Override
		public void afterTextChanged(Editable s) {
			// Each edit restores ADJUST_RESIZE, which the "+" button may have switched to
			// ADJUST_PAN. The send button hides when the text becomes empty and is shown again by
			// beforeTextChanged on the next edit, which also hides the panel.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			if (null == s || s.length() == 0) {
				mSendMsg.setVisibility(View.GONE);
			}
			// Past 249 characters every further edit shows this toast; the text itself is not cut
			// here.
			if (s.length() > 249) {
				Toast.makeText(ctx, "已达输入最大限度", Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			ll_function.setVisibility(View.GONE);
			mSendMsg.setVisibility(View.VISIBLE);
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}
	//发送文本信息结果的处理器
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		// Receives SendMessage results on the main thread: a String is a server reply parsed by
		// analysisData, an Integer is a missing-field code. Codes 0 and 1 store the message
		// normally, 2 only asks the user to retry and stores nothing, and 1000 stores it marked
		// "Error" so its row offers a resend. Fw.isChat is cleared after the message is handled.
		public void handleMessage(android.os.Message msg)
		{	
			if(msg.obj==null) //信息为空
			{
				toastShow.toastShow("返回数据为空", ctx);
			}
			else//内容不为空
			{
				if(msg.obj instanceof String)
				{
					String dataXml = (String)msg.obj;
					// The text is taken from the bundle, not the field, so the stored message is
					// the one this reply belongs to even if the field changed since.
					sendMessage = msg.getData().getString("sendMessage");
					switch (analysisData(dataXml))
					{
					case 0://发送成功
						toastShow.toastShow("发送成功", ctx);
						setData(null);
						break;
					case 1://发送成功，对方未在线
						toastShow.toastShow("发送成功（对方未在线）", ctx);
						setData(null);
						break;
					case 2://发送失败
						toastShow.toastShow("发送错误，请重试", ctx);
						break;
					case 1000://返回信息错误或解析错误
						toastShow.toastShow("返回消息错误或解析错误", ctx);
						setData("Error");
						break;
					default:
						break;
					}
				}
				else
				{
					int code = (Integer) msg.obj;//判断错误类型
					switch (code) 
					{
					case 100:
						toastShow.toastShow("userID为空", ctx);
						break;
					case 101:
						toastShow.toastShow("studentID为空", ctx);
						break;
					case 102:
						toastShow.toastShow("sendName为空", ctx);
						break;
					case 103:
						toastShow.toastShow("receiveName为空", ctx);
						break;
					}
				}

			}
			Fw.isChat = false;
		};
	};
	final Handler mSendHandler = new Handler() 
	{
		@Override
		public void handleMessage(android.os.Message msg) 
		{
			// Turns SendVoice's arg1 code into feedback; 0 and 1 write the voice record through
			// insertData, which leaves mDatas alone because onFinish already added the row, and
			// every other code only shows a toast.
			int result=msg.arg1;
			switch (result) 
			{
			case 0://发送成功
				insertData();
				break;
			case 1://发送成功，对方未在线
				insertData();
				Toast.makeText(ctx, "发送成功（对方未在线）", Toast.LENGTH_SHORT).show();
				break;
			case 100:
				Toast.makeText(ctx, "receiveId为空", Toast.LENGTH_SHORT).show();
				break;
			case 101:
				Toast.makeText(ctx, "sendId为空", Toast.LENGTH_SHORT).show();
				break;
			case 102:
				Toast.makeText(ctx, "sendName为空", Toast.LENGTH_SHORT).show();
				break;
			case 103:
				Toast.makeText(ctx, "receiveName为空", Toast.LENGTH_SHORT).show();
				break;
			case 1000://返回数据为空
				Toast.makeText(ctx, "返回数据为空", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(ctx, "发送失败，未知错误，请重试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	//分析XML数据
	private int analysisData(String XmlStr)
	{
		// Parses the reply with SendResultAnalytical as the SAX content handler and returns its
		// getResult() value; a parse error is printed and the handler's result is returned anyway.
		// External general and parameter entities are turned off first, and if the parser lacks
		// those features the error is ignored and parsing continues.
		SendResultAnalytical analysis = null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		analysis = new SendResultAnalytical();
		try
		{
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// 不解析外部实体
			try
			{
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(Exception e)
			{
			}
			reader.setContentHandler(analysis);

			reader.parse(new InputSource(new StringReader(XmlStr)));
		}
		catch(Exception e)
		{
			System.out.println("解析数据错误："+e.getMessage());
		}
		return analysis.getResult();
	}
	
	
	/**
	 * 判断当前APP是否处于前台
	 */
	public boolean isAtPresent() {
		// Tests whether the top activity of the most recent task belongs to this package by
		// searching its component string for the package name; a null or empty task list gives
		// false.
		boolean isAtPresent = false;
		String packageName = getPackageName();
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> appTask = activityManager
				.getRunningTasks(1);
		if (appTask != null && appTask.size() > 0) {
			if (appTask.get(0).topActivity.toString().contains(packageName)) {
				isAtPresent = true;
			} else {
				isAtPresent = false;
			}
		}
		return isAtPresent;
	}
	/**
	 * Stores a sent recording: like setData it creates or updates the contact's push-list row,
	 * here with "语音" as the preview text and the file path, then writes an outgoing voice row with
	 * its length, at least 1000 ms, to the chat log. Local database helpers shadow the fields, and
	 * any exception ends in a toast instead of reaching mSendHandler.
	 */
	private void insertData() 
	{
		try
		{
			Toast.makeText(ctx, "发送成功", Toast.LENGTH_SHORT).show();
			PushPictureViewSqlite listSqlite=new PushPictureViewSqlite(ctx);
			ChatLogSqlite logSqlite=new ChatLogSqlite(ctx);
			ContentValues cv=new ContentValues();
			if(!listSqlite.isHaveChat(userID))
			{
				cv.put("studentID", studentID);
				cv.put("sendID",userID);
				cv.put("sendName", sendName);
				cv.put("nameinfo", userID);
				ContentValues cvs=new ContentValues();
				cvs.put("url", userID);
				cvs.put("xsxm", receiveName);
				cvs.put("chatContent", "语音");
				cvs.put("time",AppManager.getDate());
				cvs.put("file", voicePath);
				cvs.put("isLook", "yes");
				listSqlite.insert(cvs);
			}
			else
			{
				listSqlite.updateContent(userID,"语音",AppManager.getDate() ,true,voicePath);
			}
			cv.put("type", "out");
			cv.put("time", AppManager.getDate());
			cv.put("receiveName",userID );
			cv.put("voicePath", voicePath);
			int duration = Tool.voiceDuration(ctx, voicePath);
			if(duration<1000)
			{
				duration=1000;
			}
			cv.put("voiceTime",duration);
			logSqlite.insert(cv);	
			}
		catch(Exception e)
		{
			Toast.makeText(ctx, "记录数据错误", Toast.LENGTH_SHORT).show();
		}	
	}
	/**
	 * 接收后台Service的新消息广播
	 *
	 */
	class NewMessageReceiver extends BroadcastReceiver
	{
		/**
		 * Reloads the conversation only when the "ChatActivity" extra is "NewMessage", the "Fid"
		 * extra equals the current userID and this activity is the running one; the list is
		 * replaced by a fresh query of the whole history. A missing "result" extra counts as 1000,
		 * and 1 adds the "sent, contact offline" toast.
		 */
		@Override
		public void onReceive(Context context, Intent intent) 
		{		
			String dataXml = intent.getStringExtra("ChatActivity");
			String fid=intent.getStringExtra("Fid");
			int result=intent.getIntExtra("result", 1000);
			System.out.println("BroadcastReceiver---->"+dataXml);
			if(dataXml!=null)
			{
				if(dataXml.equals("NewMessage")&&fid!=null&&fid.equals(userID)&&Tool.getRunningActivityName(ChatActivity.this).equals("com.example.teach.ChatActivity"))
				{
					if(result==1)
					{
						toastShow.toastShow("发送成功（对方未在线）", ctx);
					}
					mDatas=logSqlite.query(userID);
					mAdapter.notifyDataSetChanged();
					mMsgs.setSelection(mDatas.size() - 1);
					listSqlite.setLook(userID);
				}
			}
			else
			{
				// A broadcast without the "ChatActivity" extra only shows the empty-data toast.
				toastShow.toastShow("返回数据为空", ctx);
			}
		}
	}
	@Override
	protected void onDestroy() 
	{
		// Unregisters the receiver registered in onCreate, and removes the pending stop callback
		// before releasing mPlayer so no stop runs after the activity is gone.
		unregisterReceiver(receiver);
		voiceStopHandler.removeCallbacks(voiceStopRunnable);
		if(mPlayer!=null)
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}
	
}
