package com.example.teach.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;

import com.example.teach.analysis.NewSendResultAnalytical;
import com.example.teach.connectservice.HttpDownload;

/**
 * 公用工具类：网络判断、结果解析、图片与文件处理、请求与下载
 */
public class Tool {

	/** 是否有可用网络 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/**
	 * 解析服务器返回的结果码（cg、result 或 Result），没有或解析错误时返回1000
	 */
	public static int analysisData(String XmlStr) {
		NewSendResultAnalytical analysis = new NewSendResultAnalytical();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// 不解析外部实体
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			reader.setContentHandler(analysis);
			reader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
		}
		return analysis.getResult();
	}

	/** 是否含有空格 */
	public static boolean checkBox(String str) {
		return str.contains(" ");
	}

	/** 是否为空或只有空白 */
	public static boolean isNull(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** 将图片存入 dirPath/fileName，目录不存在时创建；失败时抛出异常 */
	public static void saveBitmap(String dirPath, String fileName, Bitmap bitmap) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(dir, fileName));
			if (fileName.toLowerCase().endsWith(".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}
			fos.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 文件转为base64字符串 */
	public static String encodeBase64File(String path) throws IOException {
		File file = new File(path);
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[(int) file.length()];
			int read = 0;
			while (read < buffer.length) {
				int n = in.read(buffer, read, buffer.length - read);
				if (n == -1) {
					break;
				}
				read += n;
			}
			return Base64.encodeToString(buffer, 0, read, Base64.DEFAULT);
		} finally {
			in.close();
		}
	}

	/** 图片转为base64字符串，图片为空时返回"" */
	public static String bitmapToBase64(Bitmap bitmap) {
		String result = "";
		if (bitmap != null) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				bos.flush();
				bos.close();
				result = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/** 按480x800采样读取图片，防止内存溢出 */
	public static Bitmap compressImageFromFile(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;//只读边,不读内容
		BitmapFactory.decodeFile(srcPath, newOpts);

		newOpts.inJustDecodeBounds = false;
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
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(srcPath, newOpts);
	}

	/** 前台界面的完整类名，如 "com.example.teach.ChatActivity"；取不到时返回"" */
	/** The length in ms of a voice clip, 0 when it cannot be played. */
	public static int voiceDuration(Context context, String path) {
		MediaPlayer mp = MediaPlayer.create(context, Uri.parse(path));
		if (mp == null) {
			return 0;
		}
		int duration = mp.getDuration();
		mp.release();
		return duration;
	}

	public static String getRunningActivityName(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		if (tasks != null && tasks.size() > 0 && tasks.get(0).topActivity != null) {
			return tasks.get(0).topActivity.getClassName();
		}
		return "";
	}

	/** 下载网络图片 */
	public Bitmap getHttpBitmap(final String url) {
		return waitFor(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				InputStream in = new URL(url).openStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
		});
	}

	/**
	 * 下载文件到 YoungTeach/dir/fileName
	 * @return 本地文件完整路径，失败时为 null
	 */
	public String downloadFileSave(final String dir, final String fileName, final String url) {
		File file = waitFor(new Callable<File>() {
			@Override
			public File call() throws Exception {
				return new HttpDownload().downloadIcon(dir, fileName, url);
			}
		});
		if (file == null) {
			return null;
		}
		return file.getAbsolutePath();
	}

	/**
	 * 发送请求并返回服务器结果码（0为成功，1000为无数据）
	 * @param isWait 两处调用都传 true，含义未知，未使用
	 */
	public int requestAndReturn(final HashMap<String, String> map, boolean isWait) {
		String returnStr = waitFor(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return TCPNewSendAndReceive.SendAndReceive(map);
			}
		});
		return analysisData(returnStr);
	}

	/** 网络操作不能在主线程进行，放到子线程执行并等待结果；出错时返回 null */
	private static <T> T waitFor(Callable<T> task) {
		FutureTask<T> future = new FutureTask<T>(task);
		new Thread(future).start();
		try {
			return future.get();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
