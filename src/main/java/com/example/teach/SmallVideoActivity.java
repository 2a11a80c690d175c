/*
 * Records a short video while a button is held and passes the file to a one-to-one or group chat
 * send. On release, the touch listener posts to handler, which stops recording and calls
 * chatSendVideo. That method saves a first-frame PNG preview, writes a local outgoing record to
 * SQLite, opens the chat screen and uploads the file over TCP. ReturnListener reads the upload
 * reply and either starts a background Runnable that sends the message and marks the record as
 * sent by its time key, or marks it failed and broadcasts a refresh. The paths share the intent
 * extras read in onCreate, the recorder's file, canSend and the copied group id and name.
 */
package com.example.teach;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.example.teach.connectservice.TCP;
import com.example.teach.sqlite.ChatLogSqlite;
import com.example.teach.sqlite.GroupLogSqlite;
import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.tool.MovieRecorderView;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.TcpUploadFile;
import com.example.teach.tool.Tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * @简述 : 小视频拍摄类
 * @see : com.example.teach
 */
public class SmallVideoActivity extends Activity {

    /**
     * Receives the raw touch events. Pressing starts recording and releasing decides whether the
     * clip is kept, sent or deleted.
     */
    private Button mShootBtn;// 开始拍摄

    /**
     * getmVecordFile() on this view supplies the file path that every thumbnail, insert and send
     * step reads, so all of them act on the most recent recording.
     */
    private MovieRecorderView mRecorderView;// 自定义录像视图

    /**
     * Assigned in onCreate to this activity. Toasts, intents and the per-call SQLite helpers use
     * it, including from background threads.
     */
    private Context ctx;

    /**
     * Gates chatSendVideo: onSaveInstanceState clears it and onResume sets it again, so a release
     * while the activity is being saved sends nothing.
     */
    private boolean canSend = true;


    /**
     * Intent extra compared against the literal activity names "ClassAlbumActivity",
     * "VideoActivity", "GroupChatActivity" and "ChatActivity". A null value is handled as its own
     * case in onTouch and onKeyDown.
     */
    private String choice = null;// 判断跳到那个页面

    /**
     * A non-null value makes a release take the one-to-one path even when choice names the group
     * chat. The same value is used as the conversation key in the chat tables.
     */
    private String userID = null;// 接收消息用户ID

    private String studentID = null;// 发送消息用户ID

    private String sendName = null;// 发送发姓名

    private String receiveName = null;// 接收方姓名

    /**
     * Intent extra passed back to ChatActivity. ReturnListener starts the one-to-one background
     * send only when it equals "ChatActivity".
     */
    private String maillist = null;

    // 图片保存路径
    private String imagePath = Environment.getExternalStorageDirectory()
            + File.separator + "YoungTeach/SendVideo/";

    /**
     * Dismissed by the result handlers and by timeoutRunnable, which sets isDismiss so that the
     * handlers skip a second dismissal.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Set to true only by timeoutRunnable, and nothing here sets it back. After one timeout, later
     * results leave the dialog alone.
     */
    private boolean isDismiss = false;// 是不是已经关闭progressDialog

    /**
     * Built at field initialisation with this activity as context. It is used for the one-to-one
     * success and failure updates, keyed by the record's time string.
     */
    private ChatLogSqlite chatSqlite = new ChatLogSqlite(SmallVideoActivity.this);

    /**
     * Group counterpart of chatSqlite. groupChatSendError and BackstageGroupSendVideo update rows
     * through it by time.
     */
    private GroupLogSqlite groupChatSqlite = new GroupLogSqlite(SmallVideoActivity.this);

    /**
     * Filled from GroupChatActivity.tempGroupID in chatSendVideo just before the upload starts.
     */
    private String tempGroupID = null;// 临时保存，用作返回通知

    private String tempGroupName = null;// 临时保存，用作返回通知

