/*
 * Sends one string to the server at MainActivity.tcpIP and MainActivity.tcpIfoPort and returns the
 * string it answers with, over a one-line text protocol. The request string is Java-serialized,
 * turned into characters through ISO-8859-1 and URL-encoded, so it goes out as a single line. The
 * reply line is undone in reverse order and then deserialized. Each call opens and closes its own
 * socket.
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
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

public class TCPStringSendAndReceive
{
    /**
     * Applies to connect and to each read, so readLine gives up after the server stays silent
     * this long.
     */
    private static int Timeout = 2000; //连接超时时间2s
    /**
     * Returns the deserialized String from the server, or null when no line arrives (connect
     * failure, timeout or error) or when the reply holds something other than a String.
     */
    public static String SendAndReceive(String str)
    {
        System.out.println("发送服务器消息：：：：：：：：：：：："+str);
        Socket socket = null;
        OutputStream out = null;
        PrintWriter output = null;
        BufferedReader input = null;
        String redStr = null;


        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(bao);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            oos.writeObject(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String serStr = null;
        try {
            // ISO-8859-1 maps each byte 0–255 to the char of the same value, so no byte is lost or
            // merged; the reply side relies on the same mapping to get the bytes back.
            serStr = bao.toString("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // Serialized bytes can include CR and LF, which would split the message for readLine;
            // URL-encoding leaves only letters, digits, a few marks, '+' and %XX, so byte 0xAC
            // becomes char U+00AC and then %C2%AC.
            str = URLEncoder.encode(serStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            bao.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try
        {
            //创建套接字实例
            socket = new Socket();

            //连接远程地址和端口并设置超时
            socket.connect(new InetSocketAddress(MainActivity.tcpIP,MainActivity.tcpIfoPort),Timeout);
            socket.setSoTimeout(Timeout);
            out = socket.getOutputStream();
            output = new PrintWriter(out, true);
            output.println(str);
            input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Only the first line of the reply is read; if nothing arrives within Timeout, a
            // SocketTimeoutException lands in the handler below and redStr stays null.
            redStr = input.readLine();

        }catch (SocketTimeoutException exc)
        {
            System.out.println("连接超时了--->" + Timeout);
        }catch (Exception e)
        {
            System.out.println("服务器连接出错了--->" + e.getMessage());
        }
        finally {
            try {
                socket.close();
                out.close();
                output.close();
                input.close();
            }catch (Exception e)
            {
                e.printStackTrace();

            }
        }

        if (redStr == null) {
            return null;
        }
        try {
            redStr = URLDecoder.decode(redStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ByteArrayInputStream bais = null;
        try {
            // Reverses the request encoding: %C2%AC decodes to U+00AC, which ISO-8859-1 turns back
            // into byte 0xAC.
            bais = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(bais) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class<?> cls = super.resolveClass(desc);
                    // Only String or List types may be resolved; any other class in the stream
                    // throws InvalidClassException before an object is built, and the empty catch
                    // below leaves reObj null.
                    if (cls != String.class && !List.class.isAssignableFrom(cls)) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in response");
                    }
                    return cls;
                }
            };
        } catch (Exception e) {
        }
        Object reObj = null;
        try {
            reObj = ois.readObject();
        } catch (Exception e) {
        }
        String DataStr =null;
        try {
            // A List reply passes the class check but is not returned, so the caller gets null for
            // it.
            if (reObj instanceof String) {
                DataStr  = (String) reObj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("tcp信息返回数据：：：：：：：：：："+DataStr);
        return DataStr;
    }

}
