/*
 * Builds an XML document from a string map, sends it to the TCP server and returns the server's
 * reply as a string. The XML text is Java-serialized as a String, its bytes are turned into
 * characters with ISO-8859-1, and the result is URL-encoded so it travels as one text line; the
 * reply goes through the same steps in reverse. Connecting and reading are each limited to Timeout
 * milliseconds against MainActivity.tcpIP and tcpIfoPort. Errors are printed and produce a null
 * result.
 */
package com.example.teach.tool;

import com.example.teach.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TCPNewSendAndReceive {

	//超时时间
	private static int Timeout =2000;

	//tcp客户端
	public static String SendAndReceive(HashMap<String, String> map) {

		// Shape of the request: a root jsxx element containing one js element, with one child per
		// map entry. For example, {"k":"v"} gives <jsxx><js><k>v</k></js></jsxx>.
		org.dom4j.Document doc = DocumentHelper.createDocument();
		org.dom4j.Element node = doc.addElement("jsxx");
		org.dom4j.Element nodeList = node.addElement("js");

		for (Map.Entry<String, String> entry : map.entrySet()) { 
			// Each key becomes an element name, so it must be a valid XML name. Children follow
			// the HashMap's iteration order, not insertion order, and a null key or value makes
			// toString throw.
			Element nodeSingle = nodeList.addElement(entry.getKey().toString());
			nodeSingle.setText(entry.getValue().toString());
		} 

		String xmlSendStr = doc.asXML();
		System.out.println("Tcp发送：：：：：：：："+xmlSendStr);
		//序列化
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
		ObjectOutputStream objectOutputStream = null;
		try {
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			objectOutputStream.writeObject(xmlSendStr);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		String serStr = null;
		try {
			// One char per byte, so getBytes("ISO-8859-1") on the reply side restores the exact
			// bytes.
			serStr = byteArrayOutputStream.toString("ISO-8859-1");

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			// Encoding removes line breaks and control bytes, so the whole payload is one line for
			// println and for the server's readLine.
			serStr = java.net.URLEncoder.encode(serStr, "UTF-8");


		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			objectOutputStream.close();
			byteArrayOutputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}


		Socket socket = null;


		OutputStream os = null;
		PrintWriter pw = null;
		// 读取返回数据
		BufferedReader reader = null;

		String reply = null;
		try {
			socket = new Socket();
			//连接服务器端口
			socket.connect(new InetSocketAddress(MainActivity.tcpIP,MainActivity.tcpIfoPort),Timeout);
			socket.setSoTimeout(Timeout);
			os = socket.getOutputStream();
			pw = new PrintWriter(os, true);
			// Autoflush is on, so the line is sent before the reader waits for the reply.
			pw.println(serStr);

			// 获取返回信息
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			//tcp返回信息
			reply = reader.readLine();

		} 
		//连接超时异常
		catch(SocketTimeoutException e) {
			System.out.println("连接超时了--->"+Timeout);
		}
		catch (Exception e) { 
			System.out.println("服务器连接出错了--->"+e.getMessage());

		}
		finally { 
			try {
				socket.close();
				os.close();
				pw.close();
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} 

		if(reply == null){
			return null;
		}
		else
		{
			//反序列化
			String decodedReply = null;
			try {
				decodedReply = java.net.URLDecoder.decode(reply, "UTF-8");

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			ByteArrayInputStream byteArrayInputStream = null;
			try {
				byteArrayInputStream = new ByteArrayInputStream(decodedReply.getBytes("ISO-8859-1")); 
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} 

			ObjectInputStream objectInputStream = null;
			try { 
				objectInputStream = new ObjectInputStream(byteArrayInputStream) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Only java.lang.String may be resolved. Any other class in the reply
						// stream makes readObject fail; the empty catch swallows that, and null is
						// returned.
						if (!String.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "unexpected class");
						}
						return super.resolveClass(desc);
					}
				};
			} catch (Exception e) { 

			} 

			Object obj = null;
			try { 
				obj = objectInputStream.readObject(); 
			} catch (Exception e) { 

			}

			String datastr=null;
			try {
				// If the stream could not be read or holds a non-String value, obj is not a String
				// and datastr stays null.
				if(obj instanceof String){  
					datastr=(String)obj;

				} 
			} catch  (Exception e){
				e.printStackTrace();
			}

			System.out.println("tcp信息返回数据：：：：：：：：：："+datastr);

			return datastr;
		}



	}

}
