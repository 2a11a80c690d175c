package com.example.teach.connectservice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDP {
	/**
	 * Fixed local port, so a second call while a socket is still bound fails with SocketException.
	 */
	private int pushPort = 6608;
	
	/**
	 * UDP传输数据到服务器
	 * @param serviceIP IP地址
	 * @param portNumber 端口号
	 * @param message 数据
	 * @return 返回服务器签收数据
	 */
	public String UDPConnectService(String serviceIP,int portNumber,String message) {
		DatagramSocket ds = null;
		try {
			// 初始化DatagramSocket，此处随便找一个没有占用的端口
			ds = new DatagramSocket(pushPort);
			// 等待签收最多2秒
			ds.setSoTimeout(2000);

			InetAddress ina = null;

			try {
				ina = InetAddress.getByName(serviceIP);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}

			// 获取信息长度
			int msgSize = message.getBytes().length;
			// 获取二进制数据信息
			byte[] data = message.getBytes();

			DatagramPacket dp = new DatagramPacket(data, msgSize, ina,portNumber);
			try {
				ds.send(dp);

			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				ds.close();
				ds = null;
			}

		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Replies longer than 1024 bytes are cut off.
		byte[] rec = new byte[1024];
		DatagramPacket datagramPacket = new DatagramPacket(rec, rec.length);
		// Null when binding, sending or receiving failed, or no reply came in time.
		String reply = null;
		if (ds != null) {
			try {
				// Waits at most the timeout above for a datagram.
				ds.receive(datagramPacket);
				// Built from the received length only.
				reply = new String(datagramPacket.getData(), 0, datagramPacket.getLength());
			} catch (IOException e) {

				e.printStackTrace();
			}
			// 释放端口，以便下次调用可再次绑定
			ds.close();
		}
		return reply;
	}
}
