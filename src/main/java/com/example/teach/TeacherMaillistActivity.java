/*
 * Shows a teacher contact list that comes from a local SQLite cache. When the cache is empty or
 * the user asks, the list is fetched again from a server over TCP in pages and written back to the
 * cache. Every server request builds an XML string with dom4j, writes it through Java
 * serialization, turns the bytes into ISO-8859-1 text and URL-encodes it; replies go the opposite
 * way and are read through a stream that admits only a short list of classes. Network work runs on
 * plain threads, and Handlers on the main thread take the results and update the shared mailList,
 * the adapter, the progress dialogs and their timeouts. The intent extras pick the mode: plain
 * browsing with a per-row detail action, single choice for sending a photo, or multiple choice for
 * inviting contacts into a group.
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.SendResultAnalytical;
import com.example.teach.analysis.TeacherMaillistAnalysis;
import com.example.teach.connectservice.TCP;
import com.example.teach.model.MailListInfo;
import com.example.teach.sqlite.TeacherMailListSqlite;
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
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 通讯录
 */
public class TeacherMaillistActivity extends Activity implements View.OnClickListener {
	static List<HashMap<String, Object>> list11 = new ArrayList<HashMap<String, Object>>();
	private Context ctx;
	private TextView tv_return, tv_preservation;  // 标题栏       返回按钮、保存按钮
	private EditText et_teach_search_maillist;    // 查询输入框
	private ListView lv_teach_maillist;           // 老师信息列表
	private LinearLayout traceroute_rootview,     // 外层布局监听
						traceroute_rootview_itself;
	/**
	 * Local cache of the list: getData reads it first, the save button and the reply handler clear
	 * it, and only a final page of at most 200 entries is written back into it.
	 */
	private TeacherMailListSqlite mSqlite = new TeacherMailListSqlite(this);                     
	private List<MailListInfo> mailList = new ArrayList<MailListInfo>(); // 保存解析的数据
	private List<List<MailListInfo>> listAll = new ArrayList<List<MailListInfo>>();  // 当通讯录超过200条，第二次处理，用这个集合保存第一次的结果
	private int updateID = 0;               // 请求更新ID
	private ToastShow toastShow;            // toast记时显示
	private ProgressDialog progressDialog = null; // 加载数据圈圈
	private Adapter adapter;   //适配器
	private boolean isChoiceMaillist;         // true是短信发送系统学生信息
	private Button btn_send_icon;             // 发送短信按钮，当选择一条信息后出现
	/**
	 * An index into whatever mailList holds when the photo is sent, so it follows the list as
	 * filtered at that moment; 1000 marks that nothing has been chosen yet.
	 */
	private int  itemClick = 1000;            // 点击列表指定联系人，默认1000
	private Toast mToast;
	private ProgressDialog sendProgressDialog = null;
	private String photoPath = null;          // 图片路径
	private String videoBitmap = null;        
	private String choice = null;            // 接受分享的标识
	/**
	 * True once the timeout has closed the progress dialog, so the reply handler skips a second
	 * dismiss; each new fetch resets it to false.
	 */
	private boolean isDismiss = false;
	/**
	 * Holds the very entry objects picked in group mode; the search watcher puts them back into
	 * each new query result so their selected flag survives filtering.
	 */
	private List<MailListInfo> invitationList = new ArrayList<MailListInfo>();   // 被邀请的好友list
	
	/**
	 * Extras are read before initView because initView already checks choice to relabel the send
	 * button; the adapter is created before getData, whose setShow may attach it to the list at
	 * once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_maillist);
		// 保存每个Activity，便于退出程序时遍历关闭
		AppManager.getInstance().addActivity(TeacherMaillistActivity.this);  
		// 初始化控件
		ctx = TeacherMaillistActivity.this;
		isChoiceMaillist = getIntent().getBooleanExtra("ChoiceMaillistActivity", false); 
		// A non-null PhotoPath is what lets the send button upload a picture to the chosen
		// contact.
		photoPath = getIntent().getStringExtra("PhotoPath");
		videoBitmap = getIntent().getStringExtra("VideoBitmap");
		// choice selects the mode: "GroupSetingActivity" turns on group filtering and invites,
		// "Photo" sets the back target, and null makes the back button open Txl.
		choice = getIntent().getStringExtra("choice");
		initView();
		toastShow = new ToastShow(mToast);
		adapter = new Adapter();
		getData();
	}
	
	/**
	 * 从数据库和服务器中获取数据
	 */
	private void getData() {
		// 如果数据库不为空，就使用数据库中的数据
		mailList = mSqlite.query();
		// A non-empty cache is shown right away with no network call; otherwise a fetch of page 0
		// starts, and the dialog plus a 20-second timeout cover the wait.
		if(mailList != null && mailList.size() != 0) {
			setShow();
		}else {
			// 如果数据库为空，就从服务器中获取数据
			Thread thread = new Thread(new sendService(0));
			thread.start();		
			isDismiss = false;
			progressDialog = ProgressDialog.show(ctx,"请稍等...", "获取数据中，请不要离开和关闭页面！");
			timeoutHandler.postDelayed(timeoutRunnable, 20000);
		}
	}
	
