/*
 * Shows a school home screen: eight tiles that open other activities, a five-page image banner
 * that auto-advances every four seconds, and a school name button. onCreate calls setBannerUpdate,
 * which compares a stored date with today. When a refresh is due, BannerRequest fetches XML over
 * TCP, parses it with SAX and downloads each image on a worker thread, then mHandler rewrites the
 * banner table on the UI thread and calls Show. Otherwise Show builds the banner straight from the
 * table and default drawables. When class lists are loaded, worker threads create class groups and
 * keep failed class indices in shared preferences for a later retry.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.BannerAnalytical;
import com.example.teach.connectservice.FileIo;
import com.example.teach.connectservice.HttpDownload;
import com.example.teach.model.Banner;
import com.example.teach.service.Fw;
import com.example.teach.sqlite.BannerSqlite;
import com.example.teach.tool.DataCleanManager;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.TCPStringSendAndReceive;
import com.example.teach.tool.ToastShow;
import com.example.teach.tool.Tool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Each Handler in this class is an anonymous subclass created while the activity is constructed on
 * the main thread, so its handleMessage runs on the UI thread; worker threads post results through
 * them instead of touching views.
 */
@SuppressLint("HandlerLeak")
// 学校资讯
public class Xxzx extends Activity implements View.OnClickListener {
	private static DatagramSocket udpSocket = null;
	private Intent intent;
	private ViewPager viewPager = null; // banner容器
	private List<ImageView> imageViews = null; // 滑动的图片集合
	private List<View> dots; // 圆点集合
	/**
	 * Shared by ScrollTask on the executor thread, the page listener and the double-tap handler;
	 * it indexes both imageViews and the rows returned by bannerSqlite.query().
	 */
	private int currentItem = 0; // 当前图片的索引号
	private Context ctx; // 上下文(广播注册时需要)
	/**
	 * Under the key BuildGroup it holds empty when no build has finished, Success after every
	 * class succeeded, or failed class indices such as 0|2|.
	 */
	private SharedPreferences buildSharedPreferences;// 建群记录表(key---value  建群类型 | 建群失败的委任关系)
	/**
	 * Registered in onCreate and unregistered in onDestroy, so those two calls must stay paired.
	 */
	private ConnectionErrorReceiver receiver;// 广播接收的数据

	private LinearLayout ll_school_style; // 教育理念
	private LinearLayout ll_teacher_comments; // 教师点评
	private LinearLayout ll_operation_view; // 作业查看
	private LinearLayout ll_performance_information; // 成绩信息
	private LinearLayout ll_check_the_timetable; // 课表查看
	private LinearLayout ll_student_data; // 学生资料
	private LinearLayout ll_school_attendance; // 校园考勤
	private LinearLayout ll_historical_announcement; // 历史公告
	private Button btn_school_name;// 学校名称
	private TextView tv_teacher_comments;// 老师点评
	private TextView tv_operation_view;// 作业查看	
	private TextView tv_performance_information;// 成绩信息
	private TextView tv_check_the_timetable;// 课表查看
	private TextView tv_historical_announcement;// 历史公告	
	private TextView tv_school_attendance;// 校园考勤	
	/**
	 * These three icons, like the labels above, change only in the MIDDlE mode handled in
	 * initView.
	 */
	private ImageView iv_teacher_comments;// 老师点评	
	private ImageView iv_operation_view;// 作业查看	
	private ImageView iv_performance_information;// 成绩信息
	/****************************************************************************************/
	private List<File> fileList = new ArrayList<File>();// 图片缓存路径的集合
	/**
	 * mHandler reads getUrl at the same index as each downloaded file, so this list and fileList
	 * must keep the same order.
	 */
	private List<Banner> bannerList;// 获取到服务器传递过来的url缓存图片
	/**
	 * Created with the object, but it reads imageViews only when asked, so the ViewPager must not
	 * get it before initCompant has filled imageViews.
	 */
	private BannerAdapter bannerAdapter = new BannerAdapter(); // 图片更换的adapter
	private Toast toast;
	/****************************************************************************************/
	private BannerSqlite bannerSqlite = new BannerSqlite(Xxzx.this);// banner数据库
	/****************************************************************************************/
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");// 年  月  日格式
	/**
	 * Captured once, when the activity object is created; every date comparison and stored date in
	 * this class uses this instant, not the time of the later call.
	 */
	private Date dateNow = new Date(System.currentTimeMillis());// 获取系统时间
	private DatagramPacket udpPacket = null;
	/**
	 * Set by the first call to exitBy2Click and reset by a timer two seconds later.
	 */
	private Boolean isExit = false;
	private ToastShow toastShow;
	
