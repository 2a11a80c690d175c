/*
 * Runs the service-centre screen: rows that open settings activities, two tabs that switch
 * screens, a logout row and an optional data sync. The sync row appears only when a saved flag
 * allows it. It shows a progress dialog and runs SignIn on a worker thread, which sends the saved
 * credentials over TCP, parses the XML reply into ClassInfo items and posts them to
 * mSignInHandler. That handler runs on the main thread, merges new class IDs and names into the
 * static lists on MainActivity and appends them to SharedPreferences. Logout resets those static
 * lists and the user fields.
 */
package com.example.teach;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.teach.analysis.GetPrincipalDataAnalytical;
import com.example.teach.model.ClassInfo;
import com.example.teach.service.Fw;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.ToastShow;
import com.example.teach.tool.Tool;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 服务中心
 */
public class Fwzx extends Activity implements View.OnClickListener{
	private LinearLayout ll_update;//软件更新
	private LinearLayout ll_about;//关于我们
	private LinearLayout ll_page_seting;//界面设置
	private LinearLayout ll_modify_password;//修改密码
	private LinearLayout ll_automatic_logon;//自动登录设置
	private LinearLayout ll_synchronization;//数据同步
	/**
	 * Set to this Activity in onCreate; used for intents, toasts and the progress dialog.
	 */
	private Context ctx ;
	/**
	 * Read and flipped by exitBy2Click; a timer clears it 2000 ms after the first press.
	 */
	private Boolean isExit = false;
	private Toast toast;
	private ToastShow toastShow;
	private Intent intent;
	private Intent intent1;
	/**
	 * Created when a sync starts and dismissed by mSignInHandler once SignIn reports back.
	 */
	private ProgressDialog mProgressDialog = null;
	private boolean isDismiss = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fwzx);
		Ee.getInstance().addActivity(this);
		ctx = this;
		toastShow = new ToastShow(toast);
		
		// Binds the settings rows, decides whether the sync row is shown, and routes the row
		// clicks to onClick in this class.
		initView();
		LinearLayout btn2 = (LinearLayout) findViewById(R.id.btn2);
		btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			intent=new Intent();
				intent.setClass(Fwzx.this, Txl.class);
				startActivity(intent);
				// A fade animation replaces the default transition when switching to Txl; btn1
				// does the same for Xxzx.
				overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);
			}
		});
		
		LinearLayout btn1 = (LinearLayout) findViewById(R.id.btn1);
		btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent=new Intent();
				intent.setClass(Fwzx.this, Xxzx.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);
			}
		});
		
		LinearLayout ll_cancellation = (LinearLayout) findViewById(R.id.ll_cancellation);
		// Logout sets MainActivity.isExit, clears the two Fw flags and calls stopService for Fw
		// before opening MainActivity. It then empties the cached class and curriculum lists and
		// nulls the user fields so the next login starts from nothing.
		ll_cancellation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //注销
                MainActivity.isExit = true;
				Fw.Heartbeat = false;
				Fw.push = false;
				stopService(new Intent(Fwzx.this, Fw.class));
				startActivity(new Intent(Fwzx.this, MainActivity.class));
				MainActivity.teachClass.clear();
				MainActivity.teachClassID.clear();
				MainActivity.principalClass.clear();
				MainActivity.principalClassID.clear();
				MainActivity.curriculum.clear();
				MainActivity.semester = null;
				MainActivity.schoolYear = null;
				MainActivity.teacherName = null;
				MainActivity.userID = null;
            }
        });
	}
	private void initView() {
		ll_update = (LinearLayout) findViewById(R.id.ll_update);
		ll_about = (LinearLayout) findViewById(R.id.ll_about);
		ll_modify_password = (LinearLayout) findViewById(R.id.ll_modify_password);
		ll_automatic_logon = (LinearLayout) findViewById(R.id.ll_automatic_logon);
		ll_synchronization = (LinearLayout) findViewById(R.id.ll_synchronization);
		ll_page_seting = (LinearLayout) findViewById(R.id.ll_page_seting);
		// The sync row is shown only when teachIsIMEI is true; an absent key counts as false.
		if (getIMEISharedPreferences())
			ll_synchronization.setVisibility(View.VISIBLE);
		else
			ll_synchronization.setVisibility(View.GONE);
		ll_update.setOnClickListener(this);
		ll_about.setOnClickListener(this);
		ll_modify_password.setOnClickListener(this);
		ll_automatic_logon.setOnClickListener(this);
		ll_synchronization.setOnClickListener(this);
		ll_page_seting.setOnClickListener(this);
	}
	
	//从配置信息文件中读取关键词
		private boolean getIMEISharedPreferences(){
			SharedPreferences sharedPreferences = getSharedPreferences("teachSharedPreferences", MODE_PRIVATE); 
			boolean isIMEI = sharedPreferences.getBoolean("teachIsIMEI", false);
			return isIMEI;
		}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.ll_about:
				Intent about = new Intent(ctx,AboutUsActivity.class);
				startActivity(about);
				break;
			case R.id.ll_update:
				Intent update = new Intent(ctx,UpgradeActivity.class);
				startActivity(update);
				break;
			case R.id.ll_page_seting:
				Intent page_seting = new Intent(ctx,PageSetingActivity.class);
				startActivity(page_seting);
				break;
			case R.id.ll_automatic_logon:
				Intent automatic_logon = new Intent(ctx,AutomaticLogonActivity.class);
				startActivity(automatic_logon);
				break;
			case R.id.ll_synchronization:
				// With no network, no dialog is shown and SignIn never starts, so the handler does
				// not run for that click.
				if( Tool.isNetworkAvailable(this)){
					mProgressDialog = ProgressDialog.show(ctx, null, "正在同步，请稍候...");
					Thread th = new Thread(new SignIn());
					th.start();
					}else {
					Toast.makeText(ctx, "您的网络未打开！", Toast.LENGTH_LONG).show();
					}
									
				break;
			case R.id.ll_modify_password:
				Intent modify_password = new Intent(ctx,ModifyPasswordActivity.class);
				startActivity(modify_password);
				break;
			default:
				break;
		}
	}
	
	// 登录
	class SignIn implements Runnable {
		/**
		 * Sends request module 155 with the saved user name and password, which are empty strings
		 * if none are stored, plus the value of Ee.getDate. A null reply gets exactly one retry. A
		 * parse failure, a second null or any exception leaves msg.obj null, and the message is
		 * sent in every case so the dialog can close.
		 */
		public void run() {
			// Obtained from mSignInHandler, so sendToTarget delivers on the main thread where that
			// handler was created.
			Message msg = mSignInHandler.obtainMessage();
			SharedPreferences spUser = getSharedPreferences("userInfo", MODE_PRIVATE); 
			String userName = spUser.getString("USER_NAME", "");
			String passWord = spUser.getString("PASSWORD", "");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mk", "155");
			map.put("zh", userName);
			map.put("mm", passWord);
			map.put("bs", Ee.getDate());
			try {
				String str = TCPNewSendAndReceive.SendAndReceive(map);
				if(str != null){
					msg.obj = analysisSignInData(str);
				} else {
					str = TCPNewSendAndReceive.SendAndReceive(map);
					if(str != null)
						msg.obj = analysisSignInData(str);
					else
						msg.obj = null;
				}
			} catch (Exception e) {
				msg.obj = null;
				e.printStackTrace();
			}
			msg.sendToTarget();
		}
	}
	
	/**
	 * Merges the synced class list into MainActivity.principalClassID and principalClass, adding
	 * only IDs not already present.
	 */
	Handler mSignInHandler = new Handler(){
		public void handleMessage(Message msg){
			try {
			if(msg.obj != null){
				List<ClassInfo> mList = (List<ClassInfo>) msg.obj;
				if(mList != null && mList.size() != 0){
					String fail = "";
					String newPrincipalName = "";
					String newPrincipalID = "";
					// For example, with principalClassID holding 10 and 11 and a reply of 11 and
					// 12, only 12 is added, at index 2. That gives newPrincipalID 12|, its name
					// plus a pipe in newPrincipalName, and fail 2|.
					for (int i = 0; i < mList.size(); i++) {
						boolean isHave = false;//判断是否能从原数组中找到新数组的数
						String newPrincipalClassID = mList.get(i).getClassID();
						// A linear search over existing IDs; a duplicate within the reply is also
						// skipped, because each new ID is appended before the next item is
						// checked.
						for (int j = 0; j < MainActivity.principalClassID.size(); j++) {
							if(newPrincipalClassID.equals(MainActivity.principalClassID.get(j))){
								isHave = true;
							}
						}
						if(!isHave){
							String classID = mList.get(i).getClassID();
							String className = mList.get(i).getClassName();
							MainActivity.principalClassID.add(classID);
							MainActivity.principalClass.add(className);
							newPrincipalID = newPrincipalID+classID+"|";
							newPrincipalName = newPrincipalName+className+"|";
							// Records the index the class just received in the in-memory lists,
							// read after the add.
							fail = fail + (MainActivity.principalClassID.size()-1) +"|";
						}
					}
					// Preferences change only when at least one new class was found.
					if(!fail.equals("")){
						SharedPreferences mSharedPreferences = getSharedPreferences("teachSharedPreferences",MODE_PRIVATE);
						SharedPreferences.Editor mEditor = mSharedPreferences.edit();
						String failGroup = mSharedPreferences.getString("BuildGroup", "");
						String PrincipalClass = mSharedPreferences.getString("PrincipalClass", "");
						String PrincipalClassID = mSharedPreferences.getString("PrincipalClassID", "");
						// A stored Success is replaced rather than appended to: Success followed
						// by fail 2| gives 2|, while a stored 0| gives 0|2|.
						if(failGroup.equals("Success")){
							failGroup = "";
						}
						failGroup = failGroup + fail;
						PrincipalClass = PrincipalClass + newPrincipalName;
						PrincipalClassID = PrincipalClassID + newPrincipalID;
						mEditor.putString("BuildGroup", failGroup);
						mEditor.putString("PrincipalClass", PrincipalClass);
						mEditor.putString("PrincipalClassID", PrincipalClassID);
						// commit writes synchronously on the main thread before the completion
						// toast appears.
						mEditor.commit();
					}
					Toast.makeText(ctx, "同步完成", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ctx, "数据错误，请重试", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ctx, "服务器返回为空，请重试", Toast.LENGTH_SHORT).show();
			}
			
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "服务器返回数据错误，请重试", Toast.LENGTH_SHORT).show();
			}
			// Runs after every outcome, including the caught exception, so the progress dialog
			// closes even after a failure.
			try {
				if (!isDismiss)
					mProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	// 分析数据1
	private List<ClassInfo> analysisSignInData(String XmlStr) {
		// Uses GetPrincipalDataAnalytical as the SAX content handler and returns its list. Any
		// parser exception returns null, which mSignInHandler reports as an empty reply.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		GetPrincipalDataAnalytical analysis = new GetPrincipalDataAnalytical();
		try {
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(analysis);
			InputSource is = new InputSource(new StringReader(XmlStr));
			reader.parse(is);
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
			return null;
		}
		return analysis.getListData();
	}

	// 返回键回到桌面，不退出程序
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press, with no key repeat, opens the home screen instead of finishing this
		// Activity, and returning true consumes the key. Other keys return false without calling
		// the superclass.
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
	 * 按两次返回键退出程序
	 */
	private void exitBy2Click() {
		// The first press sets the flag and schedules a Timer to clear it after 2000 ms. A second
		// press within that window calls stopService for Fw and then Ee.getInstance().exit().
		if (isExit == false) {
			isExit = true;
			toastShow.toastShow("再按一次退出程序", ctx);
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

			} else {
			stopService(new Intent(ctx, Fw.class));
			Ee.getInstance().exit();
		}
	}
	
}
