/*
 * Shows the contacts of one class the teacher picks in a spinner, reading them from a local SQLite
 * cache and fetching them over TCP when the cache is empty or the user asks to refresh. Spinner
 * and search changes replace mailList, which the Adapter draws; a fetch runs on a worker thread
 * and hands its result to handler, which fills the list and the cache. In picking mode one tapped
 * contact becomes the target of a photo send (sendPhotoHandler, sendPhoto, mHandler), or several
 * tapped contacts build invitationList for a group invitation (InvitationFriends,
 * mInvitationHandler). Each network call has a progress dialog and a timeout runnable that share
 * flags with the reply handler.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.SendResultAnalytical;
import com.example.teach.analysis.StudentMaillistAnalysis;
import com.example.teach.connectservice.TCP;
import com.example.teach.model.MailListInfo;
import com.example.teach.sqlite.StudentMailListSqlite;
import com.example.teach.tool.TCPListSendAndReceive;
import com.example.teach.tool.ToastShow;
import com.example.teach.tool.Tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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
@SuppressWarnings("deprecation")
public class StudentMaillistActivity extends Activity implements OnClickListener {
	/**
	 * 上下文引用
	 */
	private Context ctx;

	/**
	 * 返回按钮
	 */
	private TextView tv_return;

	/**
	 * 通讯录搜索文本框
	 */
	private EditText et_teach_search_maillist;

	/**
	 * 通讯录列表
	 */
	private ListView lv_teach_maillist;

	/**
	 * 保存数据按钮
	 */
	private TextView tv_preservation;

	/**
	 * 班级选择Spinner
	 */
	private Spinner spinner_teacher;

	/**
	 * Static list that no code in this class reads or writes.
	 */
	static List<HashMap<String, Object>> list11 = new ArrayList<HashMap<String, Object>>();

	/**
	 * Local cache of contacts; rows carry the class name in the "username" column, so query and
	 * delete calls take the spinner text.
	 */
	private StudentMailListSqlite mSqlite = new StudentMailListSqlite(this);

	/**
	 * 通讯录联系人列表
	 */
	private List<MailListInfo> mailList = new ArrayList<MailListInfo>();

	/**
	 * 存储所有班级联系人信息
	 */
	@SuppressWarnings("unused")
	private List<List<MailListInfo>> listAll = new ArrayList<List<MailListInfo>>();

	/**
	 * 更新班级标识符
	 */
	private int updateID = 0;

	/**
	 * 请求数据ProgressDialog
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * 未点击联系人标识符
	 */
	private int itemClick = 1000;

	/**
	 * 发送数据ProgressDialog
	 */
	private ProgressDialog sendProgressDialog = null;

	/**
	 * 是否从选择联系人页面进入
	 */
	private boolean isChoiceMaillist;

	/**
	 * 带图片的文件路径
	 */
	private String photoPath = null;

	/**
	 * 录像文件缩略图地址
	 */
	private String videoBitmap = null;

	/**
	 * 页面区分
	 */
	private String choice = null;

	/**
	 * 顶层父容器
	 */
	private LinearLayout traceroute_rootview;

	/**
	 * 点击的发送按钮
	 */
	private Button btn_send_icon;

	/**
	 * ListView适配器引用
	 */
	private Adapter adapter;

	/**
	 * 超时后对话框已关闭标识符
	 */
	private boolean isDismiss = false;

	/**
	 * Toast显示类
	 */
	private ToastShow toastShow;

	/**
	 * Toast显示
	 */
	private Toast mToast;

	/**
	 * 邀请列表
	 */
	private List<MailListInfo> invitationList = new ArrayList<MailListInfo>();

	/**
	 * 最上面的LinearLayout
	 */
	private LinearLayout traceroute_rootview_itself;

	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initData, because initData sets text on btn_send_icon and fills
		// spinner_teacher.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_maillist);

		// 添加到Activity管理器
		AppManager.getInstance().addActivity(this);
		ctx = this;
		// These extras pick the mode: true means the user is choosing a target, and choice names
		// the page the user came from ("GroupSetingActivity" turns on multi-select invitation,
		// "Photo" sets the return target).
		isChoiceMaillist = getIntent().getBooleanExtra("ChoiceMaillistActivity", false);
		photoPath = getIntent().getStringExtra("PhotoPath");
		videoBitmap = getIntent().getStringExtra("VideoBitmap");
		choice = getIntent().getStringExtra("choice");
		initView();
		initData();
		toastShow = new ToastShow(mToast);
		adapter = new Adapter();
	}

	@Override
	protected void onPause() {
		// Stops any toast still shown so it does not linger over the next page.
		toastShow.toastStop();
		super.onPause();
	}

	/**
	 * 解析XML数据
	 * 
	 * @param XmlStr
	 */
	private List<MailListInfo> analysisData(String XmlStr) {
		// Parses a contact list reply with StudentMaillistAnalysis; if parsing throws, the error
		// is printed and whatever the handler gathered before the failure is still returned.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		StudentMaillistAnalysis Analysis = new StudentMaillistAnalysis();

		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// 禁止解析外部实体
			try {
				// Turning off external entities keeps the parser from loading outside resources
				// named in the reply; parsers that reject the feature are let through unchanged.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// 解析器不支持时忽略
			}
			reader.setContentHandler(Analysis);
			Reader r = new StringReader(XmlStr);
			InputSource is = new InputSource(r);
			reader.parse(is);
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
		}
		List<MailListInfo> list = Analysis.getListData();
		return list;
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		tv_return = (TextView) findViewById(R.id.tv_return);
		et_teach_search_maillist = (EditText) findViewById(R.id.et_teach_search_maillist);
		lv_teach_maillist = (ListView) findViewById(R.id.lv_teach_maillist);
		tv_preservation = (TextView) findViewById(R.id.tv_preservation);
		spinner_teacher = (Spinner) findViewById(R.id.spinner_teacher);
		traceroute_rootview = (LinearLayout) findViewById(R.id.traceroute_rootview);
		traceroute_rootview_itself = (LinearLayout) findViewById(R.id.traceroute_rootview_itself);
		btn_send_icon = (Button) findViewById(R.id.btn_send_icon);
		btn_send_icon.setOnClickListener(this);
		traceroute_rootview_itself.setOnClickListener(this);
		traceroute_rootview.setOnClickListener(this);
		tv_return.setOnClickListener(this);
		tv_preservation.setOnClickListener(this);
		et_teach_search_maillist.addTextChangedListener(new textChanged());
		lv_teach_maillist.setOnItemClickListener(new ItemClick());
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// 邀请入群时修改按钮文字
		if (choice != null && choice.equals("GroupSetingActivity"))
			btn_send_icon.setText("邀请入群");
		// Spinner entries are copied from the teacher's class names held in MainActivity; the
		// chosen text later serves as the class key for the cache and the server request.
		List<String> listSpinner = new ArrayList<String>();
		for (int i = 0; i < MainActivity.teachClass.size(); i++) {
			listSpinner.add(MainActivity.teachClass.get(i));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, R.layout.list_spinner_home, R.id.tv_home_spinner, listSpinner);
		spinner_teacher.setAdapter(adapter);
		spinner_teacher.setOnItemSelectedListener(new SelectedListener());
	}

	/**
	 * 设置显示
	 */
	private void setShow() {
		// Attaches the adapter each time, so the ListView redraws from the current mailList
		// reference.
		lv_teach_maillist.setAdapter(adapter);
		// 邀请好友入群时,不显示已有群成员
		if (choice != null && choice.equals("GroupSetingActivity")) {
			// For each existing group member, removes at most the first contact with the same
			// userid; the break ends the inner loop right after remove, so the shifted indexes are
			// never walked.
			for (int i = 0; i < GroupChatActivity.groupMembers.size(); i++) {
				for (int j = 0; j < mailList.size(); j++) {
					if (mailList.get(j).getUserid().equals(GroupChatActivity.groupMembers.get(i).getUserid())) {
						mailList.remove(j);
						break;
					}
				}
			}
			System.out.println();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_return:
			// Returns to the page the user came from; a choice value other than null or "Photo"
			// outside picking mode does nothing.
			if (isChoiceMaillist) {
				Intent intent = new Intent(ctx, ChoiceMaillistActivity.class);
				intent.putExtra("choice", choice);
				startActivity(intent);
			} else if (choice == null) {
				// 未指定来源时返回通讯录
				Intent intent = new Intent(ctx, Txl.class);
				intent.putExtra("choice", "通讯录");
				startActivity(intent);
			} else if (choice.equals("Photo")) {
				// 从拍照页面进入
				startActivity(new Intent(ctx, PhotoActivity.class));
			}
			break;
		case R.id.traceroute_rootview:
			// 父容器，收起软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Tapping the background hides the soft keyboard opened by the search box.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			break;
		case R.id.tv_preservation:
			// 保存数据
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("是否重新获取联系人？");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Drops the cached rows for this class before refetching, so the rows handler
					// inserts are not stored beside old copies.
					mSqlite.choiceDelete(spinner_teacher.getSelectedItem().toString());
					Thread thread = new Thread(new sendService(0));
					thread.start();
					progressDialog = ProgressDialog.show(ctx, "请稍等...", "获取数据中，请不要离开和关闭页面！");
					// After 20 seconds without a reply, timeoutRunnable closes the dialog; handler
					// cancels this callback when the reply arrives first.
					timeoutHandler.postDelayed(timeoutRunnable, 20000);
					isDismiss = false;
					// handler appends to mailList, so it is cleared here; handler runs on the main
					// thread and cannot start before this click callback returns, so clearing
					// after the thread starts is still in time.
					mailList.clear();
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		case R.id.traceroute_rootview_itself:
			InputMethodManager immm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			immm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			break;
		case R.id.btn_send_icon:
			// Invitation mode needs at least one tapped contact; photo mode needs both a photo
			// path and a chosen contact, otherwise the tap does nothing.
			if (choice != null && choice.equals("GroupSetingActivity")) {
				if (invitationList.size() != 0) {
					Thread thread = new Thread(new InvitationFriends());
					thread.start();
				} else {
					Toast.makeText(ctx, "请选择联系人后邀请", Toast.LENGTH_SHORT).show();
				}
			} else if (photoPath != null && itemClick != 1000) {
				// 显示进度对话框并发送图片
				sendPhotoHandler.sendEmptyMessage(0);
				Thread thread = new Thread(new sendPhoto());
				thread.start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 发送邀请入群请求
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	private String invitationFriends() throws IOException, ClassNotFoundException {
		// Builds a jsxx/js XML request with the sender, the group name and id, and the invitees,
		// sends it over TCP and returns the reply when it deserializes to a String, otherwise
		// null.
		String DataStr = null;
		String njsid = "";
		Document document = DocumentHelper.createDocument();
		String d = "" + 54;
		Element root = document.addElement("jsxx");
		Element js = root.addElement("js");
		Element mk = js.addElement("mk");
		mk.setText(d);
		Element jsid = js.addElement("jsid");
		jsid.setText(MainActivity.userID);
		Element jsxm = js.addElement("jsxm");
		jsxm.setText(MainActivity.teacherName);
		Element gname = js.addElement("gname");
		gname.setText(GroupChatActivity.tempGroupName);
		Element gid = js.addElement("gid");
		gid.setText(GroupChatActivity.tempGroupID);
		Element names = js.addElement("njsxm");
		Element ids = js.addElement("njsid");
		ids.setText(njsid);
		names.setText(njsid);
		// Invitees become numbered children: with two contacts, njsxm holds njsxm1 and njsxm2 and
		// njsid holds njsid1 and njsid2, in invitationList order.
		for (int i = 0; i < invitationList.size(); i++) {
			Element name = names.addElement("njsxm" + (i + 1));
			name.setText(invitationList.get(i).getName());
			Element id = ids.addElement("njsid" + (i + 1));
			id.setText(invitationList.get(i).getUserid());
		}
		Element bs = js.addElement("bs");
		bs.setText(AppManager.getDate());
		String xml = document.asXML();
		String redStr;
		redStr = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = null;
		try {
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			objectOutputStream.writeObject(xml);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String serStr = null;
		try {
			// ISO-8859-1 maps each serialized byte to one char and back, so the binary stream
			// survives the string round trip; URL encoding then makes it plain text for the
			// socket.
			serStr = byteArrayOutputStream.toString("ISO-8859-1");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			serStr = URLEncoder.encode(serStr, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			objectOutputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			byteArrayOutputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		System.out.println(xml);
		String data = null;
		try {
			data = new TCP().TCPConnectService(MainActivity.tcpIP, MainActivity.tcpIfoPort, serStr);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		ByteArrayInputStream byteArrayInputStream = null;
		try {
			redStr = null;
			// The reply is decoded the same way in reverse: URL decode, then ISO-8859-1 bytes,
			// then Java deserialization through the class-limited stream.
			redStr = URLDecoder.decode(data, "UTF-8");
			byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		ObjectInputStream objectInputStream = null;
		try {
			objectInputStream = openObjectStream(byteArrayInputStream);
		} catch (Exception e2) {
		}
		Object o = null;
		try {
			o = objectInputStream.readObject();
		} catch (Exception e2) {
		}
		List<HashMap<String, Object>> newList = null;
		try {
			// A List reply is only shown in a toast; only a String reply is returned to the
			// caller.
			if (o instanceof List<?>) {
				newList = (List<HashMap<String, Object>>) o;
				toastShow.toastShow("List类型数据" + newList, ctx);
			}
		} catch (Exception e2) {
		}
		try {
			if (o instanceof String) {
				DataStr = (String) o;
			}
		} catch (Exception e1) {
		}
		System.out.println("家长通讯录数据：：：：：：：：：：" + DataStr);
		return DataStr;
	}

	/**
	 * Receives the fetched contacts on the main thread: clears the timeout, turns the parallel xm,
	 * dh and userid lists into MailListInfo rows and cache rows, then redraws.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings({ "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
			List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) msg.obj;
			List<String> xm = new ArrayList<String>();
			List<String> dh = new ArrayList<String>();
			List<String> userid = new ArrayList<String>();
			if (list.size() != 0) {
				// If the reply holds several maps, the lists from the last one are kept; the three
				// lists are read by the same index, so entry i of each belongs to one contact.
				for (HashMap<String, Object> map : list) {
					try {
						xm = (List<String>) map.get("xm");
						dh = (List<String>) map.get("dh");
						userid = (List<String>) map.get("userid");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			for (int i = 0; i < xm.size(); i++) {
				MailListInfo info = new MailListInfo();
				info.setName(xm.get(i));
				try {
					// A phone that is not a number (for example "abc") leaves the phone unset in
					// the list row, while the raw text is still written to the cache.
					info.setPhone(Long.parseLong(dh.get(i)));
				} catch (Exception e) {

				}
				info.setUserid(userid.get(i));
				mailList.add(info);
				ContentValues cv = new ContentValues();
				cv.put("name", xm.get(i));
				cv.put("phone", dh.get(i));
				cv.put("userid", userid.get(i));
				// Tags each row with the selected class so SelectedListener can find it with
				// mSqlite.query.
				cv.put("username", spinner_teacher.getSelectedItem().toString());
				mSqlite.insert(cv);

			}
			if (xm.size() != 0) {
				toastShow.toastShow("已保存", ctx);
			} else {
				toastShow.toastShow("无数据，无需保存 ", ctx);
			}
			setShow();
			// isDismiss is true when the timeout already closed the dialog; the late reply is
			// still stored and shown.
			if (!isDismiss)
				progressDialog.dismiss();
		}
	};

	Handler timeoutHandler = new Handler();
	/**
	 * Closes the fetch dialog after the timeout and sets isDismiss so handler skips its own
	 * dismiss.
	 */
	Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			// 在Runnable要执行的实际代码
			progressDialog.dismiss();
			timeoutHandler.removeCallbacks(timeoutRunnable);
			toastShow.toastShow("连接失败", ctx);
			isDismiss = true;
		}
	};

	/**
	 * 服务器返回状态码解析
	 * 
	 * @param XmlStr
	 * @return
	 */
	private int analysisIsSuccess(String XmlStr) {
		// Parses a send reply with SendResultAnalytical and returns its result code; sendPhoto
		// passes this code to mHandler as msg.what, where 0 means sent.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SendResultAnalytical Analysis = new SendResultAnalytical();

		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// 禁止解析外部实体
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// 解析器不支持时忽略
			}
			reader.setContentHandler(Analysis);
			Reader r = new StringReader(XmlStr);
			InputSource is = new InputSource(r);
			reader.parse(is);
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
		}
		int num = Analysis.getResult();
		return num;
	}

	/*
	 * 从后台获取数据
	 */
	class sendService implements Runnable {
		private int updateID;

		public sendService(int updateID) {
			this.updateID = updateID;
		}

		public void run() {
			// The request is one map of fields the server reads, including the teacher, the
			// selected class, the user id, school year and semester.
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("xm", MainActivity.teacherName);
			map.put("bj", spinner_teacher.getSelectedItem().toString());
			map.put("gx", 0);
			map.put("xx", 1);
			map.put("jz", "ss");
			map.put("id", 17);
			map.put("rd", MainActivity.userID);
			map.put("xn", MainActivity.schoolYear);
			map.put("xq", MainActivity.semester);
			list.add(map);
			List<HashMap<String, Object>> listReturn = new ArrayList<HashMap<String, Object>>();
			try {
				// On failure the empty list from above is sent, so handler gets an empty list and
				// reports that there is nothing to save.
				listReturn = TCPListSendAndReceive.SendAndReceive(list);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage();
			msg.obj = listReturn;
			msg.sendToTarget();
		}
	}

	/**
	 * 通讯录ListView适配器
	 * 
	 *
	 */
	class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mailList.size();
		}

		@Override
		public Object getItem(int position) {
			return mailList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup p) {
			View view = v;
			// Reuses the recycled row view when there is one and inflates mail_list_item only when
			// there is not.
			if (v == null) {
				view = LayoutInflater.from(ctx).inflate(R.layout.mail_list_item, null);
			}
			final MailListInfo info = mailList.get(position);
			LinearLayout mail_list_item = (LinearLayout) view.findViewById(R.id.mail_list_item);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_text1);
			TextView tv_phone = (TextView) view.findViewById(R.id.tv_text2);
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_phone);
			tv_name.setText("姓名：" + info.getName());
			tv_phone.setText("号码：" + info.getPhone());
			// In picking mode the row color shows the contact's select flag; otherwise the phone
			// icon opens a chat with this contact.
			if(isChoiceMaillist) {
				if(info.isSelect()) {
					//点击过
					mail_list_item.setBackgroundResource(R.color.young_label);
				}else {
					mail_list_item.setBackgroundColor(Color.parseColor("#ffffff"));
				}
			}else {
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 跳转到对话页面
						Intent intent = new Intent(ctx, DialogActivity.class);
						intent.putExtra("phone", info.getPhone());
						intent.putExtra("userID", info.getUserid());
						intent.putExtra("studentID", MainActivity.userID);
						intent.putExtra("sendName", MainActivity.teacherName);
						intent.putExtra("receiveName", info.getName());
						intent.putExtra("maillist", "student");
						startActivity(intent);
					}
				});
			}
			return view;
		}

	}

	/**
	 * ListView点击事件
	 * 
	 *
	 */
	class ItemClick implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
			InputMethodManager immm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			immm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			//在选择联系人步骤
			if (isChoiceMaillist) {
				// The send button is shown only after the first tap on a contact.
				btn_send_icon.setVisibility(view.VISIBLE);
				if (choice != null && choice.equals("GroupSetingActivity")) {
					//点击,选择联系人
					// Each tap toggles selection. invitationList only ever holds entries from
					// mailList, added on select and removed on deselect.
					if (mailList.get(position).isSelect()) {
						//未选择
						view.setBackgroundColor(Color.parseColor("#ffffff"));
						invitationList.remove(mailList.get(position));
						mailList.get(position).setSelect(false);
						System.out.println();
					} else {
						//选择联系人
						view.setBackgroundResource(R.color.young_label);
						mailList.get(position).setSelect(true);
						invitationList.add(mailList.get(position));
					}
				} else {
					// Single choice: every select flag is cleared, the tapped one is set, and
					// notifyDataSetChanged repaints all rows from the flags.
					itemClick = position;
					for (MailListInfo info : mailList) {
						info.setSelect(false);
					}
					mailList.get(position).setSelect(true);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Spinner选择
	 * 
	 *
	 */
	class SelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The spinner text is the class name used as the cache key.
			String username = parent.getItemAtPosition(position).toString();
			toastShow.toastShow(username, ctx);
			// 查询数据库，显示
			mailList = mSqlite.query(username);
			List<MailListInfo> mailLists = mailList;
			// A new class gives new positions, so any earlier chosen contact is dropped.
			itemClick = 1000;
			// Clearing the search text fires onTextChanged with an empty string, which reloads the
			// full list for this class (without group members when inviting), so the cache is
			// judged by the rows queried above.
			et_teach_search_maillist.setText(null);
			if (mailLists.size() != 0) {
				setShow();
			} else {
				// Nothing cached for this class, so contacts are fetched from the server with the
				// same dialog and 20 second timeout as a manual refresh.
				Thread thread = new Thread(new sendService(0));
				thread.start();
				progressDialog = ProgressDialog.show(ctx, "请稍等...", "获取数据中，请不要离开和关闭页面！");
				timeoutHandler.postDelayed(timeoutRunnable, 20000);
				isDismiss = false;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			toastShow.toastShow("未选择", ctx);
		}
	}

	/**
	 * 搜索框文本改变监听器
	 * 
	 *
	 */
	class textChanged implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int before) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Empty text reloads the whole class; other text searches the cache by name or phone
			// within the selected class.
			if (s == null || s.length() == 0) {
				mailList = mSqlite.query(spinner_teacher.getSelectedItem().toString());
			} else {
				mailList = mSqlite.pressNameElsePhoneQuery(s.toString(), spinner_teacher.getSelectedItem().toString());
				// Search results shift positions, so the chosen contact is reset.
				itemClick = 1000;
			}
			if (choice != null && choice.equals("GroupSetingActivity")) {
				// setShow strips group members from the new result first.
				setShow();
				// 恢复已选择的邀请联系人
				for (int i = 0; i < mailList.size(); i++) {
					for (MailListInfo invited : invitationList) {
						if (invited.getUserid().equals(mailList.get(i).getUserid())) {
							// The cache returns new objects, so each row whose userid is already
							// invited is swapped for the invited object; the row then keeps its
							// select flag and stays the same object held in invitationList.
							mailList.set(i, invited);
							break;
						}
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/*
	 * 通过TCP发送图片
	 */
	private String getServiceData() throws IOException, ClassNotFoundException {
		// Compresses the photo, embeds it as Base64 in a tcp/photo XML message addressed to
		// mailList at itemClick, and returns the deserialized reply, or null on any failure along
		// the way.
		String redStr = null;
		Object o = null;
		// 压缩图片
		Bitmap bitmap = compressImageFromFile(photoPath);
		// 转成Base64图片字符串
		String baseStr = bitmapToBase64(bitmap);
		// 以下是实例化XML对象
		Document document = DocumentHelper.createDocument();
		String d = "" + 60;
		Element root = document.addElement("tcp");
		Element photo = root.addElement("photo");
		Element mk = photo.addElement("mk");
		mk.setText(d);
		Element id = photo.addElement("id");
		id.setText(MainActivity.userID);
		Element name = photo.addElement("name");
		name.setText(MainActivity.teacherName);
		Element bs = photo.addElement("bs");
		bs.setText(AppManager.getDate());
		Element toid = photo.addElement("toid");
		// itemClick must hold a valid position here; onClick checks that it is not 1000 before
		// starting the thread.
		toid.setText(mailList.get(itemClick).getUserid());
		Element toname = photo.addElement("toname");
		toname.setText(mailList.get(itemClick).getName());
		Element type = photo.addElement("type");
		type.setText("图片");
		Element photo1 = photo.addElement("photo1");
		photo1.setText(baseStr);
		String xml = document.asXML();
		// 将XML字符串序列化为字节数组流
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = null;
		try {
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		try {
			objectOutputStream.writeObject(xml);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		String serStr = null;
		try {
			serStr = byteArrayOutputStream.toString("ISO-8859-1");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
		try {
			serStr = URLEncoder.encode(serStr, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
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
		try {
			redStr = null;
			// This call goes to oldTcpPort and adds a line break and "end" after the payload,
			// unlike invitationFriends.
			String dataStr = new TCP().TCPConnectService(MainActivity.tcpIP, MainActivity.oldTcpPort, serStr + "\r\n" + "end");
			redStr = URLDecoder.decode(dataStr, "UTF-8");
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
			ObjectInputStream objectInputStream = openObjectStream(byteArrayInputStream);
			o = objectInputStream.readObject();
			// A reply that is not a String makes this cast throw, which returns null like the
			// other failures.
			redStr = (String) o;
			System.out.println("发送图片返回信息：：：：：：：：：：" + redStr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return redStr;

	}

	/**
	 * 创建只解析java.lang和java.util中基本类型的对象输入流
	 * 
	 * @param in
	 * @return
	 */
	private static ObjectInputStream openObjectStream(InputStream in) throws IOException {
		// Only classes directly inside java.lang or java.util may be resolved: "java.lang." and
		// "java.util." are both 10 chars, so a dot at index 10 or later marks a subpackage.
		// java.util.ArrayList is accepted; java.util.concurrent.X and array names such as
		// "[Ljava.lang.String;" are rejected.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				boolean allowed = (name.startsWith("java.lang.") || name.startsWith("java.util."))
						&& name.indexOf('.', 10) < 0;
				if (!allowed) {
					throw new InvalidClassException(name, "unexpected class");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				// Proxy classes are always refused.
				throw new InvalidClassException("proxy", "unexpected class");
			}
		};
	}

	/**
	 * 将Bitmap转换成Base64位图片字符串
	 * 
	 * @param bitmap
	 * @return
	 */
	public static String bitmapToBase64(Bitmap bitmap) {

		// Returns an empty string for a null bitmap or when any stream step throws; otherwise JPEG
		// at quality 90, Base64 with the DEFAULT flags.
		String result = "";
		ByteArrayOutputStream bos = null;
		if (bitmap != null) {
			try {
				bos = new ByteArrayOutputStream();
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			try {
				bos.flush();
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			try {
				bos.close();
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			result = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
		}
		return result;
	}

	/**
	 * 文件路径获取图片并压缩
	 * 
	 * @param srcPath
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private Bitmap compressImageFromFile(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		// 此时返回bm为空
		BitmapFactory.decodeFile(srcPath, newOpts);
		// Must be reset before the second decode, or no bitmap would be returned.
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		// 设置想要的大小
		float hh = 800f;
		float ww = 480f;
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		// Picks an integer sample size from the longer side against 480x800. For 1920x1080, be =
		// (int)(1920/480) = 4; for 3000x4000, be = (int)(4000/800) = 5. Square images are scaled
		// by their width.
		if (w >= h && w > ww) {
			// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {
			// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		// A computed factor below 1 is clamped so inSampleSize is always at least 1; a 400x300
		// image takes neither branch and keeps 1, so it is decoded at full size.
		if (be <= 0) {
			be = 1;
		}
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		newOpts.inPurgeable = true;

		newOpts.inInputShareable = true;// 当系统内存不够时候图片自动被回收
		return BitmapFactory.decodeFile(srcPath, newOpts);
	}

	/*
	 * 发送图片handler
	 */
	Handler mHandler = new Handler() {
		// 这里是用来接收子线程Message的
		public void handleMessage(android.os.Message msg) {
			// Handles the worker's result: cancels the 60 second timeout, closes the dialog and
			// maps msg.what to a toast (0 sent, 1000 no reply or conversion failure, anything else
			// a failure).
			sendPhotoTimeoutHandler.removeCallbacks(sendPhotoTimeoutRunnable);
			sendProgressDialog.dismiss();
			String str = null;
			switch (msg.what) {
			case 0:
				str = "已发送";
				toastShow.toastShow(str, ctx);
				break;
			case 1000:
				str = "图片转换失败，请重试";
				toastShow.toastShow(str, ctx);
				break;
			default:
				str = "发送失败，请重试";
				toastShow.toastShow(str, ctx);
				break;
			}
		};
	};

	/*
	 * 发送图片线程
	 */
	class sendPhoto implements Runnable {
		public void run() {
			Message msg = mHandler.obtainMessage();
			// With no photo path, msg.what stays at its default of 0 and mHandler reports the
			// photo as sent.
			if (photoPath != null) {
				String reply = null;
				try {
					reply = getServiceData();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				if (reply == null) {
					msg.what = 1000;
				} else {
					// A non-null reply is turned into a status code, so a server error code falls
					// to the default failure branch.
					msg.what = analysisIsSuccess(reply);
				}
			}
			msg.sendToTarget();
		}
	}

	/*
	 * 发送图片handler
	 */
	Handler sendPhotoHandler = new Handler() {
		// 这里是用来接收子线程Message的
		public void handleMessage(android.os.Message msg) {
			// Runs on the main thread because a ProgressDialog cannot be shown from the worker
			// thread.
			sendProgressDialog = ProgressDialog.show(ctx, "请稍等...", "发送图片中，请不要离开和关闭页面！");
			sendPhotoTimeoutHandler.postDelayed(sendPhotoTimeoutRunnable, 60000);
		};
	};

	Handler sendPhotoTimeoutHandler = new Handler();
	/**
	 * After 60 seconds closes the send dialog and reports failure; a later reply still reaches
	 * mHandler, which dismisses and toasts again.
	 */
	Runnable sendPhotoTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			// 在Runnable要执行的实际代码
			sendProgressDialog.dismiss();
			sendPhotoTimeoutHandler.removeCallbacks(sendPhotoTimeoutRunnable);
			toastShow.toastShow("发送失败，请稍后重试", ctx);
		}
	};

	Handler mInvitationHandler = new Handler() {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is never null when sent by InvitationFriends, which puts in either the
			// parsed result or 1000; 0 means the invitation was accepted and returns to the group
			// settings page.
			if (msg.obj == null) {
				Toast.makeText(ctx, "返回数据为空，请重试", Toast.LENGTH_SHORT).show();
			} else {
				int r = (Integer) msg.obj;
				if (r == 0) {
					Toast.makeText(ctx, "已发送邀请请求", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ctx, GroupSetingActivity.class));
				} else {
					Toast.makeText(ctx, "错误，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	class InvitationFriends implements Runnable {

		@Override
		public void run() {
			Message msg = mInvitationHandler.obtainMessage();
			String data = null;
			try {
				// Any exception leaves data null, which is reported as code 1000 and shown as an
				// error toast.
				data = invitationFriends();
			} catch (Exception e) {
			}
			if (data != null) {
				msg.obj = Tool.analysisData(data);
			} else {
				msg.obj = 1000;
			}
			msg.sendToTarget();
		}
	}
}