	/****************************************************************************************/
	private ImageLoader mLoader = ImageLoader.getInstance();
	/**
	 * initCompant passes these options when it loads cached banner files, so they must be built
	 * before Show runs.
	 */
	private DisplayImageOptions mOptions;
	/****************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xxzx);
		// Registers this activity with the shared instance, the same instance whose exit()
		// exitBy2Click calls.
		Ee.getInstance().addActivity(this);
		toastShow = new ToastShow(toast);
		ctx = this;
		// Runs before any banner logic, because Show and setBannerUpdate use the views that
		// initView looks up.
		initView();
		// The same file that getIMEISharedPreferences reads; here it holds the group build
		// progress.
		buildSharedPreferences = getSharedPreferences("teachSharedPreferences", MODE_PRIVATE);// 建群记录
		receiver = new ConnectionErrorReceiver();// 注册广播
		IntentFilter filter = new IntentFilter();
		// Only intents with exactly this action reach ConnectionErrorReceiver.
		filter.addAction("com.example.teach.Xxzx");
		registerReceiver(receiver, filter);
		/****************************************************************************************/
		mLoader.init(ImageLoaderConfiguration.createDefault(ctx));
		// Every state falls back to the launcher icon; RGB_565 stores two bytes per pixel, half of
		// ARGB_8888, which keeps the banner bitmaps smaller in memory.
		mOptions = new DisplayImageOptions.Builder()
	        .showImageOnLoading(R.drawable.ic_launcher)// 加载图片时显示
	        .showImageForEmptyUri(R.drawable.ic_launcher) // URL 为空时显示
	        .showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true) // 加载失败时显示，缓存到内存
	        .cacheOnDisk(true).considerExifParams(true)
	        .imageScaleType(ImageScaleType.EXACTLY) // 设置图片的缩放方式
	        .bitmapConfig(Bitmap.Config.RGB_565).build();// 创建配置过的DisplayImageOption对象
		/****************************************************************************************/
		// 通讯录
		LinearLayout btn_contacts = (LinearLayout) this.findViewById(R.id.btn2);
		btn_contacts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(Xxzx.this, Txl.class);
				startActivity(intent);
				// overridePendingTransition has to follow startActivity directly for the fade
				// animations to apply to this switch.
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		// 服务中心
		LinearLayout btn_service_center = (LinearLayout) this.findViewById(R.id.btn3);
		btn_service_center.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(Xxzx.this, Fwzx.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		// Must come last, because it may call Show at once, and Show needs the views, loader
		// options and listeners set up above.
		setBannerUpdate();// 判断系统时间，看是否需要重新获取banner数据
	}
	
	/**
	 * initCompant must run before setAdapter because the adapter's getCount reads imageViews. Show
	 * is called either directly from setBannerUpdate or from mHandler after a download, on the UI
	 * thread in both cases.
	 */
	private void Show(){
		initCompant();// 广告图片轮播
		btn_school_name.setText(getSchoolSharedPreferences());// 设置学校的名字
		viewPager.setAdapter(bannerAdapter);// 设置填充器
		viewPager.setOnPageChangeListener(new MyPageChangeListener());// 设置监听器，自行编写
	}

	/**
	 * 删除SharedPreferences文件夹下的所有文件
	 * */
	@SuppressLint("SdCardPath")
	public static void cleanSharedPreference(Context context) {
		// Builds the path of the app's preferences directory from the package name and hands it to
		// deleteFilesByDirectory.
		deleteFilesByDirectory(new File("/data/data/" + context.getPackageName() + "/shared_prefs"));
	}
	
	/**
	 * Deletes only the entries directly inside the directory and ignores each delete result; a
	 * null or missing path, or a plain file, does nothing.
	 */
	private static void deleteFilesByDirectory(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}

	// 判断什么时候需要加载banner
	private void setBannerUpdate() {
		long days = -1;// 系统日期与上次日期相隔的天数
		int weekday = -1;// 上次更新周几
		Date d_old;// 上次更新时间的date对象
		// Written as yyyy-MM-dd by setBannerDate; null when no refresh was ever recorded.
		String date_old = getBannerDate();// 上次更新的系统时间
		if (date_old != null && date_old.length() != 0) {
			try {
				d_old = formatter.parse(date_old);
			} catch (ParseException e1) {
				// Stores today's date so the next launch can parse it, then returns without
				// touching the banner.
				e1.printStackTrace();
				setBannerDate(formatter.format(dateNow));// 设置banner更新日期为当前系统时间
				return;
			}
			try {
				// Whole days, found by truncating division: d_old is midnight of the stored day
				// while dateNow carries the time of day, so 15:00 on the day after the stored date
				// gives 39 hours, which is days=1.
				days = (dateNow.getTime() - d_old.getTime()) / (1000 * 60 * 60 * 24);// 计算相处天数
			} catch (Exception e) {
				setBannerDate(formatter.format(dateNow));
				return;
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(d_old);
			// DAY_OF_WEEK counts Sunday=1 to Saturday=7, so subtracting 1 gives Monday=1 to
			// Saturday=6, with Sunday at 0.
			weekday = cal.get(Calendar.DAY_OF_WEEK) - 1;// 计算周几
			if (weekday == 0) {// 因为周日的时候取得的时候为0，所以要转换成7
				weekday = 7;
			}
		}
		// 网络连接可用
		if (Tool.isNetworkAvailable(Xxzx.this)) {
			// Refresh when forced, when no date is stored, or once the stored date's week has
			// ended. With weekday as Monday=1..Sunday=7, 7 - weekday is the days left until that Sunday. For
			// example, an update on Wednesday (weekday=3) gives 4, so Sunday (days=4) keeps the banner and
			// Monday (days=5) refreshes. An empty stored date leaves days=-1 and weekday=-1, so it refreshes
			// only when forced.
			if (MainActivity.isUpdate == true || date_old == null || days > 7 - weekday) {
				// Only this toast runs here; the download and all the steps after it happen in
				// BannerRequest and mHandler.
				Toast.makeText(ctx, "Banner正在更新。。。", Toast.LENGTH_SHORT).show();
				Thread bannerRequest = new Thread(new BannerRequest());
				bannerRequest.start();
			}else{
				Show();
			}
			
			// Group building depends only on the class list being loaded; whether the banner is
			// refreshed above does not change it.
			if(MainActivity.principalClass!=null){
				// Empty means no build has finished, so every class is built; Success stops all
				// further attempts; any other value is the index list that BuildFailGroupThread
				// retries.
				String BuildGroup=buildSharedPreferences.getString("BuildGroup", "");
				if(BuildGroup.equals("")){
					Thread thread = new Thread(new BuildGroupThread());
					thread.start();
				}else if(!BuildGroup.equals("Success")){
					Thread thread = new Thread(new BuildFailGroupThread());
					thread.start();
				}
			}
		} else {
			// When offline, the banner is built from whatever the table and the default drawables
			// hold, and no group building is attempted.
			Toast.makeText(ctx, "您的网络未打开！", Toast.LENGTH_LONG).show();
			Show();
		}
	}

	/**
	 * Creates one group per entry in principalClass, pairing each class name with principalClassID
	 * at the same index. Each request is tried up to three times and counts as done when
	 * Tool.analysisData returns 0 or 2. Classes that still fail, or that throw, are appended as
	 * index|, so failures at classes 0 and 2 store 0|2|. The outcome is saved under BuildGroup,
	 * and arg1 1000 or 1001 goes to buildGroupHandler.
	 */
	class BuildGroupThread implements Runnable {
		public void run() {
			int result;
			String fail="";
			Message msg =buildGroupHandler.obtainMessage();
			try {
				for (int i = 0; i < MainActivity.principalClass.size(); i++) {
					HashMap<String, String> buildMap = new HashMap<String, String>();
					buildMap.put("mk","50");
					buildMap.put("jsid",MainActivity.userID);
					buildMap.put("jsxm",MainActivity.teacherName);
					buildMap.put("bjid",MainActivity.principalClassID.get(i));
					buildMap.put("type","1");
					buildMap.put("gname",MainActivity.principalClass.get(i));
					buildMap.put("bs",Ee.getDate());
					// Reset for each class, so that a null reply leaves 1000, which is not an
					// accepted code and leads to the next attempt.
					result=1000;
					try {
						String data= TCPNewSendAndReceive.SendAndReceive(buildMap);
						if(data!=null){
							result=Tool.analysisData(data);
						}
						// The codes 0 and 2 end the attempts for this class; any other code falls
						// through to a retry.
						if(result==0||result==2){
							
						}else{
							String data1= TCPNewSendAndReceive.SendAndReceive(buildMap);
							if(data1!=null){
								result=Tool.analysisData(data1);
							}
							if(result==0||result==2){
								
							}else{
								String data2= TCPNewSendAndReceive.SendAndReceive(buildMap);
								if(data2!=null){
									result=Tool.analysisData(data2);
								}
								if(result==0||result==2){
									
								}else{
									// Reached only after the third attempt has also failed.
									fail=fail+String.valueOf(i)+"|";
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// An exception on any attempt records the index at once, with no further
						// retries for that class.
						fail=fail+String.valueOf(i)+"|";
					}
				}
				SharedPreferences.Editor mEditor = buildSharedPreferences.edit();
				if(fail.equals("")){
					msg.arg1=1000;
					mEditor.putString("BuildGroup", "Success");
				}else{
					msg.arg1=1001;
					mEditor.putString("BuildGroup", fail);
				}
				mEditor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent even when the outer try fails; arg1 then keeps its default of 0, which
			// buildGroupHandler ignores.
			msg.sendToTarget();
		}
	};
	
	/**
	 * Re-runs the same three-attempt request, but only for the indices stored in BuildGroup.
	 * Indices that fail again are written back in the same index| form. If an index cannot be
	 * parsed or has no class, the outer catch stores an empty BuildGroup, so the next launch goes
	 * through BuildGroupThread and rebuilds every class.
	 */
	class BuildFailGroupThread implements Runnable {
		public void run() {
			int result;
			String fail="";
			Message msg =buildGroupHandler.obtainMessage();
			String BuildGroup=buildSharedPreferences.getString("BuildGroup", "");
			// The pipe is escaped because split takes a regular expression; the trailing empty
			// piece after the last pipe is dropped, so 0|2| gives the two entries 0 and 2.
			String[] BuildGroups=BuildGroup.split("\\|");
			SharedPreferences.Editor mEditor = buildSharedPreferences.edit();
			try {
				for (int i = 0; i < BuildGroups.length; i++) {
					String str=BuildGroups[i];
					int position=Integer.parseInt(str);
					HashMap<String, String> buildMap = new HashMap<String, String>();
					buildMap.put("mk","50");
					buildMap.put("jsid",MainActivity.userID);
					buildMap.put("jsxm",MainActivity.teacherName);
					buildMap.put("bjid",MainActivity.principalClassID.get(position));
					buildMap.put("type","1");
					buildMap.put("gname",MainActivity.principalClass.get(position));
					buildMap.put("bs",Ee.getDate());
					result=1000;
					try {
						String data= TCPNewSendAndReceive.SendAndReceive(buildMap);
						if(data!=null){
							result=Tool.analysisData(data);
						}
						if(result==0||result==2){
							
						}else{
							String data1= TCPNewSendAndReceive.SendAndReceive(buildMap);
							if(data1!=null){
								result=Tool.analysisData(data1);
							}
							if(result==0||result==2){
								
							}else{
								String data2= TCPNewSendAndReceive.SendAndReceive(buildMap);
								if(data2!=null){
									result=Tool.analysisData(data2);
								}
								if(result==0||result==2){
									
								}else{
									// Records the stored index text itself, so the retry list
									// keeps the original class positions.
									fail=fail+String.valueOf(str)+"|";
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						fail=fail+String.valueOf(str)+"|";
					}
				}
				if(fail.equals("")){
					msg.arg1=1000;
					mEditor.putString("BuildGroup", "Success");
				}else{
					msg.arg1=1001;
					mEditor.putString("BuildGroup", fail);
				}
				mEditor.commit();
			} catch (Exception e) {
				e.printStackTrace();
				mEditor.putString("BuildGroup", "");
				mEditor.commit();
			}
			msg.sendToTarget();
		}
	};
	
	/**
	 * Only code 1000 shows a toast; 1001 and 0 pass silently.
	 */
	Handler buildGroupHandler=new Handler(){
		public void handleMessage(android.os.Message msg){
			switch (msg.arg1) {
			case 1000:
				Toast.makeText(ctx, "创建班级群成功", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		};
	};

	// UDP传递XML数据
	private String bannerUpdate(String sendStr) {
		List<?> list = null;
		String DataStr = null;
		try {
			udpSocket = new DatagramSocket(2355); 
			// 序列化发送的数据
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = null;
			try {
				objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				objectOutputStream.writeObject(sendStr);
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
			byte[] buf = serStr.getBytes();
			int length = buf.length;
			try {
				udpPacket = new DatagramPacket(buf, length, InetAddress.getByName(MainActivity.udpIP), MainActivity.udpPort);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			try {
				udpSocket.send(udpPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 创建数组，接受数据
			byte[] b = new byte[20 * 1024];
			DatagramPacket dps = new DatagramPacket(b, b.length);
			// 接收数据 
			udpSocket.receive(dps);
			// 反序列化接收的数据
			String redStr = new String(dps.getData(), 0, dps.getLength(), "utf-8");
			redStr = java.net.URLDecoder.decode(redStr, "UTF-8");
			ByteArrayInputStream byteArrayInputStream = null;
			try {
				byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			ObjectInputStream objectInputStream = null;
			try {
				objectInputStream = new ObjectInputStream(byteArrayInputStream) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						Class<?> c = super.resolveClass(desc);
						if (c != String.class && !(java.util.List.class.isAssignableFrom(c) && c.getName().startsWith("java.util."))) {
							throw new InvalidClassException(desc.getName(), "Unsupported class");
						}
						return c;
					}
				};
			} catch (Exception e) {
				
			}
			Object reply = null;
			try {
				reply = objectInputStream.readObject();
			} catch (Exception e) {
				
			}
			try {
				if (reply instanceof List<?>) {
					list = (List<?>) reply;
					Toast.makeText(ctx, "List类型数据", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				
			}
			try {
				if (reply instanceof String) {
					DataStr = (String) reply;
				}
			} catch (Exception e) {
				
			}
		} catch (Exception e) {
			
		}
		return DataStr;
	}

	
	// Banner数据转换
	private List<Banner> analysisData(String XmlStr) {
		// BannerAnalytical collects Banner items as SAX events arrive.
		SAXParserFactory factory = SAXParserFactory.newInstance();// 实例化SAXParserFactory对象
		BannerAnalytical analysis = new BannerAnalytical();// 实例化自定义的Handler对象
		try {
			SAXParser parser = factory.newSAXParser();// 创建解析器
			XMLReader reader = parser.getXMLReader(); // 产生XMLReader
			// 禁止加载外部实体
			try {
				// Both features are set before parsing starts, so they apply to this parse.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// 解析器不支持该特性时忽略
			}
			reader.setContentHandler(analysis);  // 为reader注册内容处理器
			reader.parse(new InputSource(new StringReader(XmlStr)));// 开始解析
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
		}
		// Read outside the try, so when an error stops the parse, the items gathered before it are
		// still returned.
		List<Banner> list = analysis.getList();
		return list;
	}

	// 初始化view
	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.vp);
		ll_school_style = (LinearLayout) findViewById(R.id.ll_school_style);
		ll_teacher_comments = (LinearLayout) findViewById(R.id.ll_teacher_comments);
		ll_operation_view = (LinearLayout) findViewById(R.id.ll_operation_view);
		ll_performance_information = (LinearLayout) findViewById(R.id.ll_performance_information);
		ll_check_the_timetable = (LinearLayout) findViewById(R.id.ll_check_the_timetable);
		ll_student_data = (LinearLayout) findViewById(R.id.ll_student_data);
		ll_school_attendance = (LinearLayout) findViewById(R.id.ll_school_attendance);
		btn_school_name = (Button) findViewById(R.id.btn_school_name);
		ll_historical_announcement = (LinearLayout) findViewById(R.id.ll_historical_announcement);
		tv_teacher_comments = (TextView) findViewById(R.id.tv_teacher_comments);
		tv_operation_view = (TextView) findViewById(R.id.tv_operation_view);
		tv_performance_information = (TextView) findViewById(R.id.tv_performance_information);
		tv_historical_announcement = (TextView) findViewById(R.id.tv_historical_announcement);
		tv_check_the_timetable = (TextView) findViewById(R.id.tv_check_the_timetable);
		tv_school_attendance = (TextView) findViewById(R.id.tv_school_attendance);
		iv_teacher_comments = (ImageView) findViewById(R.id.iv_teacher_comments);
		iv_operation_view = (ImageView) findViewById(R.id.iv_operation_view);
		iv_performance_information = (ImageView) findViewById(R.id.iv_performance_information);
		// The student data and attendance tiles stay hidden unless teachIsIMEI is true; INVISIBLE
		// keeps their space, so the other tiles do not move.
		if(!getIMEISharedPreferences()){
			ll_student_data.setVisibility(View.INVISIBLE);
			ll_school_attendance.setVisibility(View.INVISIBLE);
		}else{
			ll_student_data.setVisibility(View.VISIBLE);
			ll_school_attendance.setVisibility(View.VISIBLE);
		}
		if(MainActivity.pupil != null){
			// Only the exact string MIDDlE switches labels and icons; any other value, or null,
			// keeps the layout's own text.
			if(MainActivity.pupil.equals("MIDDlE")){
				tv_teacher_comments.setText("学生点评");
				tv_operation_view.setText("作业布置");
				tv_performance_information.setText("成绩查看");	
				tv_historical_announcement.setText("学校公告");
				tv_check_the_timetable.setText("课表查看");
				tv_school_attendance.setText("到校情况");
				iv_teacher_comments.setImageResource(R.drawable.jsdp);
				iv_operation_view.setImageResource(R.drawable.zyck);
				iv_performance_information.setImageResource(R.drawable.cjxx);
			}
		}
		// All eight tiles share this activity's onClick, which chooses the target by view id.
		ll_school_style.setOnClickListener(this);
		ll_teacher_comments.setOnClickListener(this);
		ll_operation_view.setOnClickListener(this);
		ll_performance_information.setOnClickListener(this);
		ll_check_the_timetable.setOnClickListener(this);
		ll_student_data.setOnClickListener(this);
		ll_school_attendance.setOnClickListener(this);
		ll_historical_announcement.setOnClickListener(this);
	}

	/**
	 * Returns false when the key is missing.
	 */
	private boolean getIMEISharedPreferences() {
		SharedPreferences mySharedPreferences = getSharedPreferences("teachSharedPreferences", MODE_PRIVATE);
		boolean isIMEI = mySharedPreferences.getBoolean("teachIsIMEI", false);
		return isIMEI;
	}
	
	/**
	 * Uses a local intent, unlike the contacts and service tiles, and sets no transition
	 * animation.
	 */
	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
			case R.id.ll_school_style:
				intent.setClass(ctx, GrowthRingActivity.class);
				intent.putExtra("choice", "SchoolStyle");
				break;
			case R.id.ll_student_data:
				intent.setClass(ctx, Xx.class);
				break;
			case R.id.ll_teacher_comments:
				intent.setClass(ctx, DpckActivity.class);
				break;
			case R.id.ll_check_the_timetable:
				intent.setClass(ctx, OneWeekActivity.class);
				break;
			case R.id.ll_operation_view:
				intent.setClass(ctx, TaskSeeActivity.class);
				break;
			// Opens CjqmActivity only in MIDDlE mode; any other value, and a null pupil, open
			// RecipesActivity.
			case R.id.ll_performance_information:
				if(MainActivity.pupil != null){
					if(MainActivity.pupil.equals("MIDDlE")){
						intent.setClass(ctx, CjqmActivity.class);
					}else{
						intent.setClass(ctx, RecipesActivity.class);
					}
				}else{
					intent.setClass(ctx, RecipesActivity.class);
				}
				
				break;
			case R.id.ll_school_attendance:
				intent.setClass(ctx, Kqgl.class);
				break;
			case R.id.ll_historical_announcement:
				intent.setClass(ctx, NoticeActivity.class);
				break;
		}
		startActivity(intent);					
	}

	/**
	 * Builds five ImageViews, one per entry in imagesId, and matches page i with row i of the
	 * banner table. A page shows its cached file only when the table has rows, row i has a path
	 * and that file exists. Otherwise it shows default drawable i, which also happens when row i
	 * is missing and get throws. With three rows, for example, pages 3 and 4 fall back to banner_d
	 * and banner_b. The five dots must match this page count, because MyPageChangeListener indexes
	 * dots by page position.
	 */
	public void initCompant() {
		List<Banner> list = bannerSqlite.query();
		imagesId = new int[] { R.drawable.banner_a, R.drawable.banner_b,
				R.drawable.banner_c, R.drawable.banner_d, R.drawable.banner_b };
		imageViews = new ArrayList<ImageView>();
		for (int i = 0; i < imagesId.length; i++) {
			ImageView imageView = new ImageView(ctx.getApplicationContext());
			try{
				if(list.size()==0||list.get(i).getJgp()==null){
					imageView.setImageResource(imagesId[i]);
				}else{
					if(FileIo.isAllFileExist(list.get(i).getJgp())){
						mLoader.displayImage("file://" +list.get(i).getJgp(), imageView, mOptions);
					}else{
						imageView.setImageResource(imagesId[i]);
					}
				}
			}catch(Exception e){
				imageView.setImageResource(imagesId[i]);
			}
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViews.add(imageView);
		}
		// 显示默认轮播图片的点
		dots = new ArrayList<View>();
		dots.add(findViewById(R.id.v_dot0));
		dots.add(findViewById(R.id.v_dot1));
		dots.add(findViewById(R.id.v_dot2));
		dots.add(findViewById(R.id.v_dot3));
		dots.add(findViewById(R.id.v_dot4));
	}

	/**
	 * Static, so it is shared across instances of this activity; each call to
	 * bannerAutomaticSwitching replaces it with a new executor, and onStop shuts down the current
	 * one.
	 */
	private static ScheduledExecutorService scheduledExecutorService;

	private void bannerAutomaticSwitching() {
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// First tick after one second, then one every four seconds, each running ScrollTask on the
		// executor thread.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 4,
				TimeUnit.SECONDS);
	}

	@Override
	public void onStart() {
		// Scheduled on every start, so the banner starts moving again after the user returns from
		// another screen.
		bannerAutomaticSwitching();
		super.onStart();
	}

	@Override
	public void onStop() {
		// After shutdown the executor runs no further periodic ticks while the activity is hidden.
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiver);// 注销广播
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// A change of page calls onPageSelected, which moves the highlighted dot.
			viewPager.setCurrentItem(currentItem);
		}
	};

	/**
	 * Advances currentItem with wraparound; with five pages, 4 becomes (4+1)%5=0. The new page is
	 * then shown through handler. It relies on imageViews having been built by initCompant.
	 */
	private class ScrollTask implements Runnable {
		public void run() {
			synchronized (viewPager) {
				currentItem = (currentItem + 1) % imageViews.size();
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	// 当ViewPager中页面的状态发生改变时调用
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * The page whose dot is highlighted now, so each selection can reset that dot before
		 * marking the new one.
		 */
		private int oldPosition = 0;

		/**
		 * This method will be invoked when a new page becomes selected.
		 * position: Position index of the new selected page.
		 */
		public void onPageSelected(int position) {
			// Keeps currentItem in step with manual swipes, so auto-scrolling goes on from the
			// page the user chose.
			currentItem = position;
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageScrollStateChanged(int arg0) {

		}
	}

	// 填充ViewPager的页面适配器
	private class BannerAdapter extends PagerAdapter {

		/**
		 * Reads imageViews live, so the count always equals the number of pages built by
		 * initCompant, which is five.
		 */
		public int getCount() {
			return imageViews.size();
		}

		/**
		 * The pages are the ImageViews themselves, so the object returned by instantiateItem is
		 * compared with the view by identity.
		 */
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * Adds the prebuilt ImageView for this position and gives it a double-tap listener; an
		 * addView failure is only printed, and the view is still returned.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			try {
				((ViewPager) container).addView(imageViews.get(position));
			} catch (Exception e) {
				System.out.println("Banner出错");
			}
			// A new listener replaces any earlier one each time the page is instantiated, so its
			// tap count starts again from zero.
			imageViews.get(position).setOnTouchListener(new View.OnTouchListener() {
				private long firClick;
				private long secClick;
				private int count;

				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Counts only ACTION_DOWN events. A second down less than 500 ms after the
						// first one is a double tap: downs at 1000 and 1400 ms open the page,
						// while downs at 1000 and 1600 ms do nothing. The counter resets after
						// every second down in both cases.
						count++;
						if (count == 1) {
							firClick = System.currentTimeMillis();
						} else if (count == 2) {
							secClick = System.currentTimeMillis();
							if (secClick - firClick < 500) {
								// Picks the table row by currentItem, and the size check keeps
								// that index inside the rows the query returns.
								if(bannerSqlite.query().size()>currentItem&&bannerSqlite.query().get(currentItem).getUrl()!=null){
									Toast.makeText(ctx, "Banner双击了", Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(ctx,SchoolStyleActivity.class);
									intent.putExtra("BannerURL",bannerSqlite.query().get(currentItem).getUrl());
									startActivity(intent);
								}else{
									Toast.makeText(ctx, "没有对应的网络地址", Toast.LENGTH_SHORT).show();
								}
							}
							count = 0;
							firClick = 0;
							secClick = 0;
						}
					}
					// Returning false leaves the event unconsumed, so the ViewPager still gets it
					// and can swipe.
					return false;
				}
			});
			return imageViews.get(position);
		}
	}

	/**
	 * Writes to YoungTeachSharedPreferences, a different file from teachSharedPreferences, and
	 * shows a toast on every call.
	 */
	private void setBannerDate(String time) {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"YoungTeachSharedPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("bannerReplacementDate", time);
		editor.commit();
		Toast.makeText(Xxzx.this, "Banner更换成功", Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Returns null, not an empty string, when no date was ever stored, and setBannerUpdate treats
	 * null as a reason to refresh.
	 */
	private String getBannerDate() {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"YoungTeachSharedPreferences", MODE_PRIVATE);
		String time = mySharedPreferences
				.getString("bannerReplacementDate", null);
		return time;
	}

	private void setSchoolSharedPreferences(String SchoolName) {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"YoungTeachSharedPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("SchoolName", SchoolName);
		editor.commit();
	}

	public static String schoolName = null;// 学校名称

	/**
	 * Falls back to 学校中心 when no name is stored.
	 */
	private String getSchoolSharedPreferences() {
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"YoungTeachSharedPreferences", MODE_PRIVATE);
		String name = mySharedPreferences.getString("SchoolName", "学校中心");
		return name;
	}

	/**
	 * The first press of back opens the home screen instead of finishing this activity; repeats
	 * from a held key, and every other key, return false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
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
	private void exitBy2Click() {
		// The first call sets isExit for two seconds; a second call inside that window stops the
		// Fw service and calls exit() on the shared instance.
		if (isExit == false) {
			isExit = true; // 准备退出
			toastShow.toastShow("再按一次退出程序", ctx);
			Timer tExit = new Timer();
			// The timer runs on its own thread and only clears the flag.
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
		} else {
			stopService(new Intent(ctx, Fw.class)); //停止服务
			Ee.getInstance().exit();
		}
	}

	/**
	 * Runs off the UI thread. It sends the request with mk 20 and the user id over TCP, parses the
	 * reply, clears the BannerIcon folder and then downloads the banner images in order into
	 * fileList. mHandler is signalled at the end in every case, including a null reply or an
	 * exception partway through the loop, so it stores whatever files were downloaded.
	 */
	class BannerRequest implements Runnable {
		public void run() {
			try {
				String message = "<jsxx><js><mk>20</mk><jsid>"+MainActivity.userID+"</jsid></js></jsxx>";
				String returnStr = TCPStringSendAndReceive.SendAndReceive(message);
				if (returnStr != null) {
					bannerList = analysisData(returnStr);
					HttpDownload hd = new HttpDownload();
					DataCleanManager.cleanCustomCache(Ee.path+"/BannerIcon");
					for (int i = 0; i < bannerList.size(); i++) {
						String imageUrl=bannerList.get(i).getJgp();
						// The file name is banner, then the index, then the four characters that
						// come before the last four of the URL, then .png; index 1 with a URL
						// ending in abcd1234.jpg gives banner11234.png. A URL shorter than eight
						// characters makes substring throw, which ends the loop.
						File file=hd.downloadIcon("BannerIcon", "banner"+i+imageUrl.substring(imageUrl.length()-8, imageUrl.length()-4)+".png", bannerList.get(i).getJgp());
						fileList.add(file);
					}
					System.out.println();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = mHandler.obtainMessage();
			msg.sendToTarget();
		}
	}

	/**
	 * Runs on the UI thread after BannerRequest. It replaces every table row with one row per
	 * downloaded file and records today's date, even when no file arrived. It then stores the
	 * school name, rebuilds the banner, starts auto-scrolling and clears MainActivity.isUpdate so
	 * the forced refresh does not repeat.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Clears the table first, so that with no files it stays empty and initCompant shows
			// the default drawables.
			bannerSqlite.Delete(); // 删除所有表中信息
			for(int i=0;i<fileList.size();i++){
				ContentValues cv = new ContentValues();
				// banner数据
				cv.put("bannerFile",""+ fileList.get(i));
				cv.put("bannerUrl", bannerList.get(i).getUrl());
				bannerSqlite.insert(cv);
			}
			if (fileList == null || fileList.size() == 0) {
				Toast.makeText(ctx, "无图片，下次再更新", Toast.LENGTH_SHORT).show();
			}
			setBannerDate(formatter.format(dateNow));// 设置banner更新日期为当前系统时间
			// An empty or single-space name stores the default. A null name reaches putString,
			// which removes the key, so getSchoolSharedPreferences still returns the same default.
			if (schoolName != null && (schoolName.equals("") || schoolName.equals(" "))) {
				setSchoolSharedPreferences("学校中心");
			} else {
				setSchoolSharedPreferences(schoolName);// 设置banner的学校名称
			}
			Show();
			bannerAutomaticSwitching();
			MainActivity.isUpdate = false;
		}
	};

	/**
	 * Set in initCompant to five drawables, with banner_b at both index 1 and index 4.
	 */
	private int[] imagesId = null; // 图片ID
	
	/**
	 * Acts only when the Xxzx extra is absent, by showing a network error toast; a present value
	 * is just printed.
	 */
	class ConnectionErrorReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String dataXml = intent.getStringExtra("Xxzx");
			System.out.println("BroadcastReceiver---->" + dataXml);
			if (dataXml == null) {
				Toast.makeText(ctx, "网络连接错误，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	class onDoubleClick implements View.OnTouchListener{
		private long firClick,secClick;
        private int count;
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            count++;
	            if(count==1){
	                firClick=System.currentTimeMillis();
	            }else if(count==2){
	                secClick=System.currentTimeMillis();
	                if(secClick-firClick<500){
						if(bannerSqlite.query().size()!=0&&bannerSqlite.query().get(currentItem).getUrl()!=null){
							Toast.makeText(ctx, "Banner双击了", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(ctx,SchoolStyleActivity.class);
							intent.putExtra("BannerURL",bannerSqlite.query().get(currentItem).getUrl());
							startActivity(intent);
						}else{
							Toast.makeText(ctx, "没有对应的网络地址", Toast.LENGTH_SHORT).show();
						}
	                }
	                count=0;
	                firClick=0;
	                secClick=0;
	            }
	        }
	        return false;
		}
	}
}
