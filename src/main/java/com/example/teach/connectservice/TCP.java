/*
 * Sends one text line to a TCP server and returns the first line of its reply. Failure, timeout or
 * a closed connection yields null. Connect and read share the same 2000 ms limit. The socket is
 * closed in finally on every path.
 */
package com.example.teach.connectservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TCP {
	/**
	 * Milliseconds. This bounds the connect and the wait in readLine below.
	 */
	private int Timeout = 2000; //连接超时设置

	/**
	 * TCP协议传输数据
	 * @param serviceUrl
	 * @param portNumber
	 * @param message
	 * @return
	 */
	public String TCPConnectService(String serviceUrl, int portNumber, String message) {
		String data = null;
		Socket socket = new Socket(); // 打开socket连接
		try {
			socket.connect(new InetSocketAddress(serviceUrl, portNumber),
					Timeout);
			// This also bounds readLine. If no reply arrives within 2000 ms, a
			// SocketTimeoutException is raised and the method returns null.
			socket.setSoTimeout(Timeout);

			OutputStream out = socket.getOutputStream(); // 向服务器发送信息
			PrintWriter output = new PrintWriter(out, true);
			// Auto-flush on println sends the message at once, followed by a line separator.
			output.println(message);

			BufferedReader input = new BufferedReader(new InputStreamReader(
					socket.getInputStream())); // 接受服务器返回信息
			data = input.readLine();
			socket.close(); // 关闭socket连接
		} catch (SocketTimeoutException e) {
			System.out.println("连接超时了--->" + Timeout);
		} catch (Exception e) {
			System.out.println("服务器连接出错了--->" + e.getMessage());
		} finally {
			try {
				socket.close(); // 关闭socket连接
			} catch (IOException e) {
			}
		}
		return data;
	}
}
