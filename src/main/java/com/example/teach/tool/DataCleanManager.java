package com.example.teach.tool;

import java.io.File;

import android.content.Context;

/**
 * 本地文件清理
 */
public class DataCleanManager {

	/** 删除文件夹下的文件（只删第一层的文件） */
	public static void cleanCustomCache(String filePath) {
		File directory = new File(filePath);
		if (directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}

	/** 删除文件；是文件夹时连同其中的内容一起删除 */
	public static void deleteFile(Context context, File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File item : files) {
					deleteFile(context, item);
				}
			}
		}
		file.delete();
	}
}