    /**
     * Created on the thread that builds the activity, so handleMessage runs on that thread's
     * looper. The message's what is 1 for one-to-one and 2 for group, and both run chatSendVideo,
     * which checks choice again to pick the group or chat tables.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("static-access")
        public void handleMessage(Message msg) {
            // Stopping first finishes the recording file before chatSendVideo reads a frame from
            // it and uploads it.
            mRecorderView.stop();
            switch (msg.what) {
                // 点对点发送视频线程
                case 1:
                    chatSendVideo();
                    break;
                // 群发消息
                case 2:
                    chatSendVideo();
                    break;
            }
        }
    };
    /**
     * Receives GroupSendVideo's result. arg1 is the code from Tool.analysisData, or 1000 when no
     * reply came, and obj is the preview path. Code 0 records the message and returns to
     * GroupChatActivity. Codes 1, 3 and 1000 and any other value only show a toast.
     */
    Handler mSendVideoHandler = new Handler() {
        @SuppressWarnings("static-access")
        public void handleMessage(Message message) {
            // A reply has arrived, so the pending timeout must not fire and show a network error
            // afterwards.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            switch (message.arg1) {
                case 0:
                    PushPictureViewSqlite viewSqlite = new PushPictureViewSqlite(ctx);
                    try {
                        String bitPath = (String) message.obj;
                        // 判断表中是否已有此数据，如果有，则更新，如果没有，则插入
                        if (!viewSqlite.isHaveGroupChat(GroupChatActivity.tempGroupID)) {
                            ContentValues cv = new ContentValues();
                            cv.put("xsxm", GroupChatActivity.tempGroupName);
                            cv.put("groupID", GroupChatActivity.tempGroupID);
                            cv.put("chatContent", "视频");
                            cv.put("file", bitPath);
                            cv.put("time", AppManager.getDate());
                            cv.put("isLook", "yes");
                            viewSqlite.insert(cv);
                        } else {
                            // 修改表中消息内容
                            viewSqlite.updateGroupContent(GroupChatActivity.tempGroupID, "图片",
                                    bitPath, AppManager.getDate(), true);
                        }
                        // 保存消息记录
                        ContentValues cv = new ContentValues();
                        cv.put("type", "out");
                        cv.put("time", AppManager.getDate());
                        cv.put("groupID", GroupChatActivity.tempGroupID);
                        cv.put("photoPath", bitPath);
                        // String concatenation turns a null recorder file into the text "null"
                        // instead of throwing.
                        cv.put("videoPath", mRecorderView.getmVecordFile() + "");
                        cv.put("userID", MainActivity.userID);
                        cv.put("name", MainActivity.teacherName);
                        new GroupLogSqlite(ctx).insert(cv);

                        // The "return" extra reopens the group chat screen. This happens only if
                        // both inserts above succeed, because it sits inside the try.
                        Intent intent = new Intent(ctx, GroupChatActivity.class);
                        intent.putExtra("return", true);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(ctx, "记录数据错误", Toast.LENGTH_SHORT).show();
                    }

                    break;

                case 1:
                    Toast.makeText(ctx, "发送错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                case 1000:
                    Toast.makeText(ctx, "返回数据为空，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(ctx, "群已被解散，请退出群聊页面", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(ctx, "发送失败，未知错误，请重试", Toast.LENGTH_SHORT).show();
                    break;
            }
            // When the timeout already dismissed the dialog and set isDismiss, this later result
            // skips dismissing it again.
            if (!isDismiss) {
                progressDialog.dismiss();
            }
        }

        ;
    };
    /**
     * Plain handler on the creating thread. It exists only to schedule and cancel timeoutRunnable.
     */
    Handler timeoutHandler = new Handler();
    /**
     * Runs when no reply arrived in time. It dismisses the dialog, cancels itself, shows a network
     * error and sets isDismiss so that a late result handler does not dismiss again.
     */
    Runnable timeoutRunnable = new Runnable() {
        public void run() {
            progressDialog.dismiss();
            timeoutHandler.removeCallbacks(timeoutRunnable);
            Toast.makeText(ctx, "连接失败，请检查网络连接后重试", Toast.LENGTH_SHORT).show();
            isDismiss = true;
        }
    };
    /**
     * Receives SendVideo's result. arg1 codes 0 and 1 both store the message through insertData
     * with obj as the preview path, and 1 also toasts that the recipient is offline. Codes 100 to
     * 103 are SendVideo's empty-field checks, and 1000 means no reply.
     */
    final Handler mSendHandler = new Handler() {
        @SuppressWarnings("static-access")
        public void handleMessage(Message message) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            switch (message.arg1) {
                case 0:
                    String videoBitmapPath = (String) message.obj;
                    insertData(videoBitmapPath);
                    break;
                case 1:
                    String videoBitmapPaths = (String) message.obj;
                    insertData(videoBitmapPaths);
                    Toast.makeText(ctx, "发送成功（对方未在线）", Toast.LENGTH_SHORT).show();
                    break;
                case 100:
                    Toast.makeText(ctx, "userID为空", Toast.LENGTH_SHORT).show();
                    break;
                case 101:
                    Toast.makeText(ctx, "studentID为空", Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(ctx, "sendName为空", Toast.LENGTH_SHORT).show();
                    break;
                case 103:
                    Toast.makeText(ctx, "receiveName为空", Toast.LENGTH_SHORT).show();
                    break;
                case 1000:
                    Toast.makeText(ctx, "返回数据为空", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(ctx, "发送失败，未知错误，请重试", Toast.LENGTH_SHORT).show();
                    break;
            }
            if (!isDismiss) {
                progressDialog.dismiss();
            }
        }

        ;
    };

    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_small_video);
        // Registers the activity with the app-wide AppManager list.
        AppManager.getInstance().addActivity(this);
        ctx = SmallVideoActivity.this;// 记录环境

        // All identity and routing fields come from extras, so any of them may be null when the
        // caller did not set them.
        Intent intent = getIntent();
        choice = intent.getStringExtra("choice");
        receiveName = intent.getStringExtra("receiveName");
        maillist = intent.getStringExtra("maillist");
        userID = intent.getStringExtra("userID");
        studentID = intent.getStringExtra("studentID");
        sendName = intent.getStringExtra("sendName");

        mRecorderView = (MovieRecorderView) findViewById(R.id.movieRecorderView);
        mShootBtn = (Button) findViewById(R.id.shoot_button);
        // Returning true from onTouch consumes every event, which keeps the ACTION_UP for this
        // button arriving here after the ACTION_DOWN.
        mShootBtn.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("static-access")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下拍摄
                    // The finish callback is empty, so the end of a recording is handled only in
                    // the ACTION_UP branch below.
                    mRecorderView.record(new MovieRecorderView.OnRecordFinishListener() {

                        @Override
                        public void onRecordFinish() {

                        }
                    });
                } else if (event.getAction() == MotionEvent.ACTION_UP) {// 松开手势,结束拍摄
                    // 保证录制时间足够长
                    if (mRecorderView.getTimeCount() > 1) {
                        // Reached only when getTimeCount() is above 1. A non-null userID is checked
                        // before the group choice, so point-to-point wins when both apply. A null
                        // choice or the class album only stops recording and keeps the file.
                        if (choice == null || choice.equals("ClassAlbumActivity")) {
                            mRecorderView.stop();
                            Toast.makeText(ctx, "录制结束", Toast.LENGTH_SHORT).show();
                        } else if (userID != null) {
                            // Posts what 1 rather than sending directly, so the handler first
                            // stops the recorder and then calls chatSendVideo on the main looper.
                            handler.sendEmptyMessage(1);
                        } else if (choice.equals("GroupChatActivity")) {
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        // A shorter press discards the recorded file.
                        if (mRecorderView.getmVecordFile() != null) {
                            // Removes the short clip from storage. The null check covers a press
                            // in which the recorder produced no file.
                            mRecorderView.getmVecordFile().delete();// 删除视频文件
                        }
                        mRecorderView.stop();
                        Toast.makeText(SmallVideoActivity.this, "视频录制时间太短", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });
    }

    /**
     * A first back press (repeat count 0) opens VideoActivity, with extras chosen by choice, and
     * returns false without calling super, so Activity's default back handling is skipped for it.
     * For "ChatActivity" or "ClassAlbumActivity" nothing is started. Other keys and repeated back
     * events go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            if (choice == null) {
                intent.setClass(ctx, VideoActivity.class);
                startActivity(intent);
            } else if (choice.equals("VideoActivity")) {
                intent.setClass(ctx, VideoActivity.class);
                // The chat identities are passed back under the different key names sendId and
                // receiveId, which VideoActivity reads for its "ChatActivity" mode.
                if (userID != null) {
                    intent.putExtra("choice", "ChatActivity");
                    intent.putExtra("maillist", maillist);
                    intent.putExtra("sendId", studentID);
                    intent.putExtra("sendName", sendName);
                    intent.putExtra("receiveId", userID);
                    intent.putExtra("receiveName", receiveName);
                }
                startActivity(intent);
            } else if (choice.equals("GroupChatActivity")) {
                // Only choice is passed back. Group identity is held in GroupChatActivity's static
                // fields rather than in extras.
                intent.setClass(ctx, VideoActivity.class);
                intent.putExtra("choice", choice);
                startActivity(intent);
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Allows sending again once the activity is in the foreground.
        canSend = true;
    }

    /**
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Blocks sends and stops the recorder while state is being saved, so no upload starts from
        // an activity that is going to the background.
        super.onSaveInstanceState(outState);
        canSend = false;
        mRecorderView.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * @方法简述 : 保存图片，发送视频
     */
    private void chatSendVideo() {
        // canSend is false from onSaveInstanceState until the next onResume. A release in that
        // window sends nothing and starts no activity.
        if (canSend) {
            // Concatenation yields "null" when no file exists, and the thumbnail and upload steps
            // then fail on that path inside their try blocks.
            String videoPath = mRecorderView.getmVecordFile() + "";
            // With no network, nothing is written or uploaded and only a toast is shown.
            if (Tool.isNetworkAvailable(this)) {// 判断手机是否打开网络

                // Stays empty when both thumbnail attempts fail. The empty value is then stored as
                // the preview path and passed to ReturnListener.
                String path = "";// 图片显示路径
                // 获取视频第一帧图片，预览用
                String bitMapPath = imagePath + "/BitMap";
                // 图片名称 左边为xsxmWithTime为名称
                String name = "";
                // The file name is the group name or receiveName plus the current date, with
                // symbols stripped by removeSymbol, plus ".png". Two sends within one date value
                // reuse the same name.
                if (choice != null && choice.equals("GroupChatActivity")) {
                    name = AppManager
                            .removeSymbol(GroupChatActivity.tempGroupName + AppManager.getDate()) + ".png";
                } else {
                    name = AppManager
                            .removeSymbol(receiveName + AppManager.getDate()) + ".png";
                }
                // getFrameAtTime() with no argument returns a representative frame of the video.
                // It is saved under imagePath/BitMap as the chat preview.
                try {
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    media.setDataSource(videoPath);
                    Bitmap bitmap = media.getFrameAtTime();
                    media.release();
                    Tool.saveBitmap(bitMapPath, name, bitmap);
                    path = bitMapPath + "/" + name;
                } catch (Exception e) {
                    // The same extraction is tried once more. If that also throws, path keeps its
                    // empty value.
                    e.printStackTrace();
                    try {
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        media.setDataSource(videoPath);
                        Bitmap bitmap = media.getFrameAtTime();
                        media.release();
                        Tool.saveBitmap(bitMapPath, name, bitmap);
                        path = bitMapPath + "/" + name;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                // This single timestamp is written into the local record and handed to
                // ReturnListener, and the later success or failure update finds the row by it, so
                // both must use the same string.
                final String time = AppManager.getDate();

                // 判断群聊
                if (choice != null && choice.equals("GroupChatActivity")) {
                    // The record is written and the chat screen opened before the upload starts,
                    // so the message shows at once and is updated later by the result.
                    insertBeforeSendGroupData(time, path);
                } else {
                    insertBeforeSendData(time, path);
                }

                // The group id and name are copied, before the upload can answer, for the
                // background send and the failure broadcast, which read these fields rather than
                // the GroupChatActivity statics.
                tempGroupID = GroupChatActivity.tempGroupID;
                tempGroupName = GroupChatActivity.tempGroupName;
                File file = new File(videoPath);
                TcpUploadFile up = new TcpUploadFile();

                // The listener carries time and path so that the reply can update the exact row
                // inserted above.
                up.setReturnListener(new ReturnListener(time, path));
                try {
                    // An exception here is only printed, and the record inserted above keeps its
                    // initial state.
                    up.clientSend(MainActivity.tcpIP,
                            MainActivity.uploadFilePort, file);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                Toast.makeText(ctx, "您的网络未打开", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * @方法简述 : 发送前插入数据，群聊视频
     * @param time
     * @param path
     */
    private void insertBeforeSendGroupData(String time, String path) {
        // Uses the static GroupChatActivity.tempGroupID and tempGroupName directly, so they must
        // already hold the target group when this runs.
        PushPictureViewSqlite viewSqlite = new PushPictureViewSqlite(ctx);

        try {
            // 判断表中是否已有此数据，如果有，则更新，如果没有，则插入
            if (!viewSqlite.isHaveGroupChat(GroupChatActivity.tempGroupID)) {
                ContentValues cv = new ContentValues();
                cv.put("xsxm", GroupChatActivity.tempGroupName);
                cv.put("groupID", GroupChatActivity.tempGroupID);
                cv.put("chatContent", "视频");
                cv.put("file", path);
                cv.put("time", time);
                cv.put("isLook", "yes");
                viewSqlite.insert(cv);
            } else {
                // 修改表中消息内容
                viewSqlite.updateGroupContent(GroupChatActivity.tempGroupID, "视频", path,
                        AppManager.getDate(), true);
            }
            // 保存消息记录
            ContentValues cv = new ContentValues();
            // The log row stores time, the key that modifySendSuccessResult and
            // modifySendErrorResult later match on.
            cv.put("type", "out");
            cv.put("time", time);
            cv.put("groupID", GroupChatActivity.tempGroupID);
            cv.put("photoPath", path);
            cv.put("videoPath", mRecorderView.getmVecordFile() + "");
            cv.put("userID", MainActivity.userID);
            cv.put("name", MainActivity.teacherName);
            new GroupLogSqlite(ctx).insert(cv);

            Intent intent = new Intent(ctx, GroupChatActivity.class);
            intent.putExtra("return", true);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(ctx, "记录数据错误", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @方法简述 : 返回插入数据
     */
    private void insertBeforeSendData(String time, String path) {
        // The outer try covers only the database writes. Opening ChatActivity below runs even when
        // they fail.
        try {
            // chatSendVideo passes an empty string, not null, when the thumbnail fails, so this
            // regeneration runs only for a null path from another caller.
            if (path == null) {
                try {
                    // 获取视频第一帧图片，预览用
                    String bitMapPath = imagePath + "/BitMap";
                    // 图片名称 左边为xsxmWithTime为名称
                    String name = AppManager.removeSymbol(receiveName + AppManager.getDate()) + ".png";
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    media.setDataSource(mRecorderView.getmVecordFile() + "");
                    Bitmap bitmap = media.getFrameAtTime();
                    media.release();
                    Tool.saveBitmap(bitMapPath, name, bitmap);
                    path = bitMapPath + "/" + name;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            PushPictureViewSqlite listSqlite = new PushPictureViewSqlite(ctx);
            ChatLogSqlite logSqlite = new ChatLogSqlite(ctx);

            // studentID, sendID, sendName and nameinfo go into the log row only when no
            // conversation exists yet. The log row always gets the fields from type onward.
            ContentValues cv = new ContentValues();
            // 判断表中是否已有此数据，如果有，则更新，如果没有，则插入
            if (!listSqlite.isHaveChat(userID)) {
                cv.put("studentID", studentID);
                cv.put("sendID", userID);
                cv.put("sendName", sendName);
                cv.put("nameinfo", userID);

                // 保存本地记录并显示在聊天列表
                ContentValues cvs = new ContentValues();
                cvs.put("url", userID);
                cvs.put("xsxm", receiveName);
                cvs.put("chatContent", "视频");
                cvs.put("time", time);
                cvs.put("file", path);
                cvs.put("isLook", "yes");
                listSqlite.insert(cvs);
            } else {
                // 修改表中消息内容
                listSqlite.updateContent(userID, "视频",
                        AppManager.getDate(), true, path);
            }
            // 保存消息记录
            cv.put("type", "out");
            // time keys this log row for chatSendError and BackstageSendVideo's success update.
            cv.put("time", time);
            cv.put("receiveName", userID);
            cv.put("photoPath", path);
            cv.put("videoPath", mRecorderView.getmVecordFile() + "");
            logSqlite.insert(cv);
        } catch (Exception e) {
            Toast.makeText(ctx, "记录数据错误", Toast.LENGTH_SHORT).show();
        }

        // Navigation sits outside the try, so the user reaches the chat screen even when recording
        // the data failed.
        Intent intent = new Intent(ctx, ChatActivity.class);
        intent.putExtra("maillist", maillist);
        intent.putExtra("userID", userID);
        intent.putExtra("studentID", studentID);
        intent.putExtra("sendName", sendName);
        intent.putExtra("receiveName", receiveName);
        intent.putExtra("maillist", maillist);
        startActivity(intent);
    }

    /**
     * @方法简述 : 点对点发送信息失败，更新数据库
     */
    private void chatSendError(String time) {
        // Marks the one-to-one row whose time equals the given value as failed, then broadcasts
        // "NewMessage" with Fid set to userID so the open chat screen refreshes.
        chatSqlite.modifySendErrorResult(time);
        // 发送广播 刷新页面，更新数据
        Intent chatIntent = new Intent("com.example.teach.ChatActivity");
        chatIntent.putExtra("ChatActivity", "NewMessage");
        chatIntent.putExtra("Fid", userID);
        sendBroadcast(chatIntent);
    }

    /**
     * @方法简述 : 群聊发送信息失败，更新数据库
     */
    private void groupChatSendError(String time) {
        // Group counterpart. It uses the tempGroupID copied before the upload, so the broadcast
        // names the group that was sent to.
        groupChatSqlite.modifySendErrorResult(time);
        // 发送广播 刷新页面，更新数据
        Intent groupChatIntent = new Intent("com.example.teach.GroupChatActivity");
        groupChatIntent.putExtra("GroupChatActivity", "GroupNewMessage");
        groupChatIntent.putExtra("groupID", tempGroupID);
        sendBroadcast(groupChatIntent);
    }

    /**
     * Same "null" text as elsewhere when the recorder has no file. Both background senders derive
     * the type and file id from this value.
     */
    private String getVideoFilePath() {
        return mRecorderView.getmVecordFile() + "";
    }

    /**
     * @方法简述 : 发送结果返回后插入数据
     */
    private void insertData(String videoBitmapPath) {
        try {
            // A null preview path from the result triggers a new frame extraction, named from
            // receiveName and the current date.
            if (videoBitmapPath == null) {
                try {
                    // 获取视频第一帧图片，预览用
                    String bitMapPath = imagePath + "/BitMap";
                    String name = AppManager.removeSymbol(receiveName + AppManager.getDate()) + ".png";
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    media.setDataSource(mRecorderView.getmVecordFile() + "");
                    Bitmap bitmap = media.getFrameAtTime();
                    media.release();
                    Tool.saveBitmap(bitMapPath, name, bitmap);
                    videoBitmapPath = bitMapPath + "/" + name;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            PushPictureViewSqlite listSqlite = new PushPictureViewSqlite(ctx);
            ChatLogSqlite logSqlite = new ChatLogSqlite(ctx);

            ContentValues cv = new ContentValues();
            // 判断表中是否已有此数据，如果有，则更新，如果没有，则插入
            if (!listSqlite.isHaveChat(userID)) {
                cv.put("studentID", studentID);
                cv.put("sendID", userID);
                cv.put("sendName", sendName);
                cv.put("nameinfo", userID);

                // 保存本地记录并显示在聊天列表
                ContentValues cvs = new ContentValues();
                cvs.put("url", userID);
                cvs.put("xsxm", receiveName);
                cvs.put("chatContent", "视频");
                cvs.put("time", AppManager.getDate());
                cvs.put("file", videoBitmapPath);
                cvs.put("isLook", "yes");
                listSqlite.insert(cvs);
            } else {
                // 修改表中消息内容
                listSqlite.updateContent(userID, "视频",
                        AppManager.getDate(), true, videoBitmapPath);
            }
            // 保存消息记录
            cv.put("type", "out");
            // This log row's key is the time of the reply, not of the recording, so no earlier
            // inserted row is matched.
            cv.put("time", AppManager.getDate());
            cv.put("receiveName", userID);
            cv.put("photoPath", videoBitmapPath);
            cv.put("videoPath", mRecorderView.getmVecordFile() + "");
            logSqlite.insert(cv);
        } catch (Exception e) {
            Toast.makeText(ctx, "记录数据错误", Toast.LENGTH_SHORT).show();
        }

        // Reached whether or not the inserts succeeded, because it sits outside the try.
        Intent intent = new Intent(ctx, ChatActivity.class);
        intent.putExtra("maillist", maillist);
        intent.putExtra("userID", userID);
        intent.putExtra("studentID", studentID);
        intent.putExtra("sendName", sendName);
        intent.putExtra("receiveName", receiveName);
        intent.putExtra("maillist", maillist);
        startActivity(intent);
    }

    /**
     * Upload callback holding the time key and preview path of the record written before the
     * upload. It decides between the background message send and the failure update.
     */
    class ReturnListener implements TcpUploadFile.ServiceReturnListener {
        String path;
        String time;// 记录添加的消息

        public ReturnListener(String time, String path) {
            this.path = path;
            this.time = time;
        }

        @Override
        public void onReturn(String service) {
            // The reply must have at least six characters, or substring throws. For example,
            // "result0" gives result "0" and starts a background send, while "result1" marks the
            // message as failed. A reply not starting with "result" is ignored.
            String result = service.substring(0, 6);
            if (service.subSequence(0, 6).equals("result")) {
                result = service.substring(6);
                if (result.equals("0")) {
                    // The one-to-one send requires maillist to equal "ChatActivity", and the group
                    // send requires choice to equal "GroupChatActivity". With neither, a
                    // successful upload starts no send.
                    if (maillist != null && maillist.equals("ChatActivity")) {
                        Thread thread = new Thread(new BackstageSendVideo(time, path));
                        thread.start();
                    } else if (choice != null && choice.equals("GroupChatActivity")) {
                        Thread thread = new Thread(new BackstageGroupSendVideo(time, path));
                        thread.start();
                    }
                } else {
                    // The failure path selects by choice, not by maillist, so one-to-one failures
                    // are recorded only when choice is "ChatActivity".
                    if (choice.equals("ChatActivity")) {
                        chatSendError(time);
                    } else if (choice.equals("GroupChatActivity")) {
                        groupChatSendError(time);
                    }
                }
            }
        }

    }

    /**
     * @类简述 : 在另一个线程中发送视频
     */
    class BackstageSendVideo implements Runnable {

        /**
         * The time key and preview path from chatSendVideo, used to update the matching row after
         * the send.
         */
        String time;
        String path;

        public BackstageSendVideo(String time, String path) {
            this.time = time;
            this.path = path;
        }

        /**
         * Runs on its own thread after a successful upload. It sends a key-value map for the
         * uploaded file and updates chatSqlite by time. A reply code of 0 or 1 counts as success,
         * and any other code, a null reply or any exception counts as failure.
         */
        @Override
        public void run() {
            try {

                HashMap<String, String> map = new HashMap<String, String>();
                // Read again from the recorder here, so a new recording started before this runs
                // would change the names sent.
                String videoPath = getVideoFilePath();

                map.put("mk", "60");
                map.put("id", MainActivity.userID);
                map.put("name", MainActivity.teacherName);
                map.put("bs", AppManager.getDate());
                map.put("toid", userID);
                map.put("toname", receiveName);
                map.put("im", "1");

                // For "/dir/abc.mp4", the text after the last dot gives type "mp4" and the text
                // between the last slash and the last dot gives fileid "abc", which names the
                // uploaded file for the server.
                String suffix = videoPath.substring(
                        videoPath.lastIndexOf(".") + 1);

                map.put("type", suffix);

                String photoName = videoPath.substring(
                        videoPath.lastIndexOf("/") + 1,
                        videoPath.lastIndexOf("."));
                map.put("fileid", photoName);

                // Blocks this background thread until the server replies. A null return is treated
                // as failure below.
                String result = TCPNewSendAndReceive.SendAndReceive(map);

                if (result != null) {
                    int resultInt = Tool.analysisData(result);
                    // Code 1 is still success, but the broadcast carries result=1 so the chat
                    // screen can tell it apart from 0.
                    if (resultInt == 0 || resultInt == 1) {
                        chatSqlite.modifySendSuccessResult(time, path);// 更新数据

                        // 发送广播 刷新页面，更新数据
                        Intent chatIntent = new Intent(
                                "com.example.teach.ChatActivity");
                        chatIntent.putExtra("ChatActivity", "NewMessage");
                        chatIntent.putExtra("Fid", userID);
                        if (resultInt == 1) {
                            chatIntent.putExtra("result", 1);
                        }
                        // The broadcast goes from the background thread. The receiver reloads the
                        // conversation for Fid.
                        sendBroadcast(chatIntent);
                        System.out.println("发送视频成功");
                    } else {
                        chatSendError(time);
                    }
                } else {
                    chatSendError(time);
                }
            } catch (Exception e) {
                // Any exception marks the message failed.
                e.printStackTrace();
                chatSendError(time);
            }
        }
    }

    /**
     * Group counterpart of BackstageSendVideo, run after a successful upload when choice is
     * "GroupChatActivity".
     */
    class BackstageGroupSendVideo implements Runnable {

        String path;
        String time;

        public BackstageGroupSendVideo(String time, String path) {
            this.path = path;
            this.time = time;
        }

        @Override
        public void run() {
            try {
                String result = null;
                // The file name and extension are split out exactly as in BackstageSendVideo, for
                // example "abc.mp4" gives url "abc" and type1 "mp4".
                String videoPath = getVideoFilePath();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("mk", "59");
                map.put("jsid", MainActivity.userID);
                map.put("jsxm", MainActivity.teacherName);
                map.put("type", "2");
                map.put("ms", "");

                String suffix = videoPath.substring(
                        videoPath.lastIndexOf(".") + 1, videoPath.length());
                map.put("type1", suffix);

                String name = videoPath.substring(
                        videoPath.lastIndexOf("/") + 1,
                        videoPath.lastIndexOf("."));
                map.put("url", name);

                map.put("bs", AppManager.getDate());
                // Uses the fields copied before the upload rather than the GroupChatActivity
                // statics, so the send targets the group that was current at upload time.
                map.put("gid", tempGroupID);
                map.put("gname", tempGroupName);
                // A failure inside SendAndReceive leaves result null, which leads to
                // groupChatSendError below.
                try {
                    result = TCPNewSendAndReceive.SendAndReceive(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (result != null) {
                    int resultInt = Tool.analysisData(result);
                    // Codes 0 and 1 both mark the row as sent, and 1 adds result=1 to the
                    // broadcast.
                    if (resultInt == 0 || resultInt == 1) {
                        groupChatSqlite.modifySendSuccessResult(time, path);// 更新数据

                        // 发送广播 刷新页面，更新数据
                        Intent chatIntent = new Intent(
                                "com.example.teach.GroupChatActivity");
                        chatIntent.putExtra("GroupChatActivity", "GroupNewMessage");
                        chatIntent.putExtra("groupID", tempGroupID);
                        if (resultInt == 1) {
                            chatIntent.putExtra("result", 1);
                        }
                        sendBroadcast(chatIntent);
                    } else {
                        groupChatSendError(time);
                    }
                } else {
                    groupChatSendError(time);
                }
            } catch (Exception e) {
                e.printStackTrace();
                groupChatSendError(time);
            }
        }
    }

    /**
     * Sends a one-to-one video message and reports through mSendHandler. arg1 holds the reply
     * code, 100 to 103 for the first empty field in the order userID, studentID, sendName,
     * receiveName, or 1000 for no reply. obj holds the preview path.
     */
    class SendVideo implements Runnable {
        @SuppressWarnings("static-access")
        public void run() {
            Message msg = mSendHandler.obtainMessage();

            String result = null;
            // Only the first empty field is reported, and the send is skipped entirely when any of
            // them is empty.
            if (TextUtils.isEmpty(userID)) {
                msg.arg1 = 100;
            } else if (TextUtils.isEmpty(studentID)) {
                msg.arg1 = 101;
            } else if (TextUtils.isEmpty(sendName)) {
                msg.arg1 = 102;
            } else if (TextUtils.isEmpty(receiveName)) {
                msg.arg1 = 103;
            } else {

                // Builds the same map as BackstageSendVideo, with the type and fileid split from
                // the path.
                String videoPath = mRecorderView.getmVecordFile() + "";
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("mk", "60");
                map.put("id", MainActivity.userID);
                map.put("name", MainActivity.teacherName);
                map.put("bs", AppManager.getDate());
                map.put("toid", userID);
                map.put("toname", receiveName);
                map.put("im", "1");

                String suffix = videoPath.substring(
                        videoPath.lastIndexOf(".") + 1);

                map.put("type", suffix);

                String photoName = videoPath.substring(
                        videoPath.lastIndexOf("/") + 1,
                        videoPath.lastIndexOf("."));
                map.put("fileid", photoName);

                try {
                    result = TCPNewSendAndReceive.SendAndReceive(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The preview is made only after a reply. arg1 holds the raw code and mSendHandler
                // decides what it means.
                if (result != null) {
                    msg.arg1 = Tool.analysisData(result);
                    String bitMapPath = imagePath + "/BitMap";

                    String name = AppManager
                            .removeSymbol(receiveName + AppManager.getDate())
                            + ".png";

                    try {
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        media.setDataSource(videoPath);
                        Bitmap bitmap = media.getFrameAtTime();
                        media.release();
                        Tool.saveBitmap(bitMapPath, name, bitmap);
                        msg.obj = bitMapPath + "/" + name;

                    } catch (Exception e) {
                        // A second extraction attempt with the same steps, used when the first
                        // throws.
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        media.setDataSource(videoPath);
                        Bitmap bitmap = media.getFrameAtTime();
                        Tool.saveBitmap(bitMapPath, name, bitmap);
                        msg.obj = bitMapPath + "/" + name;
                    }

                } else {
                    msg.arg1 = 1000;
                }

            }
            // Posted in every case, so mSendHandler always receives exactly one result from this
            // run unless an exception leaves run first.
            msg.sendToTarget();
        }
    }

    /**
     * Group variant reporting to mSendVideoHandler. It reads GroupChatActivity.tempGroupID and
     * tempGroupName at run time and puts them in the map and the preview name.
     */
    class GroupSendVideo implements Runnable {

        @SuppressWarnings("static-access")
        public void run() {

            String videoPath = mRecorderView.getmVecordFile() + "";
            Message msg = mSendVideoHandler.obtainMessage();

            String result = null;
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("mk", "59");
            map.put("jsid", MainActivity.userID);
            map.put("jsxm", MainActivity.teacherName);
            map.put("type", "2");
            map.put("ms", "");

            // Same split as in the other senders, for example "abc.mp4" gives type1 "mp4" and url
            // "abc".
            String suffix = videoPath.substring(
                    videoPath.lastIndexOf(".") + 1, videoPath.length());
            map.put("type1", suffix);

            String name = videoPath.substring(videoPath.lastIndexOf("/") + 1,
                    videoPath.lastIndexOf("."));
            map.put("url", name);

            map.put("bs", AppManager.getDate());
            map.put("gid", GroupChatActivity.tempGroupID);
            map.put("gname", GroupChatActivity.tempGroupName);
            try {
                result = TCPNewSendAndReceive.SendAndReceive(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result != null) {
                // The code is kept even when the preview fails, so mSendVideoHandler still acts on
                // the reply.
                msg.arg1 = Tool.analysisData(result);// 保存返回结果
                String bitMapPath = imagePath + "/BitMap";

                String bitname = AppManager
                        .removeSymbol(GroupChatActivity.tempGroupName + AppManager.getDate())
                        + ".png";
                try {
                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                    media.setDataSource(videoPath);
                    Bitmap bitmap = media.getFrameAtTime();
                    media.release();
                    Tool.saveBitmap(bitMapPath, bitname, bitmap);
                    msg.obj = bitMapPath + "/" + bitname;

                } catch (Exception e) {
                    try {
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        media.setDataSource(videoPath);
                        Bitmap bitmap = media.getFrameAtTime();
                        media.release();
                        Tool.saveBitmap(bitMapPath, bitname, bitmap);
                        msg.obj = bitMapPath + "/" + bitname;
                    } catch (Exception e1) {
                        // When both attempts fail, obj holds a fixed placeholder text instead of a
                        // path, and mSendVideoHandler stores it as the preview.
                        msg.obj = "无";
                    }
                }

            } else {
                // 1000 marks a missing reply, which mSendVideoHandler shows as an empty-data
                // toast.
                msg.arg1 = 1000;
            }
            msg.sendToTarget();
        }
    }

    /**
     * Sends the whole video in one request. It builds a "tcp/photo" XML document with the Base64
     * file in photo1, serializes the XML string with Java serialization, maps the bytes to text as
     * ISO-8859-1, URL-encodes that as UTF-8 and sends it with "\r\nend" appended. The reply goes
     * through the same steps in reverse. It returns the reply string, or null when any step fails.
     */
    private String getServiceData() throws IOException, ClassNotFoundException {
        long tempStartTime = System.currentTimeMillis();
        // The whole file is Base64-encoded in memory, so its size grows by about a third, for
        // example a 3 MB video becomes about 4 MB of text.
        String baseStr = Tool.encodeBase64File(mRecorderView.getmVecordFile() + "");
        long tempEndTime = System.currentTimeMillis();
        System.out.printf("time spent 转64 : %dms\n", tempEndTime - tempStartTime);
        Document document = DocumentHelper.createDocument();
        String mk = "60";
        Element root = document.addElement("tcp");
        Element text1 = root.addElement("photo");
        Element tab1 = text1.addElement("mk");
        tab1.setText(mk);
        Element tab2 = text1.addElement("id");
        tab2.setText(studentID);
        Element tab3 = text1.addElement("name");
        tab3.setText(sendName);
        Element tab4 = text1.addElement("bs");
        tab4.setText(AppManager.getDate());
        Element tab5 = text1.addElement("toid");
        tab5.setText(userID);
        Element tab6 = text1.addElement("toname");
        tab6.setText(receiveName);
        Element tab7 = text1.addElement("type");
        tab7.setText("视频");
        Element tab8 = text1.addElement("photo1");
        tab8.setText(baseStr);
        // 将文档写入输出流
        tempStartTime = System.currentTimeMillis();
        String returnText = document.asXML();
        tempEndTime = System.currentTimeMillis();
        System.out.printf("time spent 和 : %dms\n", tempEndTime - tempStartTime);
        // 序列化文档以提交给服务器
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream;
        try {
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            // The string is written as a serialized Java object, so the server side must read it
            // back with object deserialization.
            objectOutputStream.writeObject(returnText);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            // ISO-8859-1 maps each byte to exactly one character, so the later
            // getBytes("ISO-8859-1") recovers the same bytes.
            returnText = byteArrayOutputStream.toString("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // URL编码
        tempStartTime = System.currentTimeMillis();
        try {
            // URL encoding removes line breaks from the payload, so the appended "\r\nend" can
            // mark its end.
            returnText = URLEncoder.encode(returnText, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        tempEndTime = System.currentTimeMillis();
        System.out.printf("time spent 转utf-8 : %dms\n", tempEndTime - tempStartTime);
        try {
            objectOutputStream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }// 关闭流
        try {
            byteArrayOutputStream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // 与服务器连接
        Object object;
        tempStartTime = System.currentTimeMillis();
        try {
            TCP tcp = new TCP();
            // Uses oldTcpPort, not the upload port used by chatSendVideo.
            String temp = tcp.TCPConnectService(MainActivity.tcpIP, MainActivity.oldTcpPort, returnText + "\r\n"
                    + "end");
            temp = URLDecoder.decode(temp, "UTF-8");
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(temp.getBytes("ISO-8859-1"));
            // Only java.lang.String may be resolved from the reply. Any other class descriptor
            // throws InvalidClassException, which the catch below turns into a null result.
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    if (!String.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in response");
                    }
                    return super.resolveClass(desc);
                }
            };
            object = objectInputStream.readObject();
            System.out.println("发送图片返回信息：：：：：：：：：：" + (String) object);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        tempEndTime = System.currentTimeMillis();
        System.out.printf("time spent 发送 : %dms\n", tempEndTime - tempStartTime);
        return (String) object;
    }

    /**
     * Callback pair for a finished shot, with the video path and its duration on success and no
     * data on failure.
     */
    public interface OnShootCompletionListener {
        public void OnShootSuccess(String videoPath, int videoTimes);

        public void OnShootFailure();
    }

}
