/*
 * Writes files under the device's external storage root, which the constructor captures as SDPATH
 * with a trailing slash. Relative names from callers are appended to that root. weite2SDFromInput
 * chains creatSDDir and CreatSDFile under the YoungTeach folder, then copies an InputStream into
 * the new file. It returns null when any step throws.
 */
package com.example.teach.connectservice;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件写入相关类
 */
public class FileIo {

	/** 文件路径名，此处就是 /sd/ */
	private String SDPATH;

	public FileIo() {
		// 得到当前外部存储设备的目录
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	public String getSDPATH() {
		return SDPATH;
	}

	/**
	 * 在SD卡上创建文件
	 */
	public File CreatSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// createNewFile returns false without error when the file already exists. The existing
		// file is then returned and later truncated by FileOutputStream.
		file.createNewFile();
		return file;
	}

	/**
	 * 在SD卡上创建目录
	 * 
	 * @param dirName
	 */
	public File creatSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		dir.mkdirs();
		return dir;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param fileName
	 * @return
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * 判断File文件是否存在
	 * 
	 * @param strFileName
	 * @return
	 */
	public static boolean isAllFileExist(String strFileName) {
		File file = new File(strFileName);
		return file.exists();
	}

	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public File weite2SDFromInput(String path, String fileName,
			InputStream input, boolean isFileExist) {
		File file = null;
		OutputStream output = null;
		try {
			// 创建目录
			if (!isFileExist) {
				// Skipped when the caller already found the folder. mkdirs also creates YoungTeach
				// and any missing parent folders.
				creatSDDir(HttpDownload.teachFileName + "/" + path);
			}
			// 创建文件
			file = CreatSDFile(HttpDownload.teachFileName + "/" + path + "/" + fileName);
			output = new FileOutputStream(file);
			// 读取大文件
			byte[] buffer = new byte[4 * 1024];
			// Copies 4 KiB at a time until read returns -1. The input stream is left open for the
			// caller to close.
			while (true) {
				int temp = input.read(buffer);
				if (temp == -1) {
					break;
				}
				output.write(buffer, 0, temp);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
		// Null if creation or copying failed.
		return file;
	}
}
