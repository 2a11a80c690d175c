/*
 * Uploads a file over TCP on a background thread and reports the outcome through a
 * ServiceReturnListener. clientSend records startTime and starts a SendFile runnable, which sends
 * the file name and waits for the server's answer. Only if that answer is exactly "FileSendNow"
 * does it stream the content, half-close the socket and pass the final reply on. The listener is
 * called on the worker thread for success, refusal and failure alike, so it must be set before
 * clientSend.
 */
package com.example.teach.tool;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpUploadFile {
    private ServiceReturnListener returnListener;

    long startTime;
    long endTime;

    public void clientSend(String ip, int port, File file) throws Exception {
        startTime = System.currentTimeMillis();
        Thread clientThread = new Thread(new SendFile(file, ip ,port));
        clientThread.start();
    }


    /**
     * Makes a single read of at most 1024 bytes and decodes it with the platform default charset,
     * so a reply split across packets comes back only in part.
     */
    public String servInfoBack(Socket socket) throws Exception {
        InputStream sockIn = socket.getInputStream();
        byte[] bufferBack = new byte[1024];
        int lenBack = sockIn.read(bufferBack);
        String backStr = new String(bufferBack, 0, lenBack);

        return backStr;
    }


    //回调
    public interface ServiceReturnListener {
        void onReturn(String str);
    }

    public void setReturnListener(ServiceReturnListener listener) {
        returnListener = listener;
    }


    class SendFile implements Runnable {

        File file;
        String ip;
        int port;

        public SendFile(File file, String ip, int port) {
            this.ip = ip;
            this.port = port;
            this.file = file;
        }

        @Override
        public void run() {
            Socket socket = null;
            FileInputStream fileInputStream = null;
            try {

                socket = new Socket(ip, port);

                fileInputStream = new FileInputStream(file);
                OutputStream sockOut = socket.getOutputStream();
                // No separator or length follows the name; the server's answer, which comes before
                // any content is sent, is what marks where the name ends.
                sockOut.write(file.getName().getBytes());

                String serverInfo = servInfoBack(socket);
                if(serverInfo.equals("FileSendNow")) {
                    // 0x100000 is 1,048,576 bytes, so a 2.5 MiB file is read as 1048576, 1048576
                    // and 524288 bytes, then -1 ends the loop.
                    byte[] buffer = new byte[0x100000];

                    long sendStart = System.currentTimeMillis();
                    while (true) {

                        //查看是否到达文件末尾
                        int len = fileInputStream.read(buffer);
                        if (len == -1) {
                            break;
                        } else {
                            sockOut.write(buffer, 0, len);
                        }
                    }
                    long sendEnd = System.currentTimeMillis();
                    System.out.printf("传时间 : %dms\n", sendEnd - sendStart);
                }
                else
                {
                    returnListener.onReturn("服务器不接收文件：" + serverInfo);
                    return;
                }

                // No length was sent, so this FIN is how the server learns the content is
                // complete, while the input side stays open for the final reply.
                socket.shutdownOutput();
                long replyStart = System.currentTimeMillis();
                returnListener.onReturn("result"+servInfoBack(socket));
                long replyEnd = System.currentTimeMillis();
                System.out.printf("返回最后信息时间 : %dms\n", replyEnd - replyStart);

                fileInputStream.close();
                sockOut.close();
                socket.close();
                endTime = System.currentTimeMillis();
                System.out.printf("上传用时 : %dms\n", endTime - startTime);
            } catch (Exception e) {
                e.printStackTrace();
                returnListener.onReturn("发送文件失败："+e.getMessage().toString());
            } finally {
                // Closing again after the normal closes has no effect, so these only matter when
                // an exception skipped them.
                closeQuietly(fileInputStream);
                closeQuietly(socket);
            }
        }

        private void closeQuietly(Closeable c) {
            if (c == null) {
                return;
            }
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
