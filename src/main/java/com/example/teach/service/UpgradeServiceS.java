/*
 * Downloads an APK from the url extra into a file under external storage on a worker thread,
 * tracking progress in notification 0. The worker sends DOWNLOAD_COMPLETE or DOWNLOAD_FAIL to
 * updateHandler, which either starts the package installer and stops the service or posts a
 * failure notification. onStartCommand must run first, because it builds the directory, file,
 * notification and pending intent that the worker and handler use. A broadcast with the extra
 * UpgradeService marks the start (false) and onDestroy (true).
 */
package com.example.teach.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.example.teach.HintPopUpActivity;
import com.example.teach.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * 升级服务类
 * 功能描述：创建下载线程，用来在后台下载APK升级文件，同时用Notification在系统状态栏中跟踪下载进度。成功后，自动安装。
 */
public class UpgradeServiceS extends Service {

	// apk下载的路径及apk的名称
	public final static String savePath = "/sdcard/YoungTeach/";
	public final static String saveFileName = savePath + "YoungTeach.apk";

	//the swiches of runnable
	private static final int DOWNLOAD_COMPLETE = 0;// 下载完成
	private static final int DOWNLOAD_FAIL = 1; //下载失败

	RemoteViews contentView;// 通知栏包含的自定义布局
	/**
	 * Set to this during construction; the install-failure path uses it as the context for the
	 * hint activity.
	 */
	Context ctx = this;
	
	private File updateDir = null;
	private File updateFile = null;

	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;

	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	// 下载地址
	private String url = null;
	int downloadCount = 0;// 更新进度条
	int currentSize = 0;// 当前下载量
	long totalSize = 0;// 已下载的总量
	int updateTotalSize = 0;// 更新文件的总量

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A missing extra leaves url null; new URL(null) then throws inside the worker, which
		// reports DOWNLOAD_FAIL.
		this.url = intent.getStringExtra("url");// 得到URL

