/*
 * Runs the teacher app's login screen and keeps the server address and session data up to date. On
 * start it either rebuilds a saved session from "teachSharedPreferences" and moves straight on to
 * Xxzx, or shows a form whose sign-in runs on a worker thread and reports back through
 * mSignInHandler on the UI thread. A successful sign-in fills the public static teacher, term and
 * class fields, saves them as "|"-joined strings for the next automatic logon, starts the Fw
 * service and finishes. Meanwhile a DNS lookup thread refreshes udpIP and tcpIP. An update check
 * sends serialized XML over TCP and, through mUpdateHandler, offers a download.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.SignInDataAnalytical;
import com.example.teach.analysis.UpdateAppAnalytical;
import com.example.teach.model.ClassInfo;
import com.example.teach.model.SignInInfo;
import com.example.teach.model.updateInfo;
import com.example.teach.service.ConnectionChangeReceiver;
import com.example.teach.service.Fw;
import com.example.teach.service.UpgradeServiceS;
import com.example.teach.sqlite.BannerSqlite;
import com.example.teach.sqlite.ChatLogSqlite;
import com.example.teach.sqlite.GroupLogSqlite;
import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.sqlite.StudentMailListSqlite;
import com.example.teach.sqlite.TeacherMailListSqlite;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.Tool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@SuppressLint("HandlerLeak")
public class MainActivity extends Activity implements View.OnClickListener {
	/** 程序是否强行退出 */
	public static boolean isExit = false;
	/**
	 * Hidden on start, shown while a sign-in request runs, and hidden again on every failed
	 * outcome in mSignInHandler.
	 */
	private LinearLayout ll_loading_hints;
	private EditText et_user_name;
	private EditText et_password;
	private RadioGroup rg_choice;
	private Button btn_sign_in;
	/**
	 * The "userInfo" preferences holding the last working USER_NAME and PASSWORD, kept apart from
	 * mSharedPreferences.
	 */
	private SharedPreferences spUser;
	/**
	 * The account saved at the last successful sign-in; onClick compares the typed account against
	 * it to set isUpdate.
	 */
	private String userName;
	/**
	 * Built in initData; used to start Fw after sign-in and to stop it from the exit dialog.
	 */
	private Intent serviceIntent;
	/** 老师名字 */
	public static String teacherName;
	/** 老师ID */
	public static String userID;
	/** 学期 */
	public static String semester;
	/** 学年 */
	public static String schoolYear;
	/**
	 * These lists are parallel: index i of teachClass, teachClassID and curriculum describes the
	 * same class, and principalClass pairs with principalClassID by index. Both the restore path
	 * in onCreate and mSignInHandler append to them.
	 */
	public static List<String> teachClass = new LinkedList<String>();
	public static List<String> teachClassID = new LinkedList<String>();
	public static List<String> principalClass = new LinkedList<String>();
	public static List<String> principalClassID = new LinkedList<String>();
	public static List<List<String>> curriculum = new LinkedList<List<String>>();
	/**
	 * udpIP and tcpIP are always assigned together in this file, either from the stored "IP" key
	 * in onCreate or by analysisIPRunnable. The literal is used only until one of those replaces
	 * it.
	 */
	public static String udpIP = "203.0.113.10";
	public static String tcpIP = "203.0.113.10";
	public static int udpPort = 3650;
	/**
	 * Of these ports, only tcpIfoPort is used in this file, by getServiceVersionCode.
	 */
	public static int oldTcpPort = 3060;
	public static int tcpIfoPort = 4150;
	public static int uploadFilePort = 3050;
	private SharedPreferences mSharedPreferences;
	/**
	 * Assigned only on the path that shows the login form; the handlers and dialogs use it as
	 * their Context.
	 */
	private Context ctx = null;
	/** 判断是否改变了用户 */
	public static boolean isUpdate = false;
	/** 用来判断是否是初次登陆 */
	private boolean isFirst;
	/**
	 * Registered in onCreate and released either on the automatic-logon path or in onStop.
	 */
	private ConnectionChangeReceiver connectionChangeReceiver = new ConnectionChangeReceiver();
	/**
	 * 布局是初次登陆一次创建判断普通幼儿园还是中小学	 
	 */
	public static String pupil;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getInstance().addActivity(this);
		mSharedPreferences = getSharedPreferences("teachSharedPreferences",
				Activity.MODE_PRIVATE);
		// mSignInHandler sets this flag to true after a first-run or already-automatic sign-in.
		boolean islogon = mSharedPreferences.getBoolean(
				"AutomaticLogonSwitch", false);
		pupil = getPupilSharedPreferences();

		// No stored IP means no DNS lookup has succeeded yet, which marks a first run. isFirst
		// later lets a successful sign-in switch automatic logon on.
		if(getIPSharedPreferences() == null){
			isFirst = true;
		} else {
			isFirst = false;
			udpIP = getIPSharedPreferences();
			tcpIP = udpIP;
		}

		if (Tool.isNetworkAvailable(MainActivity.this)) {
			// The lookup blocks on the network, so it runs off the UI thread and only updates the
			// static addresses used by later connections.
			new Thread(analysisIPRunnable).start();
		} else {
			Toast.makeText(MainActivity.this, "您的网络未打开！", Toast.LENGTH_LONG).show();
		}
		
		/** 注册网络变化广播 */
		IntentFilter mFilter = new IntentFilter();  
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
		registerReceiver(connectionChangeReceiver, mFilter);
		
		// Automatic-logon path: rebuilds the static session from the strings mSignInHandler saved.
		// For example, TeachClass "A|B|" splits to ["A","B"] because split drops trailing empty
		// strings.
		if (islogon && isExit == false) {
			userID = mSharedPreferences.getString("TeachID", null);
			teacherName = mSharedPreferences.getString("TeachName", null);
			semester = mSharedPreferences.getString("Semester", null);
			schoolYear = mSharedPreferences.getString("SchoolYear", null);
			String PrincipalClass = mSharedPreferences.getString("PrincipalClass", null);
			String PrincipalClassID = mSharedPreferences.getString("PrincipalClassID", null);
			String TeachClass = mSharedPreferences.getString("TeachClass", null);
			String TeachClassID = mSharedPreferences.getString("TeachClassID", null);
			String Curriculum = mSharedPreferences.getString("Curriculum", null);
			try {
				// The limit -1 keeps empty segments. With class A having course x and class B
				// having none, "x,||" becomes ["x,","",""], so kcArray[1] exists. Without the
				// limit the result would be ["x,"], and index 1 would be out of range.
				String[] kcArray = Curriculum.split("\\|", -1);
				String[] TeachClassArray = TeachClass.split("\\|");
				String[] TeachClassIDArray = TeachClassID.split("\\|");
				// An empty TeachClass splits to [""], so the first-element check stops the loop
				// and leaves the lists empty.
				for(int i = 0; i < TeachClassArray.length && !TeachClassArray[0].equals(""); i++) {
					teachClass.add(TeachClassArray[i]);
					teachClassID.add(TeachClassIDArray[i]);
					String kcstr = kcArray[i];
					String[] kcstrArray = kcstr.split(",");
					List<String> curriculumChild = new LinkedList<String>();
					// "x,y,".split(",") gives ["x","y"]. The equals check keeps an empty segment
					// from adding a single "" course.
					for(int j = 0; j < kcstrArray.length && !kcstr.equals(""); j++){
						curriculumChild.add(kcstrArray[j]);
					}
					curriculum.add(curriculumChild);
				}
				
				String[] PrincipalClassArray = PrincipalClass.split("\\|");
				String[] PrincipalClassIDArray = PrincipalClassID.split("\\|");
				// The same guard as above: an empty PrincipalClass yields [""] and adds nothing.
				if(!PrincipalClassArray[0].equals("")){
					for(int i = 0; i < PrincipalClassArray.length; i++) {
						principalClass.add(PrincipalClassArray[i]);
						principalClassID.add(PrincipalClassIDArray[i]);
					}
				}
				// The service and the next screen start before finish. The receiver registered
				// above is released here because the activity ends inside onCreate.
				startService(new Intent(MainActivity.this,Fw.class));
				startActivity(new Intent(MainActivity.this,
						Xxzx.class));  
				unregisterReceiver(connectionChangeReceiver);
				finish();
				// Returning here skips setContentView, so the view fields stay null on this path.
				return;
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		// 自动登录未完成时显示登录界面
		setContentView(R.layout.main);
		
		if (!Tool.isNetworkAvailable(MainActivity.this)) {
			Toast.makeText(MainActivity.this, "您的网络未打开！", Toast.LENGTH_LONG)
					.show();
		}
		
		ctx = MainActivity.this;
		
		// 检测升级
		new Thread(new Update()).start();
		
		// initView must run first, because initData writes into the EditTexts and RadioGroup that
		// initView looks up.
		initView();
		initData();
		
		final RelativeLayout myLayout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
		// 让布局获得焦点
		myLayout.setFocusable(true);
		myLayout.setFocusableInTouchMode(true);
		// 为布局添加全局布局监听
		myLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// 测量变化的高度, 获取根布局的显示高度
						Rect r = new Rect();
						// 获取当前根视图在屏幕上显示的大小
						myLayout.getWindowVisibleDisplayFrame(r);
						// 获取屏幕的高度
						int screenHeight = myLayout.getRootView()
								.getHeight();

						// Root view height minus the visible frame height. A gap above 100 px is
						// taken as the soft keyboard being open; for example, 1920 − 1160 = 760
						// triggers it.
						int heightDifference = screenHeight
								- (r.bottom - r.top);
						// 一般情况下, 键盘的高度高于100像素, 如果此时有操作发生
						if (heightDifference > 100) {
							// 软键盘高度处理
							Display display = getWindowManager().getDefaultDisplay();
							DisplayMetrics metrics = new DisplayMetrics();
							display.getMetrics(metrics);
							Rect localRect = new Rect();
					        MainActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
					        System.out.println("软键盘的高度："+(metrics.heightPixels - localRect.top - localRect.height()));
						
					        // The saved height is screen height minus the visible frame's top and
					        // height, e.g. 1920 − 60 − 1100 = 760. It is stored under "Keyboard"
					        // and rewritten on every layout pass while the keyboard is up.
					        MainActivity.this.setSharedPreferencesKeyboard(metrics.heightPixels - localRect.top - localRect.height());
						}
					}
				});
	}

	private void initView() {
		ll_loading_hints = (LinearLayout) findViewById(R.id.ll_loading_hints);
		ll_loading_hints.setVisibility(View.GONE);
		et_user_name = (EditText) findViewById(R.id.et_account_numbers);
		et_password = (EditText) findViewById(R.id.et_pass_word);
		rg_choice = (RadioGroup) findViewById(R.id.gendergroup);
		btn_sign_in = (Button) findViewById(R.id.btn_sign_in);
		btn_sign_in.setOnClickListener(this);
		// The choice is saved immediately under "Pupil" as the exact literals "YOUNG" or "MIDDlE".
		// Readers must match these strings exactly, including the lowercase l.
		rg_choice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (R.id.rb_kindergarten == checkedId ) {
					setPupilSharedPreferences("YOUNG");
				} else if (R.id.rb_pupil == checkedId ) {
					setPupilSharedPreferences("MIDDlE");
				}
			}
		});
	}

	private void initData() {
		serviceIntent = new Intent(ctx, Fw.class);
		spUser = getSharedPreferences("userInfo", MODE_PRIVATE);
		// Both defaults are "", so the fields show empty text when nothing has been saved yet.
		userName = spUser.getString("USER_NAME", "");
		String pass = spUser.getString("PASSWORD", "");
		if (userName != null && pass != null) {
			et_user_name.setText(userName);
			et_password.setText(pass);
		}
		// The school-type choice is shown only while no "Pupil" value is stored, so it is asked
		// once.
		if (getPupilSharedPreferences() == null) {
			rg_choice.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_sign_in:
			String accountNumber = et_user_name.getText().toString();
			// isUpdate marks a different account from the one saved last time. After a successful
			// sign-in it triggers the local data wipe in mSignInHandler.
			if (accountNumber.equals(userName)) {
				isUpdate = false;
			} else {
				isUpdate = true;
			}
			// The network call runs on a worker thread; its result comes back through
			// mSignInHandler, which also hides the loading hint.
			Thread thread = new Thread(new SignIn());
			thread.start();
			ll_loading_hints.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	// 解析登陆XML
	private SignInInfo analysisSignInData(String XmlStr) {
		// A parse failure is only printed; the handler's getListData result is still returned,
		// holding whatever it had collected at that point.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SignInDataAnalytical analysis = new SignInDataAnalytical();
		try {
			javax.xml.parsers.SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(analysis);
			xmlReader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
		}
		return analysis.getListData();
	}

	/**
	 * Stores the measured soft-keyboard height in pixels under "Keyboard".
	 */
	private void setSharedPreferencesKeyboard(int Keyboard) {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"teachSharedPreferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putInt("Keyboard", Keyboard);
		editor.commit();
	}
	
	/**
	 * Runs on the main thread and receives the SignInInfo, or null, posted by SignIn.
	 */
	Handler mSignInHandler = new Handler() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void handleMessage(Message msg) {
			try {
				// A null object means the request failed or returned nothing. The DNS lookup is
				// restarted in case the server address has changed.
				if (msg.obj == null) {
					Toast.makeText(ctx, "服务器返回为空，请重试", Toast.LENGTH_SHORT).show();
					ll_loading_hints.setVisibility(View.GONE);
					new Thread(analysisIPRunnable).start();
				} else {
					SignInInfo signIn = (SignInInfo) msg.obj;
					if (signIn == null) {
						Toast.makeText(ctx, "数据错误，请重试", Toast.LENGTH_SHORT).show();
						ll_loading_hints.setVisibility(View.GONE);
						new Thread(analysisIPRunnable).start();
					} else if (signIn.getXn().equals("0")) {
						Toast.makeText(ctx, "账号密码错误，请重试", Toast.LENGTH_SHORT)
								.show();
						ll_loading_hints.setVisibility(View.GONE);
					} else {
						// Semester takes getXq and schoolYear takes getXn.
						semester = signIn.getXq();
						schoolYear = signIn.getXn();
						teacherName = signIn.getTeacherName();
						userID = signIn.getTeacherID();
						List<ClassInfo> principalList = signIn.getPrincipalList();
						List<ClassInfo> teachList = signIn.getTeachList();
						// Any missing required field aborts before anything is saved or started.
						if (signIn.getRole() == null || teacherName == null || userID == null || semester == null || schoolYear == null) {
							Toast.makeText(ctx, "返回数据有误，请重新登录", Toast.LENGTH_SHORT)
							.show();
							ll_loading_hints.setVisibility(View.GONE);
						} else {
							// Credentials are written to "userInfo" only once every required field
							// is present, so initData pre-fills the last working account.
							SharedPreferences.Editor mySharedPreferencesEditor = spUser.edit();
							String accountNumber = et_user_name.getText().toString();
							String password = et_password.getText().toString();
							mySharedPreferencesEditor.putString("USER_NAME",
									accountNumber);
							mySharedPreferencesEditor.putString("PASSWORD",
									password);
							mySharedPreferencesEditor.commit();
							
							String role = signIn.getRole();
							// Only the exact role string "班主任" stores true under "teachIsIMEI";
							// every other role stores false.
							if(role.equals("班主任")){
								setSharedPreferences(true);
							} else {
								setSharedPreferences(false);
							}
							
							SharedPreferences.Editor mEditor = mSharedPreferences.edit();
							String principalName = "";
							String principalID = "";
							String teachName = "";
							String teachID = "";
							String curriculumStr = "";
							// Each name and ID is followed by "|". Classes A and B give "A|B|",
							// the form onCreate splits on the next automatic logon.
							for(ClassInfo info: principalList){
								principalClass.add(info.getClassName());
								principalClassID.add(info.getClassID());
								principalName += info.getClassName() + "|";
								principalID += info.getClassID() + "|";
							}
							for(ClassInfo info: teachList){
								teachClass.add(info.getClassName());
								teachClassID.add(info.getClassID());
								teachName += info.getClassName() + "|";
								teachID += info.getClassID() + "|";
								List<String> curriculumList = new ArrayList<String>();
								// Each course is followed by "," and each class is closed with
								// "|". A with courses x and y plus B with none gives "x,y,||", one
								// segment per class.
								for(String curriculum: info.getCurriculumList()){
									curriculumStr += curriculum + ",";
									curriculumList.add(curriculum);
								}
								curriculum.add(curriculumList);
								curriculumStr += "|";
							}
							mEditor.putString("TeachID", userID);
							mEditor.putString("TeachName", teacherName);
							mEditor.putString("Semester", semester);
							mEditor.putString("SchoolYear", schoolYear);
							mEditor.putString("PrincipalClass", principalName);
							mEditor.putString("PrincipalClassID", principalID);
							mEditor.putString("TeachClass", teachName);
							mEditor.putString("TeachClassID", teachID);
							mEditor.putString("Curriculum", curriculumStr);
							// Automatic logon is switched on for a first run, or kept on if
							// already on; this code never switches it off.
							if (mSharedPreferences
									.getBoolean("AutomaticLogonSwitch", false)
									|| isFirst) {
								mEditor.putBoolean("AutomaticLogonSwitch",
										true);
							}
							// Clears the exit flag so the next launch may log on automatically,
							// and resets AppManager.judge before the service starts.
							isExit = false;
							AppManager.judge = 0;
							startService(serviceIntent);
							startActivity(new Intent(ctx,Xxzx.class));
							pupil = getPupilSharedPreferences();
							// 判断是否是换了用户登入，如果是则重新初始化
							if (isUpdate) {
								AppManager.pushPort++;
								System.out.println("FwServicePushPort::::::::"+AppManager.pushPort);
								mEditor.putString("BuildGroup", "");
								BannerSqlite bannerSqlite = new BannerSqlite(ctx);
								ChatLogSqlite logSqlite = new ChatLogSqlite(ctx);
								GroupLogSqlite groupLogSqlite = new GroupLogSqlite(ctx);
								PushPictureViewSqlite pictureViewSqlite = new PushPictureViewSqlite(ctx);
								StudentMailListSqlite studentSqlite = new StudentMailListSqlite(ctx);
								TeacherMailListSqlite teacherSqlite = new TeacherMailListSqlite(ctx);
								// 清空数据库内容					
								logSqlite.Delete();
								groupLogSqlite.Delete();
								pictureViewSqlite.deleteAll();
								studentSqlite.Delete();
								teacherSqlite.Delete();
								bannerSqlite.Delete();
								logSqlite.close();
								groupLogSqlite.close();
								pictureViewSqlite.close();
								studentSqlite.close();
								teacherSqlite.close();
								bannerSqlite.close();

							}
							// A single commit after the isUpdate block saves the "BuildGroup"
							// reset together with the session fields.
							mEditor.commit();
							finish();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				ll_loading_hints.setVisibility(View.GONE);
				Toast.makeText(ctx, "服务器返回数据错误，请重试", Toast.LENGTH_SHORT).show();
				new Thread(analysisIPRunnable).start();
			}
		}
		
	};

	/**
	 * Sends the login request from a worker thread. mk is fixed at "155", zh is the account, mm is
	 * the password and bs is AppManager.getDate(). Each run posts exactly one message to
	 * mSignInHandler.
	 */
	class SignIn implements Runnable {

		@Override
		public void run() {
			Message msg = mSignInHandler.obtainMessage();
			String accountNumber = et_user_name.getText().toString();
			String password = et_password.getText().toString();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mk", "155");
			map.put("zh", accountNumber);
			map.put("mm", password);
			map.put("bs", AppManager.getDate());
			String data = null;
			try {

				data = TCPNewSendAndReceive.SendAndReceive(map);
				if (data != null) {
					// Only a non-null reply is parsed; a failed call or exception leaves obj null,
					// which the handler treats as a retry case.
					msg.obj = analysisSignInData(data);
				} else {
					msg.obj = null;
				}
			} catch (Exception e) {
				msg.obj = null;
				e.printStackTrace();
			}
			msg.sendToTarget();
		}

	}

	// 解析返回的XML数据
	private updateInfo analysisUpdateData(String XmlStr) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		UpdateAppAnalytical analysis = new UpdateAppAnalytical();
		try {
			javax.xml.parsers.SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(analysis);
			xmlReader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
		}
		return analysis.getListData();
	}

	
	/**
	 * Checks for a new version off the UI thread and posts the result to mUpdateHandler, which
	 * ignores a null object.
	 */
	class Update implements Runnable {

		@Override
		public void run() {
			String dataXml = null;
			Message msg = mUpdateHandler.obtainMessage();
			try {
				dataXml = getServiceVersionCode();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			// A null or empty reply, including after an exception in getServiceVersionCode, means
			// no dialog.
			if (dataXml == null || TextUtils.isEmpty(dataXml)) {
				msg.obj = null;
			} else {
				updateInfo info = analysisUpdateData(dataXml);
				// A version number of 0 is treated as no usable update information.
				if (info == null || info.getVerint() == 0) {
					msg.obj = null;
				} else {
					// 版本类型为03且版本大于当前版本时，弹出更新对话框
					if (info.getVertype().equals("03")
							&& info.getVerint() > AppManager
									.getAppVersionCode(getApplicationContext())) {
						// Info reaches the dialog only when vertype is "03" and the server's
						// version code exceeds the installed one, e.g. 12 against 11.
						msg.obj = info;
					} else {
						msg.obj = null;
					}
				}
			}
			msg.sendToTarget();
		}

	}

	/**
	 * Builds the version-check request, sends it as one line over TCP to tcpIP:tcpIfoPort, and
	 * decodes the single-line reply. It returns the reply string, or null.
	 */
	private String getServiceVersionCode() throws IOException,
			ClassNotFoundException {
		// Used as both the connect timeout and the read timeout, in milliseconds.
		int Timeout = 2000;
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dates = format.format(new Date());
		String mkValue = "32";
		// The request is a jsxx root with one js child holding mk "32", bs (the current
		// timestamp), vertype "03" and verint (the installed version code).
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("jsxx");
		Element student = root.addElement("js");
		Element mkElement = student.addElement("mk");
		mkElement.setText(mkValue);
		Element bsElement = student.addElement("bs");
		bsElement.setText(dates);
		Element vertypeElement = student.addElement("vertype");
		vertypeElement.setText("03");
		Element verintElement = student.addElement("verint");
		verintElement
				.setText(String.valueOf(AppManager.getAppVersionCode(ctx)));
		String xmlStr = document.asXML();

		// The XML string is Java-serialized. The bytes are turned into text with ISO-8859-1, which
		// maps each byte 0–255 to one char so none are lost. URL-encoding then keeps the payload
		// on one line for println.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = null;
		try {
			objectOutputStream = new ObjectOutputStream(
					byteArrayOutputStream);
		} catch (IOException e) {

			e.printStackTrace();
		}
		try {
			objectOutputStream.writeObject(xmlStr);
		} catch (IOException e) {
			e.printStackTrace();
		}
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
		System.out.println("检查更新发送数据：：：：：：：：：：："
				+ xmlStr);
		String DataStr = null;
		Socket socket = null;
		OutputStream out = null;
		PrintWriter output = null;
		BufferedReader input = null;
		String data = null;
		try {
			socket = new Socket();
			socket.connect(
					new InetSocketAddress(tcpIP, tcpIfoPort),
					Timeout);
			socket.setSoTimeout(Timeout);
			out = socket.getOutputStream();
			output = new PrintWriter(out, true);
			// The server's answer is expected as a single line, read with readLine below.
			output.println(serStr);
			input = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			data = input.readLine();
		} catch (SocketTimeoutException timeoutException) {
			System.out.println("连接超时了--->" + Timeout);

		} catch (Exception e) {
			System.out.println("服务器连接出错了--->" + e.getMessage());
		} finally {
			try {
				socket.close();
				out.close();
				output.close();
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// No reply, whether from a timeout or a connection error, returns null without decoding.
		if (data == null) {
			DataStr = null;
		} else {
			String redStr = null;
			try {
				// Reverses the request encoding: URL-decode, ISO-8859-1 back to the original
				// bytes, then deserialize.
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
				objectInputStream = new ObjectInputStream(
						byteArrayInputStream) {
					// resolveClass accepts only java.lang.String and resolveProxyClass rejects
					// every proxy, so only a String can come out. Anything else throws, the
					// exception is swallowed below, and DataStr stays null.
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!String.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"unexpected class");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces)
							throws IOException, ClassNotFoundException {
						throw new InvalidClassException("unexpected proxy class");
					}
				};
			} catch (Exception e) {

			}
			Object object = null;
			try {
				object = objectInputStream.readObject();
			} catch (Exception e) {

			}
			try {
				// A non-String or missing object leaves DataStr null.
				if (object instanceof String) {
					DataStr = (String) object;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("tcp信息返回数据：：：：：：：：：："
					+ DataStr);
		}
		return DataStr;
	}

	/**
	 * Reads the "IP" key, which stays null until analysisIPRunnable first resolves the server
	 * name.
	 */
	private String getIPSharedPreferences() {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"teachSharedPreferences", Activity.MODE_PRIVATE);
		String IP = mySharedPreferences.getString("IP", null);
		return IP;
	}

	private void setIPSharedPreferences(String IP) {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"teachSharedPreferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("IP", IP);
		editor.commit();
	}

	/**
	 * Writes the "teachIsIMEI" flag, which mSignInHandler derives from the role.
	 */
	private void setSharedPreferences(boolean isIMEI) {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"teachSharedPreferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean("teachIsIMEI", isIMEI);
		editor.commit();
	}
	
	/**
	 * Stores the school type chosen on the radio group.
	 */
	private void setPupilSharedPreferences(String pupil) {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"teachSharedPreferences", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("Pupil", pupil);
		editor.commit();
	}
	
	/**
	 * Returns null until a school type has been chosen.
	 */
	private String getPupilSharedPreferences() {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"teachSharedPreferences", Activity.MODE_PRIVATE);
		String pupil = mySharedPreferences.getString("Pupil", null);
		return pupil;
	}

	private void accountNumberOrPasswordError() {
		Toast.makeText(ctx, "账号密码错误", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Runs on the main thread. setCancelable(false) means the user must press one of the two
	 * buttons to close the dialog.
	 */
	Handler mUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				final updateInfo info = (updateInfo) msg.obj;
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setCancelable(false);
				builder.setTitle("更新！");
				LayoutInflater inflater = LayoutInflater.from(ctx);
				View view = inflater.inflate(R.layout.update_dialog, null);
				TextView tv_vername = (TextView) view
						.findViewById(R.id.tv_vername);
				TextView tv_introduction = (TextView) view
						.findViewById(R.id.tv_introduction);
				tv_vername.setText("版本：" + info.getVername());
				tv_introduction.setText("本次更新新增特性：" + info.getJieshao());
				builder.setView(view);
				builder.setPositiveButton("立即更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// The download is handed to UpgradeServiceS with the "url" extra;
								// a null URL only shows a toast.
								if (info.getUrl() != null) {
									Intent intent = new Intent(ctx,
											UpgradeServiceS.class);
									intent.putExtra("url", info.getUrl());
									startService(intent);
								} else {
									Toast.makeText(ctx, "更新地址为空",
											Toast.LENGTH_SHORT).show();
								}
							}

						});
				// Declining just closes the dialog; the check runs again the next time the login
				// form is shown.
				builder.setNegativeButton("下次再说",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				builder.create().show();
			}

		}

	};

	/**
	 * Tries to resolve the server name up to 5 times, 2000 ms apart. On success it stores the
	 * address and sets both udpIP and tcpIP, so a third-try success costs about 4 s. After five
	 * failures both addresses keep their previous values.
	 */
	Runnable analysisIPRunnable = new Runnable() {

		@Override
		public void run() {
			InetAddress ip = null;
			int i = 0;
			do {
				try {
					// getByName either returns an address or throws, so ip stays null until a
					// lookup succeeds.
					ip = InetAddress.getByName("www.teach-server.example");
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				if (ip != null) {
					udpIP = ip.getHostAddress();
					setIPSharedPreferences(udpIP);
					tcpIP = udpIP;
					return;
				} else {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					i++;
				}
			} while (i < 5);
		}

	};
	

	/**
	 * For what 0x00 it hides the hint, shows the failure, waits 2000 ms on this handler's thread,
	 * then restarts the lookup; other values are ignored.
	 */
	Handler domainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x00:
				ll_loading_hints.setVisibility(View.GONE);
				Toast.makeText(ctx, "解析域名失败,请稍后重试", Toast.LENGTH_SHORT).show();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				new Thread(analysisIPRunnable).start();
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
	 * for example on a second onStop. The try absorbs it.
	 */
	@Override
	protected void onStop() {
		try {
			if (connectionChangeReceiver != null) {
				unregisterReceiver(connectionChangeReceiver);
			}			
		} catch(Exception e) {
			e.printStackTrace();
		}
		super.onStop();
	}
	
	/**
	 * Confirming stops Fw through serviceIntent and then calls AppManager's exit; cancelling only
	 * dismisses the dialog.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MainActivity.this.stopService(serviceIntent);
				AppManager.getInstance().exit();
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			} 
		});
		builder.create().show();
	}
	
	/**
	 * Only the first Back press (repeat count 0) opens the exit dialog and is consumed; repeats
	 * and other keys return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			dialog();
			flag = true;
		}
		return flag;
	}
	//密碼加密
		public static String encrypt(String mingwen, String key)
				throws NoSuchAlgorithmException, NoSuchPaddingException,
				InvalidKeyException, UnsupportedEncodingException,
				InvalidKeySpecException, InvalidAlgorithmParameterException,
				IllegalBlockSizeException, BadPaddingException {

			// 获得MD5的前8位作为加密用的key
			key = Md5(key).substring(0, 8);

			// The key is the first 8 uppercase hex chars of the key's MD5. These 8 ASCII chars
			// give exactly 8 UTF-8 bytes, the DES key length, and the same bytes also serve as the
			// CBC IV.
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
			IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));

			byte[] encryptData;
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
			// PKCS5 padding rounds up to a multiple of 8 bytes. A 5-byte password encrypts to 8
			// bytes, an 8-byte one to 16.
			encryptData = cipher.doFinal(mingwen.getBytes("UTF-8"));
			String hex = toHexString(encryptData).toUpperCase();

			// The ciphertext's uppercase hex is hashed again, so the result is always 32 uppercase
			// hex chars.
			return Md5(hex);
		}

		// 返回大写MD5字符串
		private static String Md5(String plainText) {
			String resultString = "";
			try {
				// getBytes uses the platform default charset.
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(plainText.getBytes());
				byte b[] = md.digest();
				int i;
				StringBuffer buf = new StringBuffer("");

				for (int offset = 0; offset < b.length; offset++) {
					// Java bytes are signed, so 256 is added to negatives: byte −5 becomes 251,
					// "fb". Values below 16 get a leading zero, so 10 becomes "0a" and the 16-byte
					// digest stays 32 chars.
					i = b[offset];
					if (i < 0)
						i += 256;
					if (i < 16)
						buf.append("0");
					buf.append(Integer.toHexString(i));
				}
				// 注意，初始的MD5结果是小写的，这里要转换成大写
				resultString = buf.toString().toUpperCase();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultString;
		}

		// 16进制字符串到byte数组
		public static byte[] convertHexString(String ss) {
			// Two hex chars make one byte, and an odd trailing char is dropped because length/2
			// rounds down: "0AFF" gives {10, −1}, and "ABC" gives {−85}.
			byte digest[] = new byte[ss.length() / 2];
			for (int i = 0; i < digest.length; i++) {
				String byteString = ss.substring(2 * i, 2 * i + 2);
				int byteValue = Integer.parseInt(byteString, 16);
				digest[i] = (byte) byteValue;
			}

			return digest;
		}

		// byte数组到16进制字符串
		public static String toHexString(byte b[]) {
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < b.length; i++) {
				// 0xff & b maps the signed byte to 0–255: −1 becomes "ff", and 7 becomes "7",
				// padded to "07". Output is lowercase; encrypt uppercases it.
				String plainText = Integer.toHexString(0xff & b[i]);
				if (plainText.length() < 2)
					plainText = "0" + plainText;
				hexString.append(plainText);
			}

			return hexString.toString();
		}
}
