package com.example.teach.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 推送服务：接收服务器推送的消息（聊天、群聊、群通知），存库、广播并通知。
 * (Compile-level skeleton; its behaviour is written later.)
 */
public class Fw extends Service {

	/** 单聊发送中 */
	public static boolean isChat = false;
	/** 群聊发送中 */
	public static boolean isGroupChat = false;
	/** 心跳线程运行标志 */
	public static boolean Heartbeat = false;
	/** 接收推送线程运行标志 */
	public static boolean push = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