		// 创建保存路径
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// When storage is not mounted, both files stay null; the worker then throws a
			// NullPointerException on updateDir and reports DOWNLOAD_FAIL.
			updateDir = new File(Environment.getExternalStorageDirectory(),
					"YoungTeach");
			updateFile = new File(updateDir.getPath(), getResources()
					.getString(R.string.app_name) + ".apk");
		}

		// 创建通知
		updateNotificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		updateNotification = new Notification();

		// 通知升级界面下载已开始，并作为点击通知栏时的Intent
		updateIntent = new Intent("com.example.teach.UpgradeActivity");
		// The same intent object is broadcast now with false, backs the notification's tap action,
		// and is rebroadcast in onDestroy with true.
		updateIntent.putExtra("UpgradeService", false);
		sendBroadcast(updateIntent);
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent,
				0);

		// 设置通知样式
		updateNotification.icon = R.drawable.icon;// 图标
		updateNotification.tickerText = "开始下载";
		updateNotification.setLatestEventInfo(this, "幼安通", "0%",
				updatePendingIntent);

		// 发出通知
		updateNotificationManager.notify(0, updateNotification);

		// 开启一个新的线程下载，如果使用Service同步下载，会导致ANR问题，Service本身也会阻塞
		new Thread(new updateRunnable()).start();// 这个是下载的重点

		//每次调用startService的时候，会调用onStartCommand，但不会生成一个新的Service实例
		return super.onStartCommand(intent, flags, startId);
	}

	// 处理下载结果
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// The handler is created during service construction on the main thread, so messages
			// posted by the worker thread are handled on the main looper.
			switch (msg.what) {
			// 下载完成
			case DOWNLOAD_COMPLETE:
				if (updateNotificationManager != null) {//清除进度条通知
					updateNotificationManager.cancelAll();
				} else {
					System.out.println("updateNotificationManager为空");
				}
				try {
					Uri uri = Uri.fromFile(updateFile);
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(installIntent);
					// The service stops only after the installer has launched; if launching
					// throws, it keeps running and shows a hint activity instead.
					stopSelf();

				} catch (Exception e) {
					System.out.println(e.getMessage());
					Intent hintIntent = new Intent(ctx, HintPopUpActivity.class);
					hintIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					hintIntent.putExtra("hintPopUp", "安装发生错误，请重新下载更新");
					startActivity(hintIntent);
				}
				break;
			case DOWNLOAD_FAIL://下载失败
				updateNotification.setLatestEventInfo(UpgradeServiceS.this,
						"QQ", "下载失败，请重新下载。", updatePendingIntent);
				// Reuses notification id 0, so the failure text replaces the progress entry; the
				// service is not stopped on this path.
				updateNotificationManager.notify(0, updateNotification);
				break;
			default:
				stopSelf();
			}
		}
	};

	// 更新runnable
	class updateRunnable implements Runnable {
		Message message;

		public updateRunnable() {
			// The Message is obtained when onStartCommand constructs the runnable, and run sends
			// it once with what set to one of the two codes.
			message = updateHandler.obtainMessage();
		}

		@Override
		public void run() {
			message.what = DOWNLOAD_COMPLETE; // 默认为下载完成

			try {
				// 创建保存目录
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}

				if (!updateFile.exists()) {// 文件不存在则创建
					updateFile.createNewFile();// 创建新文件
				}

				// 下载方法
				if (downloadUpdateFile(url, updateFile) > 0) {
					// 下载完毕后，到安装页面
					updateHandler.sendMessage(message);
				} else {
					// Reached when the body had zero bytes: downloadUpdateFile returned 0 without
					// throwing, and this still counts as a failure.
					message.what = DOWNLOAD_FAIL;
					updateHandler.sendMessage(message);
				}
			} catch (Exception ex) {
				message.what = DOWNLOAD_FAIL;
				ex.printStackTrace();
				// 发送消息
				updateHandler.sendMessage(message);
			}
		}
	}

	// 文件下载
	public synchronized long downloadUpdateFile(String url, File updateFile) throws Exception {
		// These fields are reset on each call so that the byte count and the 10-percent reporting
		// steps start fresh; synchronized stops overlapping calls from sharing them.
		totalSize = 0;
		downloadCount = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			URL downloadUrl = new URL(url);
			httpConnection = (HttpURLConnection) downloadUrl.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");//定义一个浏览器代理的字符串
			
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes="
						+ currentSize + "-");
			}//断点续传，就是在中断的地方开始继续传输
			httpConnection.setConnectTimeout(5000);//设置连接超时
			httpConnection.setReadTimeout(10000);//设置读取数据超时
			updateTotalSize = httpConnection.getContentLength();//获取文件长度
			// Only a 404 is rejected here; other error codes make getInputStream throw, which also
			// ends in DOWNLOAD_FAIL through run's catch.
			if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}

			is = httpConnection.getInputStream();// 获取输入流
			// Append is false, so any earlier partial file is truncated and each attempt rewrites
			// from byte zero.
			fos = new FileOutputStream(updateFile, false);// 根据创建的文件实例化输出流

			byte[] buffer = new byte[4096];  //数组空间
			int readsize = 0;

			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);//向文件输出流写数据
				totalSize += readsize;
				// 为了防止频繁的通知导致应用吃紧，百分比增加10才通知一次
				if (updateTotalSize > 0 && (downloadCount == 0 || (int) (totalSize * 100 / updateTotalSize) - 10 > downloadCount)) {
					downloadCount += 10;
					updateNotification.setLatestEventInfo(UpgradeServiceS.this,// 通知栏标题
							"正在下载", (int) (totalSize * 100 / updateTotalSize) + "%",// 通知栏内容
							updatePendingIntent);
					updateNotification.contentView = new RemoteViews(
							getPackageName(), R.layout.upgrade_notification_item);
					updateNotification.contentView.setTextViewText(
							R.id.notificationTitle, "正在下载");
					// 设置进度
					updateNotification.contentView.setProgressBar(
							R.id.notificationProgress, 100, downloadCount,
							false);
					updateNotificationManager.notify(0, updateNotification);//发出通知，显示在状态栏中
				}
			}
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();// 关闭网络连接
			}
			if (is != null) {
				is.close();// 关闭输入流
			}
			if (fos != null) {
				fos.close();// 关闭输出流
			}

		}
		// Returns the bytes actually written, not updateTotalSize; run treats any positive count
		// as success without comparing the two.
		return totalSize;
	}

	// 服务销毁时通知升级界面
	@Override
	public void onDestroy() {
		// The intent from onStartCommand is reused with the extra flipped to true, so listeners
		// can tell that the service has ended.
		updateIntent.putExtra("UpgradeService", true);
		sendBroadcast(updateIntent);
		
		super.onDestroy();
	}

}