	/**
	 * 加载布局
	 */
	private void setShow(){
		// The adapter reads mailList on every call, so replacing the list and setting the adapter
		// again is enough to show new data; the filtering below edits that same list in place.
		lv_teach_maillist.setAdapter(adapter);
		// 群管理的是否过滤部分内容
		if(choice != null && choice.equals("GroupSetingActivity")) {
			// 过滤已在群中的信息
			for(int i = 0; i < GroupChatActivity.groupMembers.size(); i ++) {
				// Each group member removes at most one entry, the first with the same user id;
				// the break ends the scan right after the removal, before the shifted indexes
				// matter.
				for(int j = 0; j < mailList.size(); j ++) {
					if(mailList.get(j).getUserid().equals(GroupChatActivity.groupMembers.get(i).getUserid())) {
						mailList.remove(j);
						break;
					}
				}
			}
			System.out.println();
		}
	}
	
	// handler消息传递
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 移除线程
			timeoutHandler.removeCallbacks(timeoutRunnable);
			// Runs on the main thread for each sendService result. A page of more than 200 entries
			// is kept in listAll and the next page is requested; a page of 200 or fewer ends the
			// chain, is merged with the kept pages, written to the cache and shown. A null reply
			// skips all of this and only closes the dialog and shows a toast.
			String data = (String) msg.obj;
			if(data != null) {
				// 解析数据，并保存到集合中
				mailList = analysisData(data);
				// 不超过200条时合并之前的结果并保存
				if(mailList.size() <= 200) {
					// Merge order example: with kept pages A then B and final page C, the loop
					// yields C+A, then C+A+B, so the last page comes first and the earlier pages
					// follow in request order.
					for(List<MailListInfo> lists : listAll) {
						List<MailListInfo> listTotal = new ArrayList<MailListInfo>();
						listTotal.addAll(mailList);
						listTotal.addAll(lists);
						mailList = listTotal;
					}
				
					// The cache is replaced only here, after the final page; each row stores name,
					// phone as text and user id.
					mSqlite.Delete();
					// 将数组存入数据库中,利用contentValues作介质
					for(int k = 0; k < mailList.size(); k ++) {
						ContentValues cv=new ContentValues();
						cv.put("name",mailList.get(k).getName());
						String s=String.valueOf(mailList.get(k).getPhone());
						cv.put("phone",new StringBuilder(s).toString());
						cv.put("userid", mailList.get(k).getUserid());
						mSqlite.insert(cv);
					}
					// 加载布局显示
					setShow();
					// 初始化更新值和集合，用于防过200时的二次读取
					updateID = 0;
					// Clearing both lets a later fetch start again at page 0 with no leftover
					// pages to merge.
					listAll.clear();
				} else {
					// The request carries the next page number. The field keeps counting until the
					// chain ends.
					sendService service = new sendService(++ updateID);
					Thread thread = new Thread(service);
					thread.start();
					// 保存本次记录值
					listAll.add(mailList);
				}
			}
			// If the timeout already closed the dialog, isDismiss is true and this step is
			// skipped.
			if(!isDismiss) {
				progressDialog.dismiss(); 
			}
			// The toast reflects mailList as it stands, which after an intermediate page is that
			// page alone.
			if(mailList.size() != 0) {
				toastShow.toastShow("已保存",ctx);
			} else {
				toastShow.toastShow("无数据，无需保存 ",ctx);
			}	
		}
	};	
	
	Handler timeoutHandler = new Handler();  
	// 处理接收超时
	Runnable timeoutRunnable = new Runnable() {   
		// After 20 seconds without a reply, it closes the dialog and sets isDismiss so a late
		// reply does not dismiss it again; the handler cancels this runnable when a reply comes
		// first.
		@Override   
        public void run() {   
			progressDialog.dismiss();    
            timeoutHandler.removeCallbacks(timeoutRunnable); 
            toastShow.toastShow("连接失败",ctx);
            isDismiss = true;
        }   
	};   
	
	/**
	 * 发送获取学生信息服务
	 * @param updateID 记录更新的下标
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private String getServiceData(int updateID,int allOrAlone) throws IOException, ClassNotFoundException {
		// Builds the contact request with the page index in gx and allOrAlone in czdh, sends it
		// over TCP and returns the reply text. Failures in the network and decoding steps are
		// printed and swallowed, so the result is null when the reply is missing, cannot be
		// decoded, holds a class the reader rejects, or is not a String; a List reply is only
		// shown in a toast.
		Document document = DocumentHelper.createDocument();
		String d = "17";
		Element root = document.addElement("jsxx");
		Element js = root.addElement("js");
		Element mk = js.addElement("mk");    // 模块名
		mk.setText(d);
		Element bs = js.addElement("bs");      // 标识
		bs.setText(AppManager.getDate());
		Element czdh = js.addElement("czdh");  //更新记录数
		czdh.setText(String.valueOf(allOrAlone));
		Element type = js.addElement("type");   //类型
		type.setText("1");
		Element gx = js.addElement("gx");        //更新值
		gx.setText(String.valueOf(updateID));
		Element jsid = js.addElement("jsid");     //学生ID
		jsid.setText(MainActivity.userID);
		
		String serStr = document.asXML();
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = null;
		try {
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			objectOutputStream.writeObject(serStr);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String str = null;
		try {
			// ISO-8859-1 maps each byte 0–255 to exactly one char, so the serialized bytes survive
			// as text and can be restored exactly with getBytes("ISO-8859-1") on the other side.
			str = byteArrayOutputStream.toString("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			// URL encoding turns the control and high chars into ASCII escapes; for example, byte
			// 0xAC becomes char U+00AC and then %C2%AC in UTF-8.
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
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
		System.out.println(serStr);
		String data = null;
		try {
			data = new TCP().TCPConnectService(MainActivity.tcpIP,
					MainActivity.tcpIfoPort, str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ByteArrayInputStream byteArrayInputStream = null;
		try {
			// Reverses the request encoding: URL-decode the text, then turn it back into the
			// original bytes through ISO-8859-1.
			String ret = URLDecoder.decode(data, "UTF-8");
			byteArrayInputStream = new ByteArrayInputStream(ret.getBytes("ISO-8859-1"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		ObjectInputStream objectInputStream = null; 
		try {
			objectInputStream = openObjectInput(byteArrayInputStream);
		} catch (Exception e) {
		}
		Object readObject = null;
		try {
			readObject = objectInputStream.readObject();
		} catch (Exception e) {

		}
		String DataStr = null;
		try {
			if (readObject instanceof List) {
				@SuppressWarnings("unchecked")
				List<HashMap<String, Object>> newList = (List<HashMap<String, Object>>) readObject;
				toastShow.toastShow("List类型数据" + newList, ctx);
			}
		} catch (Exception e) {
		}
		try {
			// A String reply is the expected case; plain String objects are read from the stream
			// without a class lookup, so the allow list only matters for lists, maps and boxed
			// values.
			if (readObject instanceof String) {
				DataStr = (String) readObject;
			}
		} catch (Exception e) {
		}
		System.out.println("家长通讯录数据：：：：：：：：：：" + DataStr);
		return DataStr;
	}
	
	// 停止toast连续显示
	@Override
	protected void onPause() {
		toastShow.toastStop();
		super.onPause();
	}
	
	/**
	 * 解析数据
	 * @param XmlStr 传入待解析数据
	 * @return
	 */
	private List<MailListInfo> analysisData(String XmlStr) {
		// Parses the reply with a SAX reader and TeacherMaillistAnalysis as its handler; on a
		// parse error it logs and still returns whatever getListData yields, which may hold
		// entries gathered before the error.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		TeacherMaillistAnalysis analysis = new TeacherMaillistAnalysis();
		try {
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(analysis);
			reader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
		}
		List<MailListInfo> list = analysis.getListData();
		return list;
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		// 标题栏
		tv_return = (TextView) this.findViewById(R.id.tv_return);
		et_teach_search_maillist = (EditText) this.findViewById(R.id.et_teach_search_maillist);
		lv_teach_maillist = (ListView) this.findViewById(R.id.lv_teach_maillist);
		// 设置监听
		tv_preservation = (TextView) this.findViewById(R.id.tv_preservation);
		// 外层布局
		traceroute_rootview = (LinearLayout) this.findViewById(R.id.traceroute_rootview);
		traceroute_rootview_itself = (LinearLayout) this.findViewById(R.id.traceroute_rootview_itself);
		// 发送短信按钮
		btn_send_icon = (Button) this.findViewById(R.id.btn_send_icon);
		btn_send_icon.setOnClickListener(this);
		
		// 设置监听
		traceroute_rootview_itself.setOnClickListener(this);
		traceroute_rootview.setOnClickListener(this);
		tv_return.setOnClickListener(this);
		tv_preservation.setOnClickListener(this);
		
		et_teach_search_maillist.addTextChangedListener(new textChanged());   // 实时查询通讯录
		lv_teach_maillist.setOnItemClickListener(new ItemClick());
		
		// In group-invite mode the send button becomes an invite button; onClick checks the same
		// choice value to decide what that button does.
		if(choice != null && choice.equals("GroupSetingActivity")) {
			btn_send_icon.setText("邀请入群");
		}
	}
	
	// 点击事件
	@Override
	public void onClick(View v) {
		// Back navigation depends on isChoiceMaillist and choice: choice mode returns to
		// ChoiceMaillistActivity carrying choice, a null choice opens Txl, "Photo" opens
		// PhotoActivity, and any other choice does nothing.
		switch (v.getId()) {
		case R.id.tv_return:       // 返回按钮
			if (isChoiceMaillist) {
				Intent intent = new Intent(ctx, ChoiceMaillistActivity.class);
				intent.putExtra("choice", choice);
				startActivity(intent);
			} else {
				if (choice == null) {
					Intent intent = new Intent(ctx, Txl.class);
					intent.putExtra("choice", "通讯录");
					startActivity(intent);
				} else if (choice.equals("Photo")) {
					Intent intent = new Intent(ctx, PhotoActivity.class);
					startActivity(intent);
				}
			}
			break;
		case R.id.traceroute_rootview:      // 周围布局监听
			// Tapping either outer layout hides the soft keyboard opened by the search box.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   //隐藏软键盘
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.tv_preservation:// 保存、更新按钮
			// 弹出提示框，是否更新通讯录信息
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("是否重新获取联系人？");
			// 是，更新
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The cache is cleared before the fetch starts, so if the fetch fails, the
					// next visit finds an empty cache and fetches again.
					mSqlite.Delete();             
					Thread thread = new Thread(new sendService(0));
					thread.start();
					progressDialog = ProgressDialog.show(ctx,"请稍等...", "获取数据中，请不要离开和关闭页面！");
				    timeoutHandler.postDelayed(timeoutRunnable, 20000);
				    isDismiss = false;
				}
			});
			// 否，关闭对话框
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// 显示对话框
			builder.create().show();
			break;
		case R.id.traceroute_rootview_itself:      // 周围布局监听
			InputMethodManager immm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   //隐藏软键盘
			immm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		// 发送信息按钮
		case R.id.btn_send_icon:
			// Group mode needs at least one invitee; otherwise a contact must be chosen (itemClick
			// no longer 1000) and a photo path given, or nothing is sent.
			if(choice != null && choice.equals("GroupSetingActivity")) {
				if(invitationList.size() != 0) {
					Thread thread = new Thread(new InvitationFriends());
					thread.start();
				} else {
					Toast.makeText(ctx, "请选择联系人后邀请", Toast.LENGTH_SHORT).show();
				}
			} else {
				if(itemClick == 1000) {
					toastShow.toastShow("请选择联系人后发送",ctx);
				} else if(photoPath != null) {
					// The dialog message is queued on the main looper before the worker starts, so
					// it is handled before mHandler, on the same looper, can dismiss the dialog.
					sendPhotoHandler.sendEmptyMessage(0);
					new Thread(new sendPhoto()).start();
				}
			}
			
			break;
		}
	}
	
	/**
	 * 设置实时查询通讯录的方法
	 *
	 */
	class textChanged implements TextWatcher {
							// 本来的字符内容，开始的位置，从不变到改变的字符数，从增加到旧的字符数
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each keystroke queries the cache again by name or phone, or loads everything when
			// the box is empty, then applies the group filter again in setShow.
			if (s != null && s.length() != 0) {
				mailList = mSqlite.pressNameElsePhoneQuery(s.toString());
			} else {
				mailList = mSqlite.query();
			}
			setShow();
			// Picks are restored by matching user id and putting the invitationList object into
			// that slot, so the row shows as selected and a later tap removes that same object
			// from invitationList.
			for (MailListInfo sel : invitationList) {
				for (int j = 0; j < mailList.size(); j ++) {
					if (mailList.get(j).getUserid().equals(sel.getUserid())) {
						mailList.set(j, sel);
						break;
					}
				}
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
	}
	
	/**
	 * 设置单击事件的方法
	 *
	 */
	class ItemClick implements AdapterView.OnItemClickListener {

		/**
		 * Taps only select rows in choice mode. Group mode toggles a row in and out of
		 * invitationList and colors the tapped view directly. Otherwise it is a single choice:
		 * every entry is cleared, the tapped one marked, its position saved in itemClick, and the
		 * adapter redraws the backgrounds.
		 */
		@Override
		public void onItemClick(AdapterView<?> arg0, final View view,
				int position, long id) {
			// 点击后隐藏软键盘
			InputMethodManager immm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   // 隐藏软键盘
			immm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			
			if(isChoiceMaillist) {
				btn_send_icon.setVisibility(View.VISIBLE);
				if(choice != null && choice.equals("GroupSetingActivity")) {
					if(TeacherMaillistActivity.this.mailList.get(position).isSelect()) {
						view.setBackgroundColor(Color.parseColor("#ffffff"));
						TeacherMaillistActivity.this.invitationList.remove(TeacherMaillistActivity.this.mailList.get(position));
						TeacherMaillistActivity.this.mailList.get(position).setSelect(false);
						System.out.println();
					} else {
						view.setBackgroundResource(R.color.young_label);
						TeacherMaillistActivity.this.mailList.get(position).setSelect(true);
						TeacherMaillistActivity.this.invitationList.add(TeacherMaillistActivity.this.mailList.get(position));
					}
				} else {
					itemClick = position;
					for(MailListInfo info : TeacherMaillistActivity.this.mailList) {
						info.setSelect(false);
					}
					TeacherMaillistActivity.this.mailList.get(position).setSelect(true);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * 设置老师list的适配器方法
	 *
	 */
	class Adapter extends BaseAdapter {

		/**
		 * Each method reads mailList afresh, so the adapter follows whichever list object the
		 * field holds at the time.
		 */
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so the text, and the background in choice mode, are set on every
			// call; outside choice mode a new click listener replaces any earlier one on the
			// reused icon.
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.mail_list_item, null);
			}
			final MailListInfo info = mailList.get(position);
			LinearLayout mail_list_item = (LinearLayout) convertView
					.findViewById(R.id.mail_list_item);
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_text1);
			TextView tv_phone = (TextView) convertView.findViewById(R.id.tv_text2);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_phone);
			tv_name.setText("姓名：" + info.getName());
			tv_phone.setText("号码：" + info.getPhone());
			if(isChoiceMaillist) {
				if(info.isSelect()) {
					mail_list_item.setBackgroundResource(R.color.young_label);
				} else {
					mail_list_item.setBackgroundColor(Color.parseColor("#ffffff"));
				}
			} else {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ctx, DialogActivity.class);
						// Each press builds the intent from this row's info, captured as final,
						// plus the current user's id and name from MainActivity.
						intent.putExtra("phone", info.getPhone());
						intent.putExtra("userID", info.getUserid());
						intent.putExtra("studentID", MainActivity.userID);
						intent.putExtra("sendName", MainActivity.teacherName);
						intent.putExtra("receiveName", info.getName());
						intent.putExtra("maillist", "teacher");
						startActivity(intent);
					}
				});
			}
			return convertView;
		}

	}
	
	/**
	 * Worker for the group invite: a null reply is reported as 1000, which the handler treats as
	 * an error because only 0 counts as success; otherwise msg.obj is what Tool.analysisData
	 * returns for the reply.
	 */
	class InvitationFriends implements Runnable {
		@Override
		public void run() {
			Message msg = mInvitationHandler.obtainMessage();
			String data = null;
			try {
				data = invitationFriends();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(data != null) {
				msg.obj = Tool.analysisData(data);
			} else {
				msg.obj = 1000;
			}
			msg.sendToTarget();
		}
	}
	
	/**
	 * 邀请好友入群
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private String invitationFriends() throws IOException, ClassNotFoundException{
		// Builds the invite request for GroupChatActivity's current group and lists each invitee
		// as numbered children; for example, two picks give njsxm1 and njsxm2 under njsxm, and
		// njsid1 and njsid2 under njsid. The encoding, transport and error handling match
		// getServiceData(int, int), with the same null result on failure.
		Document document = DocumentHelper.createDocument();
		String d = "54";
		Element root = document.addElement("jsxx");      //父节点名
		Element js = root.addElement("js");
		Element mk = js.addElement("mk");          //模块名
		mk.setText(d);                          
		Element jsid = js.addElement("jsid");            //当前用户id
		jsid.setText(MainActivity.userID);
		Element jsxm = js.addElement("jsxm");
		jsxm.setText(MainActivity.teacherName);
		Element gname = js.addElement("gname");       //群名称
		gname.setText(GroupChatActivity.tempGroupName);
		Element gid = js.addElement("gid");          //群账号
		gid.setText(GroupChatActivity.tempGroupID);
		Element names = js.addElement("njsxm");         //姓名：要邀请的人姓名集合；name1,name2,name3...
		String uname = "";
		Element ids = js.addElement("njsid");         //账户ID：要邀请的人账户ID集合；user1,user2,user3...
		String uid = "";
		names.setText(uname);
		ids.setText(uid);
		for(int i = 0; i < invitationList.size(); i ++) {
			Element name = names.addElement("njsxm" + (i + 1));
			name.setText(invitationList.get(i).getName());
			Element id = ids.addElement("njsid" + (i + 1));
			id.setText(invitationList.get(i).getUserid());
		}
		Element bs = js.addElement("bs");
		bs.setText(AppManager.getDate());
		
		String serStr = document.asXML();
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = null;
		try {
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			objectOutputStream.writeObject(serStr);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String str = null;
		try {
			str = byteArrayOutputStream.toString("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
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
		System.out.println(serStr);
		String data = null;
		try {
			data = new TCP().TCPConnectService(MainActivity.tcpIP,
					MainActivity.tcpIfoPort, str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ByteArrayInputStream byteArrayInputStream = null;
		try {
			String ret = URLDecoder.decode(data, "UTF-8");
			byteArrayInputStream = new ByteArrayInputStream(ret.getBytes("ISO-8859-1"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		ObjectInputStream objectInputStream = null; 
		try {
			objectInputStream = openObjectInput(byteArrayInputStream);
		} catch (Exception e) {
		}
		Object readObject = null;
		try {
			readObject = objectInputStream.readObject();
		} catch (Exception e) {

		}
		String DataStr = null;
		try {
			if (readObject instanceof List) {
				@SuppressWarnings("unchecked")
				List<HashMap<String, Object>> newList = (List<HashMap<String, Object>>) readObject;
				toastShow.toastShow("List类型数据" + newList, ctx);
			}
		} catch (Exception e) {
		}
		try {
			if (readObject instanceof String) {
				DataStr = (String) readObject;
			}
		} catch (Exception e) {
		}
		System.out.println("家长通讯录数据：：：：：：：：：：" + DataStr);
		return DataStr;
	}
	
	/**
	 * 读取服务器返回的对象流，只接受字符串、列表和映射等基本类型
	 * @param in 输入流
	 * @return
	 * @throws IOException
	 */
	private static ObjectInputStream openObjectInput(InputStream in) throws IOException {
		// resolveClass runs for each class descriptor in the stream, so any class outside this
		// list aborts reading with InvalidClassException; java.lang.Number is needed because boxed
		// numbers are serialized with it as their superclass.
		final List<String> allowed = Arrays.asList(
				"java.lang.String", "java.lang.Number", "java.lang.Integer",
				"java.lang.Long", "java.lang.Boolean", "java.lang.Double",
				"java.util.ArrayList", "java.util.HashMap");
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!allowed.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected type");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * 解析是否成功方法
	 * @param XmlStr
	 * @return
	 */
	private int analysisIsSuccess(String XmlStr) {
		// Parses a send reply with SendResultAnalytical and returns its result code; after a parse
		// error the code is whatever the handler holds at that point. sendPhoto uses it as the
		// message's what, where 0 means sent.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SendResultAnalytical analysis = new SendResultAnalytical();
		try {
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(analysis);
			reader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
		}
		int result = analysis.getResult();
		return result;
	}
	
	
		/**
		 * Handles the InvitationFriends result on the main thread: 0 confirms and opens
		 * GroupSetingActivity, any other value shows an error, and a null obj asks for a retry.
		 */
		@SuppressLint("HandlerLeak")
		Handler mInvitationHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.obj == null) {
					Toast.makeText(ctx, "返回数据为空，请重试", Toast.LENGTH_SHORT).show();
				} else {
					int r = (Integer)msg.obj;
					if(r == 0) {
						Toast.makeText(ctx, "已发送邀请请求", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(ctx, GroupSetingActivity.class);
						startActivity(intent);
					} else {
						Toast.makeText(ctx, "错误，请重试", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		
		/**
		 * Ends a photo send: it cancels the 100-second timeout and closes the dialog first, then
		 * maps what: 0 is sent, 1000 means getServiceData returned null, and any other code is a
		 * failure.
		 */
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 移除线程
				sendPhotoTimeoutHandler.removeCallbacks(sendPhotoTimeoutRunnable);
				sendProgressDialog.dismiss();
				switch(msg.what) {
				case 0:
					toastShow.toastShow("已发送", ctx);
					break;
				case 1000:
					toastShow.toastShow("图片转换失败，请重试", ctx);
					break;
				default:
					toastShow.toastShow("发送失败，请重试", ctx);
					break;
				}
			}
		};
		
		// 点击发送按钮后
		Handler sendPhotoHandler = new Handler() {
			// Shown before the send thread starts; the 100000 ms delay gives the image upload 100
			// seconds.
			@Override
			public void handleMessage(Message msg) {
				sendProgressDialog = ProgressDialog.show(ctx,"请稍等...", "发送图片中，请不要离开和关闭页面！");
				sendPhotoTimeoutHandler.postDelayed(sendPhotoTimeoutRunnable, 100000);
			}
			
		};
		
		final Handler sendPhotoTimeoutHandler = new Handler();  
		// 处理接收超时
		Runnable sendPhotoTimeoutRunnable = new Runnable() {   
			// If no result arrives within 100 seconds, the dialog is closed and a failure toast
			// shown; a result that arrives later still runs mHandler, which dismisses the already
			// closed dialog and shows its own toast.
			@Override   
	        public void run() {   
				sendProgressDialog.dismiss();    
	            sendPhotoTimeoutHandler.removeCallbacks(sendPhotoTimeoutRunnable); 
	            toastShow.toastShow("发送失败，请稍后重试",ctx);
	        }   
		};   
	
		/**
		 * Fetches one page on a worker thread and posts the reply to handler even when it is null,
		 * so the dialog is closed on failure too. Its own updateID holds the page index given at
		 * construction, apart from the activity's counter.
		 */
		class sendService implements Runnable {
			private int updateID = 0;
	        
	        public sendService(int updateID) {
	            this.updateID = updateID;
	        }
			@Override
			public void run() {
				String data = null;
				try {
					data = getServiceData(updateID ,0);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				
				Message msg = handler.obtainMessage();
				msg.obj = data;
				msg.sendToTarget();
				
			}
			
		}
		
		
		/**
		 * Builds and sends the photo on a worker and posts the outcome to mHandler; a null reply
		 * sets what to 1000, otherwise the parsed result code is used.
		 */
		class sendPhoto implements Runnable {          // 发送图片
			@Override
			public void run() {
				Message msg = mHandler.obtainMessage();
				if(photoPath != null) {
					String reply = null;
					try {
						reply = getServiceData();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					if(reply == null) {
						msg.what = 1000;
					} else {
						msg.what = analysisIsSuccess(reply);
					}
				}
				msg.sendToTarget();
			}
		}
		
		/**
		 * 图片转为base64字符串，以便存入xml中
		 * 
		 * @param bitmap
		 *            要转换的图片
		 * @return Base64字符串
		 */
		public static String bitmapToBase64(Bitmap bitmap) {

			// Returns an empty string for a null bitmap or on any error; otherwise it compresses
			// to JPEG at quality 90 and Base64-encodes with DEFAULT flags, which break the output
			// into lines.
			String result = "";
			ByteArrayOutputStream bos = null;
			if (bitmap != null) {
				try {
					bos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);// 将bitmap放入字节数组流中

					bos.flush();// 将bos流缓存在内存中的数据全部输出，清空缓存
					bos.close();

					byte[] bitmapByte = bos.toByteArray();
					result = Base64.encodeToString(bitmapByte, Base64.DEFAULT); // 将字节流数组转换为base64字符串
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;

		}
		
		/**
		 * 根据路径转换图片的方法
		 * 大部分手机拍摄的照片都很大，内存溢出。 
		 * 需要缩放图片，同时也需要强制回收。
		 */
		private Bitmap compressImageFromFile(String srcPath){
		    // Decodes in two passes: the first reads only the size, the second decodes with a
		    // sample size chosen to fit 480 wide or 800 tall, judged by the longer side.
		    // decodeFile returns null when the file cannot be decoded, and bitmapToBase64 then
		    // yields an empty string.
		    BitmapFactory.Options newOpts = new BitmapFactory.Options();
		    newOpts.inJustDecodeBounds = true;//只读边,不读内容
		    BitmapFactory.decodeFile(srcPath, newOpts);

		    newOpts.inJustDecodeBounds = false;
		    // Sample-size example: a 3264 x 2448 landscape photo gives 3264 / 480 = 6.8, truncated
		    // to 6. A 2448 x 3264 portrait gives 3264 / 800 = 4. A square image is scaled by its
		    // width; one already within 480 x 800 keeps be = 1.
		    int w = newOpts.outWidth;
		    int h = newOpts.outHeight;
		    float hh = 800f;
		    float ww = 480f;

		    int be = 1;
		    if (w >= h && w > ww) {
		        be = (int) (newOpts.outWidth / ww);
		    } else if (w < h && h > hh) {
		        be = (int) (newOpts.outHeight / hh);
		    }
		    if (be <= 0) {
		        be = 1;
		    }
		    newOpts.inSampleSize = be;//设置采样率

		    newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;//该模式是默认的,可不设
		    newOpts.inPurgeable = true;// 同时设置才会有效
		    newOpts.inInputShareable = true;//当系统内存不够时候图片自动被回收
		    Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

		    return bitmap;
		}

		/**
		 * Builds the photo message for the contact at itemClick, with the image as Base64 text,
		 * and encodes it like the other requests. Unlike them, it goes to oldTcpPort with a CRLF
		 * and end appended. Returns null when serialization, encoding, the connection or decoding
		 * fails, or when the reply object is not a String, since that cast throws inside the
		 * catch.
		 */
		private String getServiceData() throws IOException, ClassNotFoundException {
			Bitmap bitmap = compressImageFromFile(photoPath);
			String baseStr = bitmapToBase64(bitmap);
			Document document = DocumentHelper.createDocument();
			String d = "60";
			Element root = document.addElement("tcp");      //父节点名
			Element photo = root.addElement("photo");
			Element mk = photo.addElement("mk");          //模块名
			mk.setText(d);                          
			Element id = photo.addElement("id");            //当前用户id
			id.setText(MainActivity.userID);
			Element name = photo.addElement("name");       //当前用户名字
			name.setText(MainActivity.teacherName);
			Element bs = photo.addElement("bs");          //标识
			bs.setText(AppManager.getDate());
			Element toid = photo.addElement("toid");         //接收者id
			// itemClick indexes the current mailList, so the recipient is whichever entry sits at
			// that position now.
			toid.setText(mailList.get(itemClick).getUserid());
			Element toname = photo.addElement("toname");            //接收者的名字
			toname.setText(mailList.get(itemClick).getName());
			Element type = photo.addElement("type");            //类型
			type.setText("图片");
			Element photo1 = photo.addElement("photo1");            //图片
			photo1.setText(baseStr);
			
			String serStr = document.asXML();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = null;
			String str = null;
			try {
				objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
				objectOutputStream.writeObject(serStr);
			} catch (IOException e1) {
				e1.printStackTrace();
				return null;
			}
			try {
				str = byteArrayOutputStream.toString("ISO-8859-1");
				str = URLEncoder.encode(str, "UTF-8");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
				return null;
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

			TCP tcp = new TCP();
			try {
				String dataTemp = tcp.TCPConnectService(MainActivity.tcpIP,
						MainActivity.oldTcpPort, str + "\r\n" +"end");
				String dataStr = URLDecoder.decode(dataTemp, "UTF-8");
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(dataStr.getBytes("ISO-8859-1"));
				ObjectInputStream objectInputStream = openObjectInput(byteArrayInputStream);
				Object readObject = objectInputStream.readObject();
				str = (String) readObject;
				System.out.println("发送图片返回信息：：：：：：：：：：：" + str);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return str;
		}
		
}
