/*
 * Fetches data over HTTP. download opens a URL and returns its response stream, or null. Download
 * reads that stream as text. downloadIcon checks whether the target folder exists, pipes the
 * stream into FileIo.weite2SDFromInput, and then closes the stream. teachFileName is the shared
 * top-level folder name that FileIo also uses.
 */
package com.example.teach.connectservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownload {

	private URL url = null;
	public static String teachFileName = "YoungTeach";

	/**
	 * 根据URL下载字节流，并转化为文字
	 * 
	 * @param urlStr
	 *            url路径
	 * @return 返回文字
	 */
	public String Download(String urlStr) {
		BufferedReader bre = null;
		StringBuffer sb = new StringBuffer();
		try {
			// If download returned null, the InputStreamReader constructor throws, and the catch
			// below turns that into a null result.
			InputStream in = download(urlStr);
			bre = new BufferedReader(new InputStreamReader(in));
			String temp;
			while ((temp = bre.readLine()) != null) {
				// readLine drops line terminators, so lines "a" and "b" come back joined as "ab".
				sb.append(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (bre != null) {
				try {
					bre.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only when the whole reply was read; on failure null is returned above.
		return sb.toString();
	}

	/**
	 * 根据URL下载对应文件
	 * 
	 * @param path
	 * @param fileName
	 * @param urlStr
	 * @return 文件
	 */
	public File downloadIcon(String path, String fileName, String urlStr) {
		File file = null;
		InputStream putStr = null;
		try {
			FileIo fi = new FileIo();
			// 判断目录是否存在
			boolean isFileExist = fi.isFileExist(teachFileName + "/" + path);
			// 获取文件流
			putStr = download(urlStr);
			// 将文件流写入磁盘，并生成文件
			file = fi.weite2SDFromInput(path, fileName, putStr, isFileExist);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (putStr != null) {
				try {
					// weite2SDFromInput does not close the stream it is given, so it is closed
					// here.
					putStr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (file == null) {
			return null;
		}
		return file;
	}

	/**
	 * 下载对应路径下的文件流
	 * 
	 * @param urlStr
	 *            url路径
	 * @return InputStream 文件流
	 */
	public InputStream download(String urlStr) {
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		HttpURLConnection urlConn = null;
		try {
			urlConn = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
		InputStream putStr = null;
		try {
			putStr = urlConn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return putStr;
	}
}
