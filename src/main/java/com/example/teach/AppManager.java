/*
 * Keeps a static stack of open activities so exit() can finish them together, and gathers shared
 * helpers: timestamps, class-name-to-ID lookups over MainActivity's parallel lists, the app
 * version and an expiry test. getInstance() creates the single instance lazily. On every call it
 * also rebuilds path and FileAdress from the current storage directory and MainActivity.tcpIP, so
 * code should read FileAdress after calling it. All state is static, so Ee.getInstance() reaches
 * the same stack.
 */
package com.example.teach;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

/**
 * 应用管理类：保存打开的界面以便统一退出，并提供时间、班级ID、存储路径等公用方法
 */
public class AppManager {

	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;
	/** 本地存储根目录 */
	public static String path = Environment.getExternalStorageDirectory() + "/YoungTeach";
	/** 上传文件的下载地址前缀，随 MainActivity.tcpIP 改变 */
	public static String FileAdress = "http://" + MainActivity.tcpIP + "/";
	public static int judge = 0;
	/** 推送服务端口，换账号登录时加一 */
	public static int pushPort = 6608;

	AppManager() {
	}

	/**
	 * 单例。每次取用时按当前的服务器地址和存储卡重新生成 FileAdress 和 path
	 */
	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		path = Environment.getExternalStorageDirectory() + "/YoungTeach";
		FileAdress = "http://" + MainActivity.tcpIP + "/";
		return instance;
	}

	/** 添加界面到堆栈 */
	public void addActivity(Activity activity) {
		// Walks from the top down so remove(i) never shifts an index still to be visited, dropping
		// null and finishing entries; with [A, B finishing, C] it keeps C, removes B and keeps A.
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			Activity old = activityStack.get(i);
			if (old == null || old.isFinishing()) {
				activityStack.remove(i);
			}
		}
		// There is no duplicate check, so adding the same activity twice holds it twice.
		activityStack.add(activity);
	}

	/** 结束所有界面 */
	public void exit() {
		for (Activity activity : activityStack) {
			if (activity != null) {
				activity.finish();
			}
		}
		// Cleared after finishing so a later session starts with an empty stack.
		activityStack.clear();
	}

	/** 根据班级名称取任课班级ID */
	public String takeClassNameGetID(String className) {
		// teachClass and teachClassID must line up index for index; the first equal name wins, and
		// null means no name matched.
		for (int i = 0; i < MainActivity.teachClass.size(); i++) {
			if (MainActivity.teachClass.get(i).equals(className)) {
				return MainActivity.teachClassID.get(i);
			}
		}
		return null;
	}

	/** 根据班级名称取班主任班级ID */
	public String takePrincipalClassNameGetID(String className) {
		for (int i = 0; i < MainActivity.principalClass.size(); i++) {
			if (MainActivity.principalClass.get(i).equals(className)) {
				return MainActivity.principalClassID.get(i);
			}
		}
		return null;
	}

	/** 当前时间，格式 yyyy-MM-dd HH:mm:ss */
	public static String getDate() {
		// A new formatter is made per call, since one SimpleDateFormat must not be shared between
		// threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** 去掉时间中的 "-"、":" 和空格，用作文件名 */
	public static String removeSymbol(String str) {
		// Turns getDate()'s 19 characters into 14 digits.
		return str.replaceAll("[-: ]", "");
	}

	/** 当前应用的版本号 */
	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			// 0 when the package lookup throws.
			return 0;
		}
	}

	/**
	 * 判断 date 加上 day 天是在当前时间之前还是之后
	 * @return "已过期" 或 "未过期"
	 */
	public static String timeWhetherBeforeOrAfterCurrent(Date date, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, day);
		// Calendar.add carries over month and year ends, and a negative day moves back; a result
		// equal to now counts as not expired.
		if (calendar.getTime().before(new Date())) {
			return "已过期";
		}
		return "未过期";
	}
}
