/*
 * Lists the .mp4 recordings of at least 11 KB in a fixed external-storage folder and extracts a
 * preview frame for each on a background thread. It shows them in a grid whose first tile opens a
 * recorder screen. The `choice` extra, naming the calling screen, decides whether tiles can be
 * selected and what the send button does: send into a private chat, send into a group chat, or
 * hand the path back to the class album. For chats, send saves a preview PNG, writes an outgoing
 * log row keyed by a time string and uploads the file. A ReturnListener then starts a background
 * sender that posts the message, marks that row as succeeded or failed, and broadcasts to the chat
 * screen. videoList and bitmapList are parallel lists indexed by grid position minus one, and
 * selectedPosition ties them to the send, delete and highlight code.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.connectservice.TCP;
import com.example.teach.sqlite.ChatLogSqlite;
import com.example.teach.sqlite.GroupLogSqlite;
import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.tool.DataCleanManager;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.TcpUploadFile;
import com.example.teach.tool.Tool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.DocumentHelper;

/**
 * Lint's HandlerLeak warning is silenced because the anonymous Handler subclasses below are inner
 * classes that hold a reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class VideoActivity extends Activity implements View.OnClickListener{

	/**
	 * Set to this activity in onCreate; the inner classes use it for toasts, dialogs and intents.
	 */
	private Context ctx;
	private TextView tv_return,tv_send;
	private GridView id_gridview;

	/**
	 * Filled once by initData before GetFrame starts; the video at index i is shown at grid
	 * position i+1.
	 */
	private List<String> videoList = new ArrayList<String>();
	/**
	 * GetFrame adds exactly one entry per videoList entry, in the same order, with null when
	 * extraction failed, so both lists share indexes. LongClick removes from both at the same
	 * index to keep that true.
	 */
	private List<Bitmap> bitmapList = new ArrayList<Bitmap>() ;

	/**
	 * Created in onCreate but attached to the grid only in mHandler, after every preview frame
	 * exists.
	 */
	private Adapter adapter;
	/**
	 * Grid position of the chosen video, and 1000 means nothing is chosen yet. Position 0 is the
	 * record tile, so the video is always videoList.get(selectedPosition-1).
	 */
	private int selectedPosition = 1000;
	private ImageLoader mLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;
	/**
	 * Shown by dialogShow and dismissed either by the handler that ends the work or by
	 * dialogTimeout, whichever comes first.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set by dialogTimeout after it has already dismissed the dialog, so mHandler and mSendHandler
	 * skip a second dismiss. mHandler resets it to false afterwards.
	 */
	private boolean isDismiss = false;

	/**
	 * Folder scanned for videos; preview PNGs are written to its BitMap subfolder.
	 */
	private String videoDirPath = Environment.getExternalStorageDirectory().toString()+"/YoungTeach/SendVideo";

	/**
	 * When null, the send button stays hidden, tiles cannot be selected and the return button
	 * leads to Txl.
	 */
	private String choice = null;          //GroupChatActivity //ChatActivity
	private String sendId = null;          //主动发消息者
	private String sendName = null;        //主动发消息者
	private String receiveId = null;       //接收方的id
	private String receiveName = null;     //接收方的姓名
	private String maillist = null;
	private String edittext = null;        //分享内容多选的edittext
	/**
	 * Passed back to ClassAlbumActivity unchanged; 0 when the extra is absent.
	 */
	private int jurisdPosition = 0;

	/**
	 * The background senders use it to mark the private-chat log row with a given time as sent or
	 * failed.
	 */
	private ChatLogSqlite chatSqlite = new ChatLogSqlite(this);  //日志数据库操作
	private GroupLogSqlite groupChatSqlite = new GroupLogSqlite(this);  //群聊日志数据库操作

	/**
	 * Snapshots of GroupChatActivity's static group fields, taken in onClick before the upload
	 * starts.
	 */
	private String tempGroupID = null;
	private String tempGroupName = null;
	
	/*****************************************显示gridview*******************************************/
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				Toast.makeText(ctx, "文件无视频，点击拍摄视频拍摄", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
			// The adapter is attached only here, so getView never reads a bitmapList index that
			// GetFrame has not filled yet.
			id_gridview.setAdapter(adapter);
			id_gridview.setOnItemClickListener(new ItemClick());//选择实现的事件监听器接口一般应用在ListView或者GridView上用
			id_gridview.setOnItemLongClickListener(new LongClick());

			// Cancels the pending timeout so a successful load does not later show the
			// connection-failure toast.
			timeoutHandler.removeCallbacks(dialogTimeout);
			// The dialog is skipped if dialogTimeout already dismissed it.
			if(!isDismiss){
				progressDialog.dismiss();
			}
			// Reset so the next dialog starts from the not-dismissed state.
			isDismiss = false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		Ee.getInstance().addActivity(this);

		ctx = this;
		Intent intent = getIntent();
		choice = intent.getStringExtra("choice");
		maillist = intent.getStringExtra("maillist");
		sendId = intent.getStringExtra("sendId");
		sendName = intent.getStringExtra("sendName");
		receiveId = intent.getStringExtra("receiveId");
		receiveName = intent.getStringExtra("receiveName");
		edittext = intent.getStringExtra("edittext");
		jurisdPosition = intent.getIntExtra("jurisdPosition", 0);

		// initView reads choice, so the extras must be read first. initData must fill videoList
		// before GetFrame is started below.
		initView();
		initData();

		mLoader.init(ImageLoaderConfiguration.createDefault(this));
		mOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_launcher)
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.showImageOnFail(R.drawable.ic_launcher)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		// Built before the thread starts because mHandler attaches it when the thread finishes.
		adapter = new Adapter();
		// Frame decoding can take long per file, so it runs off the main thread and reports back
		// through mHandler.
		Thread thread = new Thread(new GetFrame());
		thread.start();

		// The timeout is 20000 ms. If GetFrame takes longer, dialogTimeout dismisses the dialog
		// and shows the network toast, and the grid still appears when mHandler finally runs.
		dialogShow("正在加载视频页面，请不要离开和关闭页面！","请稍等...",20000);
	}


	/**
	 * For each path it opens a MediaMetadataRetriever and takes getFrameAtTime() with no time
	 * argument, which lets the platform pick a representative frame. A failure leaves a null
	 * bitmap instead of skipping the entry.
	 */
	class GetFrame implements Runnable{
		@Override
		public void run() {
			for(int i=0;i<videoList.size();i++){
				String path = videoList.get(i);
				MediaMetadataRetriever media = new MediaMetadataRetriever();//创建MediaMetadataRetriever对象      
				Bitmap bitmap = null;
				try {
					media.setDataSource(path);////设置视频流文件MediaMetadataRetriever对象  
					bitmap = media.getFrameAtTime();//取一帧作为预览图
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Releasing in finally frees the retriever whether or not setDataSource or
					// getFrameAtTime throws.
					releaseRetriever(media);
				}
				// The bitmap is added even when it is null, so bitmapList index i still matches
				// videoList index i.
				bitmapList.add(bitmap);
			}
			Message msg = mHandler.obtainMessage();
			// One entry is added per video, so size 0 happens only when videoList is empty. For
			// example, three videos where one frame failed give size 3 and what 1000.
			if(bitmapList.size() == 0){
				msg.what = 1001;
			}else{
				msg.what = 1000;
			}
			msg.sendToTarget();
		}
	};

	/****************************发送后没返回结果对对话框设置********************************************/
	/**
	 * @param title 标题
	 * @param message 内容
	 * @param outtime 超时时间
	 * */
	private void dialogShow(String title, String message, int outtime){
		// Shows a blocking ProgressDialog and arms dialogTimeout after outtime milliseconds.
		// Callers must remove the callback when their work ends, or the failure toast still fires.
		progressDialog = ProgressDialog.show(ctx, title, message); 
		timeoutHandler.postDelayed(dialogTimeout, outtime);
	}

	/**
	 * Created as a field, so it is bound to the thread that builds the activity, and dialogTimeout
	 * runs there.
	 */
	final Handler timeoutHandler = new Handler();
	/**
	 * Fires only if no handler removed it in time. It closes the dialog, shows a
	 * connection-failure toast and records the dismissal in isDismiss.
	 */
	Runnable dialogTimeout = new Runnable()
	{
		@Override
		public void run()
		{
			progressDialog.dismiss(); //关闭
			timeoutHandler.removeCallbacks(dialogTimeout); //关闭定时器处理
			Toast.makeText(ctx, "连接失败，请检查网络连接后重试", Toast.LENGTH_SHORT).show();
			isDismiss = true;
		}
	};

	/*******************************初始化数据********************************************************/
	private void initData() {
		// If the folder is missing, listFiles returns null and the method returns with videoList
		// empty; GetFrame then sends 1001.
		File mfile = new File(videoDirPath);
		File[] files = mfile.listFiles();
		if(files == null || files.length == 0){
			return;
		}
		for(int i=0;i<files.length;i++){
			File file = files[i];
			if(checkIsVideoFile(file.getPath())){
				// Integer division by 1024 must exceed 10. A file of 11264 bytes gives 11 and is
				// kept; a file of 11263 bytes gives 10 and is dropped.
				if(file.length()/1024 > 10){
					videoList.add(file.getPath());
				}
			}
		}
		// Debug output only; nothing reads it.
		for(int i=0;i<videoList.size();i++){
			System.out.println("videoList----->"+videoList.get(i));
		}
	}

	//判断是否视频文件  
	private boolean checkIsVideoFile(String fileName) {  
		// Takes the text after the last dot, lowercased, so "clip.MP4" gives "mp4" and is
		// accepted. A path with no dot is compared whole and so fails the test.
		boolean isVideoFile = false;  
		// 获取扩展名  
		String fileEnd = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();  
		if (fileEnd.equals("mp4")) {  
			isVideoFile = true;  
		} else {  
			isVideoFile = false;  
		}  
		return isVideoFile;  
	}  

	/****************************初始化控件***************************************************************/
	private void initView() {
		tv_return = (TextView) findViewById(R.id.tv_top_return);
		tv_send = (TextView) findViewById(R.id.tv_send);
		id_gridview = (GridView) findViewById(R.id.id_gridview);
		tv_return.setOnClickListener(this);
		tv_send.setOnClickListener(this);

		// The send button is shown only when a caller is given. For the album it is relabelled as
		// an add action, because that branch hands the path back instead of sending.
		if(choice != null){
			tv_send.setVisibility(View.VISIBLE);

			if(choice.equals("ClassAlbumActivity")){
				tv_send.setText("添加");
			}
		}
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Reopens the calling screen with the extras it was started with; the same mapping is used
		// by onKeyDown for the back key.
		case R.id.tv_top_return:
			if(choice == null){
				intent=new Intent();
				intent.putExtra("choice", "通讯录");
				intent.setClass(ctx, Txl.class);
				startActivity(intent);
			}else if(choice.equals("ChatActivity")){
				intent=new Intent();
				intent.setClass(ctx, ChatActivity.class);
				intent.putExtra("maillist", maillist);
				intent.putExtra("userID", receiveId);
				intent.putExtra("studentID", sendId);
				intent.putExtra("sendName", sendName);
				intent.putExtra("receiveName", receiveName);
				intent.putExtra("maillist", maillist);
				startActivity(intent);
			}else if(choice.equals("GroupChatActivity")){
				intent=new Intent();
				intent.setClass(ctx, GroupChatActivity.class);
				intent.putExtra("return", true);
				startActivity(intent);
			}else if(choice.equals("ClassAlbumActivity")){
				intent=new Intent(ctx,ClassAlbumActivity.class);
				intent.putExtra("edittext", edittext);
				intent.putExtra("jurisdPosition", jurisdPosition);
				startActivity(intent);
			}
			break;
		case R.id.tv_send:                        //发送按钮
			// 1000 is the no-selection sentinel; any real selection is at least 1 because tile 0
			// is the recorder.
			if(selectedPosition == 1000){
				Toast.makeText(ctx, "请选择视频再发送", Toast.LENGTH_SHORT).show();
				break;
			}
			if(choice.equals("GroupChatActivity")){  //群聊界面跳转过来的
				try {
					// The group id and name are read from GroupChatActivity's static fields, so
					// they reflect whatever that screen last stored.
					if(TextUtils.isEmpty(GroupChatActivity.tempGroupID)){
						Toast.makeText(ctx, "群ID为空", Toast.LENGTH_SHORT).show();
						break;
					}
					if(TextUtils.isEmpty(GroupChatActivity.tempGroupName)){
						Toast.makeText(ctx, "群姓名为空", Toast.LENGTH_SHORT).show();
						break;
					}
					File file = new File(videoList.get(selectedPosition-1));    //查看该文件是否存在
					if(!file.exists()){
						Toast.makeText(ctx, "文件不存在！", Toast.LENGTH_SHORT).show();
						break;
					}
					if(Tool.isNetworkAvailable(this) == false){   //网络是否打开
						Toast.makeText(ctx, "您的网络未打开！", Toast.LENGTH_SHORT).show();
						break;
					}

					// Stays empty if both attempts to save the preview throw; the log and list
					// rows then store an empty preview path.
					String path = "";
					String bitMapPath = videoDirPath+"/BitMap";
					// The PNG name is the group name joined with Ee.getDate(), passed through
					// Ee.removeSymbol, plus ".png".
					String name = Ee.removeSymbol(GroupChatActivity.tempGroupName+Ee.getDate())+".png";
					// Extraction and saving are tried twice. The second, identical attempt runs
					// only when the first throws, and its failure is only logged.
					try {
						MediaMetadataRetriever media = new MediaMetadataRetriever(); //创建MediaMetadataRetriever对象
						Bitmap frame;
						try {
							media.setDataSource(videoList.get(selectedPosition-1));////设置视频流文件MediaMetadataRetriever对象
							frame = media.getFrameAtTime();//取一帧作为预览图
						} finally {
							releaseRetriever(media);
						}
						Tool.saveBitmap(bitMapPath, name, frame);
						path = bitMapPath+"/"+name;
					} catch (Exception e2) {
						e2.printStackTrace();
						try {
							MediaMetadataRetriever media = new MediaMetadataRetriever(); //创建MediaMetadataRetriever对象
							Bitmap frame;
							try {
								media.setDataSource(videoList.get(selectedPosition-1));////设置视频流文件MediaMetadataRetriever对象
								frame = media.getFrameAtTime();//取一帧作为预览图
							} finally {
								releaseRetriever(media);
							}
							Tool.saveBitmap(bitMapPath, name, frame);
							path = bitMapPath+"/"+name;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// BackstageGroupSendVideo and groupChatSendError read these copies, not the
					// static fields of GroupChatActivity, so they are taken before the upload.
					tempGroupID = GroupChatActivity.tempGroupID;
					tempGroupName = GroupChatActivity.tempGroupName;
					// This time string is the row key. It is stored in the log row and given to
					// ReturnListener, so the later success or error update finds that same row.
					String time = Ee.getDate();
					// The row is written before the upload so the message appears at once. This
					// call also opens GroupChatActivity.
					insertBeforeSendGroupData(time,path);
					TcpUploadFile uploadFile = new TcpUploadFile();
					// The listener is set before clientSend so the server's reply reaches
					// ReturnListener.
					uploadFile.setReturnListener(new ReturnListener(time,path));
					try {
						// Uploads the selected file to MainActivity.tcpIP on
						// MainActivity.uploadFilePort. An exception here is only logged, which
						// leaves the row as inserted.
						uploadFile.clientSend(MainActivity.tcpIP, MainActivity.uploadFilePort, new File(videoList.get(selectedPosition-1)));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ctx, "文件不存在！", Toast.LENGTH_SHORT).show();
				}
			}else if(choice.equals("ChatActivity")){   //私聊界面跳转过来的
				try {
					if(TextUtils.isEmpty(receiveId)){
						Toast.makeText(ctx, "receiveId为空", Toast.LENGTH_SHORT).show();
						break;
					}
					if(TextUtils.isEmpty(sendId)){
						Toast.makeText(ctx, "sendId为空", Toast.LENGTH_SHORT).show();
						break;
					}
					if(TextUtils.isEmpty(sendName)){
						Toast.makeText(ctx, "sendName为空", Toast.LENGTH_SHORT).show();
						break;
					}
					if(TextUtils.isEmpty(receiveName)){
						Toast.makeText(ctx, "receiveName为空", Toast.LENGTH_SHORT).show();
						break;
					}
					File file = new File(videoList.get(selectedPosition-1));    //查看该文件是否存在
					if(!file.exists()){
						Toast.makeText(ctx, "文件不存在！", Toast.LENGTH_SHORT).show();
						break;
					}
					if(Tool.isNetworkAvailable(this) == false){   //网络是否打开
						Toast.makeText(ctx, "您的网络未打开！", Toast.LENGTH_SHORT).show();
						break;
					}

					String path = "";
					String bitMapPath = videoDirPath+"/BitMap";
					// The private-chat preview is named from receiveName instead of the group
					// name; otherwise the steps match the group branch.
					String name = Ee.removeSymbol(receiveName+Ee.getDate())+".png";
					try {
						MediaMetadataRetriever media = new MediaMetadataRetriever(); //创建MediaMetadataRetriever对象
						Bitmap frame;
						try {
							media.setDataSource(videoList.get(selectedPosition-1));////设置视频流文件MediaMetadataRetriever对象
							frame = media.getFrameAtTime();//取一帧作为预览图
						} finally {
							releaseRetriever(media);
						}
						Tool.saveBitmap(bitMapPath, name, frame);
						path = bitMapPath+"/"+name;
					} catch (Exception e2) {
						e2.printStackTrace();
						try {
							MediaMetadataRetriever media = new MediaMetadataRetriever(); //创建MediaMetadataRetriever对象
							Bitmap frame;
							try {
								media.setDataSource(videoList.get(selectedPosition-1));////设置视频流文件MediaMetadataRetriever对象
								frame = media.getFrameAtTime();//取一帧作为预览图
							} finally {
								releaseRetriever(media);
							}
							Tool.saveBitmap(bitMapPath, name, frame);
							path = bitMapPath+"/"+name;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					String time = Ee.getDate();
					// Writes the outgoing rows and then opens ChatActivity before the upload
					// starts.
					insertBeforeSendData(time,path);
					TcpUploadFile uploadFile = new TcpUploadFile();
					uploadFile.setReturnListener(new ReturnListener(time,path));
					try {
						uploadFile.clientSend(MainActivity.tcpIP, MainActivity.uploadFilePort, new File(videoList.get(selectedPosition-1)));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ctx, "文件不存在！", Toast.LENGTH_SHORT).show();
				}
			}else if(choice.equals("ClassAlbumActivity")){   //班级相册界面跳转过来的
				intent=new Intent(ctx,ClassAlbumActivity.class);
				intent.putExtra("edittext", edittext);
				intent.putExtra("jurisdPosition", jurisdPosition);
				intent.putExtra("videoPath", videoList.get(selectedPosition-1));
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Inserts the group's conversation-list row if it is absent, or updates its last content
	 * otherwise. It then adds an outgoing log row and opens GroupChatActivity. An exception shows
	 * a toast and skips the navigation.
	 */
	private void insertBeforeSendGroupData(String time,String path){
		PushPictureViewSqlite viewSqlite = new PushPictureViewSqlite(ctx);  //群聊列表
		try {
			if(!viewSqlite.isHaveGroupChat(GroupChatActivity.tempGroupID)){
				ContentValues cv = new ContentValues();
				cv.put("xsxm", GroupChatActivity.tempGroupName);
				cv.put("groupID", GroupChatActivity.tempGroupID);
				cv.put("chatContent", "视频");
				cv.put("file", path);
				cv.put("time", time);
				cv.put("isLook", "yes");
				viewSqlite.insert(cv);
			}else{
				// The list update uses a fresh Ee.getDate() value, while the log row below keeps
				// the time that keys later status updates.
				viewSqlite.updateGroupContent(GroupChatActivity.tempGroupID, "视频", path, Ee.getDate(), true);
			}

			// type "out" together with time identifies this row for modifySendSuccessResult and
			// modifySendErrorResult.
			ContentValues cv = new ContentValues();
			cv.put("type", "out");
			cv.put("time", time);
			cv.put("groupID", GroupChatActivity.tempGroupID);
			cv.put("photoPath", path);
			cv.put("videoPath", videoList.get(selectedPosition-1));
			cv.put("userID", MainActivity.userID);
			cv.put("name", MainActivity.teacherName);
			GroupLogSqlite chatSqlite = new GroupLogSqlite(ctx);   //日志表
			chatSqlite.insert(cv);

			Intent intent = new Intent(ctx,GroupChatActivity.class);
			intent.putExtra("return", true);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(ctx, "记录数据错误", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles the upload server's reply. Only replies starting with "result" are acted on:
	 * "result0" starts the background sender for the current choice. Any other code, such as
	 * "result2", marks the row as failed.
	 */
	class ReturnListener implements TcpUploadFile.ServiceReturnListener{
		String path;
		String time ;
		// Taken when send is pressed, so the message names the uploaded file.
		String videoPath = videoList.get(selectedPosition-1);
		public ReturnListener(String time,String path){
			this.path = path;
			this.time = time;
		}
		@Override
		public void onReturn(String data) {
			// Replies without the "result" prefix are ignored, leaving the row in its inserted
			// state.
			if(data.subSequence(0, 6).equals("result")){
				if(data.substring(6).equals("0")){   //上传成功后再发送消息
					if(choice.equals("ChatActivity")){
						BackstageSendVideo sender = new BackstageSendVideo(time,path);
						sender.videoPath = videoPath;
						Thread thread = new Thread(sender);
						thread.start();
					}else if(choice.equals("GroupChatActivity")){
						BackstageGroupSendVideo sender = new BackstageGroupSendVideo(time,path);
						sender.videoPath = videoPath;
						Thread thread = new Thread(sender);
						thread.start();
					}
				}else{
					if(choice.equals("ChatActivity")){
						chatSendError(time);   //发送失败后的操作
					}else if(choice.equals("GroupChatActivity")){
						groupChatSendError(time); //群发送失败后的操作
					}
				}
			}
		}
	}

	/**
	 * Sends the group-chat message for a finished upload. A result of 0 or 1 from
	 * Tool.analysisData counts as success: it marks the row, then broadcasts to the group screen
	 * and adds result=1 only for code 1. A null reply, any other code or an exception calls
	 * groupChatSendError.
	 */
	class BackstageGroupSendVideo implements Runnable{
		String path;
		String time;
		String videoPath;
		public BackstageGroupSendVideo(String time,String path){
			this.path = path;
			this.time = time;
		}
		@Override
		public void run() {
			try {
				String result = null;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mk", "59");
				map.put("jsid", MainActivity.userID);
				map.put("jsxm", MainActivity.teacherName);
				map.put("type", "2");
				map.put("ms", "");
				// The path was taken when send was pressed, so the uploaded video is the one
				// named in the message.
				String videoPath = this.videoPath;
				// For "/x/SendVideo/clip01.mp4" this gives type1 "mp4" and url "clip01", the name
				// without folder or extension.
				String suffix = videoPath.substring(videoPath.lastIndexOf(".")+1, videoPath.length()); //获取后缀
				map.put("type1", suffix);
				String name = videoPath.substring(videoPath.lastIndexOf("/")+1, videoPath.lastIndexOf("."));  //获取文件名
				map.put("url", name);
				map.put("bs", time);
				// Uses the snapshots taken in onClick, so the message goes to the group the upload
				// was started for.
				map.put("gid", tempGroupID);
				map.put("gname", tempGroupName);
				try {
					// An exception here leaves result null, which takes the error branch below.
					result = TCPNewSendAndReceive.SendAndReceive(map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(result != null){
					int resultInt = Tool.analysisData(result);
					if(resultInt != 0 && resultInt != 1){
						groupChatSendError(time);
					}else{
						groupChatSqlite.modifySendSuccessResult(time, path);
						Intent chatIntent = new Intent("com.example.teach.GroupChatActivity");
						chatIntent.putExtra("GroupChatActivity", "GroupNewMessage");
						chatIntent.putExtra("groupID", tempGroupID);
						if(resultInt == 1){
							chatIntent.putExtra("result", 1);
						}
						sendBroadcast(chatIntent);
					}
				}else{
					groupChatSendError(time);
				}
			} catch (Exception e) {
				e.printStackTrace();
				groupChatSendError(time);
			}
		}
	}

	/**
	 * Private-chat counterpart of BackstageGroupSendVideo. It uses the same result rules, but here
	 * an exception from the request reaches the outer catch, which also calls chatSendError.
	 */
	class BackstageSendVideo implements Runnable{
		String time;
		String path;
		String videoPath;
		public BackstageSendVideo(String time,String path){
			this.time = time;
			this.path = path;
		}
		@Override
		public void run() {
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				// Uses the path taken when send was pressed, like the group sender does.
				String videoPath = this.videoPath;
				map.put("mk", "60");
				map.put("id", MainActivity.userID);
				map.put("name", MainActivity.teacherName);
				map.put("bs", time);
				map.put("toid", receiveId);
				map.put("toname", receiveName);
				map.put("im", "1");
				// With "/x/SendVideo/clip01.mp4" the type is "mp4" and fileid is "clip01".
				String suffix = videoPath.substring(videoPath.lastIndexOf(".")+1);
				map.put("type", suffix);
				String videoName = videoPath.substring(videoPath.lastIndexOf("/")+1,videoPath.lastIndexOf("."));
				map.put("fileid", videoName);
				String result = TCPNewSendAndReceive.SendAndReceive(map);
				if(result != null){
					int resultInt = Tool.analysisData(result);
					if(resultInt != 0 && resultInt != 1){
						chatSendError(time);
					}else{
						chatSqlite.modifySendSuccessResult(time, path);
						Intent chatIntent = new Intent("com.example.teach.ChatActivity");
						chatIntent.putExtra("ChatActivity", "NewMessage");
						chatIntent.putExtra("Fid", receiveId);
						if(resultInt == 1){
							chatIntent.putExtra("result", 1);
						}
						sendBroadcast(chatIntent);
						System.out.println("发送视频成功");
					}
				}else{
					chatSendError(time);
				}
			} catch (Exception e) {
				e.printStackTrace();
				chatSendError(time);
			}
		}
	}

	/****************************************插入日志数据**********************/
	private void insertBeforeSendData(String time,String path){

		// The fallback runs only for a null path. The empty string left by a failed save in
		// onClick does not trigger it.
		if(path == null){
			try {
				String bitMapPath = videoDirPath+"/BitMap";
				String name = Ee.removeSymbol(receiveName+Ee.getDate())+".png";
				Tool.saveBitmap(bitMapPath, name, bitmapList.get(selectedPosition - 1));
				path = bitMapPath+"/"+name;
			} catch (Exception e2) {
				try {
					e2.printStackTrace();
				} catch (Exception e) {
				}
			}
		}

		try {
			PushPictureViewSqlite listSqlite = new PushPictureViewSqlite(ctx);  //会话列表
			ChatLogSqlite logSqlite = new ChatLogSqlite(ctx);
			ContentValues cv = new ContentValues();

			// The conversation list is keyed by receiveId. For a new conversation the log row also
			// gets the participant columns; an existing one only has its last content updated.
			if(!listSqlite.isHaveChat(receiveId)){    //判断数据库中存不存在该conversation
				cv.put("studentID", sendId);
				cv.put("sendID", receiveId);
				cv.put("sendName", sendName);
				cv.put("nameinfo", receiveId); 

				ContentValues cvs = new ContentValues();
				cvs.put("url", receiveId);
				cvs.put("xsxm", receiveName);
				cvs.put("chatContent", "视频");
				cvs.put("time", time);
				cvs.put("file", path);
				cvs.put("isLook", "yes");
				listSqlite.insert(cvs);
			}else {
				listSqlite.updateContent(receiveId, "视频", Ee.getDate(), true,path);
			}

			cv.put("type","out");
			cv.put("time", time);
			// The receiveName column is filled with receiveId, not the display name.
			cv.put("receiveName", receiveId); 
			cv.put("photoPath", path);
			cv.put("videoPath", videoList.get(selectedPosition - 1));
			logSqlite.insert(cv);
		} catch (Exception e) {
			Toast.makeText(ctx, "记录数据错误", Toast.LENGTH_SHORT).show();
		}

		// Navigation sits outside the try, so ChatActivity opens even when writing the rows
		// failed.
		Intent intent = new Intent(ctx,ChatActivity.class);
		intent.putExtra("maillist", maillist);
		intent.putExtra("userID", receiveId);
		intent.putExtra("studentID", sendId);
		intent.putExtra("sendName", sendName);
		intent.putExtra("receiveName", receiveName);
		intent.putExtra("maillist", maillist);
		startActivity(intent);
	}

	//监听返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores auto-repeat, so holding the key opens the screen once.
		// Returning true consumes the event, so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			Intent intent;
			if(choice == null){
				intent=new Intent();
				intent.putExtra("choice", "通讯录");
				intent.setClass(ctx, Txl.class);
				startActivity(intent);
			}else if(choice.equals("ChatActivity")){
				intent=new Intent();
				intent.setClass(ctx, ChatActivity.class);
				intent.putExtra("maillist", maillist);
				intent.putExtra("userID", receiveId);
				intent.putExtra("studentID", sendId);
				intent.putExtra("sendName", sendName);
				intent.putExtra("receiveName", receiveName);
				intent.putExtra("maillist", maillist);
				startActivity(intent);
			}else if(choice.equals("GroupChatActivity")){
				intent=new Intent();
				intent.setClass(ctx, GroupChatActivity.class);
				intent.putExtra("return", true);
				startActivity(intent);
			}else if(choice.equals("ClassAlbumActivity")){
				intent=new Intent(ctx,ClassAlbumActivity.class);
				intent.putExtra("edittext", edittext);
				intent.putExtra("jurisdPosition", jurisdPosition);
				startActivity(intent);
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Tile 0 is the recorder and has no video, so a long press there is consumed without a dialog.
	 * Other tiles offer play or delete for videoList.get(position-1).
	 */
	class LongClick implements AdapterView.OnItemLongClickListener{
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				final int position, long id) {
			if(position == 0){
				return true;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("操作");
			builder.setPositiveButton("播放", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					Intent intent = new Intent(ctx,PlayVideoActivity.class);
					intent.putExtra("PlayVideo", videoList.get(position-1));
					startActivity(intent);
				}
			});
			builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// The file is deleted, then both parallel lists lose the same index so
					// previews stay matched to paths.
					File file = new File(videoList.get(position-1));
					DataCleanManager.deleteFile(ctx, file);
					videoList.remove(position-1);
					bitmapList.remove(position-1);
					// Keeps the selection on the same video. With 5 selected and tile 3 deleted it
					// becomes 4; with 2 selected and tile 5 deleted it stays 2; deleting the
					// selected tile clears it to 1000.
					if(selectedPosition == position){
						selectedPosition = 1000;
					}else if(selectedPosition != 1000 && selectedPosition > position){
						selectedPosition--;
					}
					adapter.notifyDataSetChanged();
				}
			});
			builder.create().show();
			return true;
		}
	}

	

	/**
	 * Tile 0 opens SmallVideoActivity and needs a network. Without a caller no extras are passed.
	 * With a receiveId the private-chat fields are checked and forwarded, and choice travels as
	 * maillist. Otherwise the album or group extras are forwarded.
	 */
	class ItemClick implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if(position == 0){
				try {
					if(Tool.isNetworkAvailable(VideoActivity.this) == false){
						Toast.makeText(ctx, "您的网络未打开！", Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent(ctx,SmallVideoActivity.class);
					if(choice == null){
						startActivity(intent);
					}else{
						if(receiveId != null){
							if(TextUtils.isEmpty(receiveId)){
								Toast.makeText(ctx, "receiveId为空", Toast.LENGTH_SHORT).show();
								return;
							}
							if(TextUtils.isEmpty(sendId)){
								Toast.makeText(ctx, "sendId为空", Toast.LENGTH_SHORT).show();
								return;
							}
							if(TextUtils.isEmpty(sendName)){
								Toast.makeText(ctx, "sendName为空", Toast.LENGTH_SHORT).show();
								return;
							}
							if(TextUtils.isEmpty(receiveName)){
								Toast.makeText(ctx, "receiveName为空", Toast.LENGTH_SHORT).show();
								return;
							}

							intent.putExtra("choice", "VideoActivity");
							intent.putExtra("userID", receiveId);
							intent.putExtra("studentID", sendId);
							intent.putExtra("sendName", sendName);
							intent.putExtra("receiveName", receiveName);
							intent.putExtra("maillist", choice);
							startActivity(intent);
						}else{
							if(choice.equals("ClassAlbumActivity")){
								intent.putExtra("choice", "ClassAlbumActivity");
								intent.putExtra("edittext", edittext);
								intent.putExtra("jurisdPosition", jurisdPosition);
								startActivity(intent);
							}else if(choice.equals("GroupChatActivity")){
								intent.putExtra("choice", choice);
								startActivity(intent);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ctx, "请退出重试", Toast.LENGTH_SHORT).show();
				}

			}else{
				// Selection is allowed only when a caller is set, and the redraw moves the
				// highlight to the new tile.
				if(choice != null){
					selectedPosition = position;
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Exposes one extra tile in front of the videos, so positions run from 0 to videoList.size()
	 * and video i sits at position i+1.
	 */
	class Adapter extends BaseAdapter{
		@Override
		public int getCount() {
			return videoList.size()+1;
		}

		@Override
		public Object getItem(int position) {
			return videoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call, so a highlight background never carries over
			// to another tile.
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_gridview_photoactivity,null);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_photo_image);
			if(position == 0){
				imageView.setImageResource(R.drawable.item_video);
			}else{
				int i = position-1;
				// A null bitmap from failed extraction leaves the tile without an image.
				imageView.setImageBitmap(bitmapList.get(i));

				// selectedPosition counts from 1, so video i is highlighted when selectedPosition equals i+1.
				if(selectedPosition == i+1){
					LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.item_gridview);
					ll.setBackgroundColor(Color.parseColor("#1E90FF"));
				}
			}
			return convertView;
		}

	}

	/**
	 * Checks receiveId, sendId, sendName and receiveName in order and reports the first empty one
	 * as 100 to 103. Otherwise it sends the message, takes arg1 from Tool.analysisData or 1000 for
	 * a null reply, and puts the saved preview path in obj ("无" if both saves fail). It reports to
	 * mSendHandler.
	 */
	class SendVideo implements Runnable{
		@Override
		public void run() {
			Message msg = mSendHandler.obtainMessage();
			String result = null;
			if(TextUtils.isEmpty(receiveId)){
				msg.arg1 = 100;
			}else if(TextUtils.isEmpty(sendId)){
				msg.arg1 = 101;
			}else if(TextUtils.isEmpty(sendName)){
				msg.arg1 = 102;
			}else if(TextUtils.isEmpty(receiveName)){
				msg.arg1 = 103;
			}else{
				String videoPath = videoList.get(selectedPosition-1);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mk", "60");
				map.put("id", MainActivity.userID);
				map.put("name", MainActivity.teacherName);
				map.put("bs", Ee.getDate());
				map.put("toid", receiveId);
				map.put("toname", receiveName);
				map.put("im", "1");
				String suffix = videoPath.substring(videoPath.lastIndexOf(".")+1);
				map.put("type", suffix);
				String videoName = videoPath.substring(videoPath.lastIndexOf("/")+1,videoPath.lastIndexOf(".")); 
				map.put("fileid", videoName);

				try {
					result = TCPNewSendAndReceive.SendAndReceive(map);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if(result != null){
					msg.arg1 = Tool.analysisData(result);
					try {
						String bitMapPath = videoDirPath+"/BitMap";
						String name = Ee.removeSymbol(receiveName+Ee.getDate())+".png";
						Tool.saveBitmap(bitMapPath, name, bitmapList.get(selectedPosition - 1));
						msg.obj = bitMapPath+"/"+name;
					} catch (Exception e2) {
						e2.printStackTrace();
						try {
							String bitMapPath = videoDirPath+"/BitMap";
							String name = Ee.removeSymbol(receiveName+Ee.getDate())+".png";
							Tool.saveBitmap(bitMapPath, name, bitmapList.get(selectedPosition - 1));
							msg.obj = bitMapPath+"/"+name;
						} catch (Exception e) {
							msg.obj = "无";
						}
					}
				}else{
					msg.arg1 = 1000;	
				}
			}
			msg.sendToTarget();
		}
	}

	/**
	 * Group version of SendVideo. It reads GroupChatActivity's static fields at run time, reports
	 * to mSendVideoHandler and uses the same arg1 and obj conventions.
	 */
	class GroupSendVideo implements Runnable{
		@Override
		public void run() {
			Message msg = mSendVideoHandler.obtainMessage();
			String result = null;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mk", "59");
			map.put("jsid", MainActivity.userID);
			map.put("jsxm", MainActivity.teacherName);
			map.put("type", "2");
			map.put("ms", "");
			String videoPath = videoList.get(selectedPosition-1);
			String suffix = videoPath.substring(videoPath.lastIndexOf(".")+1, videoPath.length()); //获取后缀
			map.put("type1", suffix);
			String name = videoPath.substring(videoPath.lastIndexOf("/")+1, videoPath.lastIndexOf("."));  //获取文件名
			map.put("url", name);
			map.put("bs", Ee.getDate());
			map.put("gid", GroupChatActivity.tempGroupID);
			map.put("gname", GroupChatActivity.tempGroupName);
			try {
				result = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(result != null){
				msg.arg1 = Tool.analysisData(result);
				String bitMapPath = videoDirPath+"/BitMap";
				String bitname = Ee.removeSymbol(GroupChatActivity.tempGroupName+Ee.getDate())+".png";
				try {
					Tool.saveBitmap(bitMapPath, bitname, bitmapList.get(selectedPosition - 1));
					msg.obj = bitMapPath+"/"+bitname;
				} catch (Exception e) {
					try {
						Tool.saveBitmap(bitMapPath, bitname, bitmapList.get(selectedPosition - 1));
						msg.obj = bitMapPath+"/"+bitname;
					} catch (Exception e1) {
						msg.obj = "无";
					}
				}
			}else{
				msg.arg1 = 1000;
			}
			msg.sendToTarget();
		}
	}

	/**
	 * Result code 0 writes the list and log rows and opens GroupChatActivity. Codes 1, 3 and 1000
	 * each show their own toast, and any other code shows the unknown-error toast.
	 */
	Handler mSendVideoHandler = new Handler(){
		public void handleMessage(Message msg) {
			timeoutHandler.removeCallbacks(dialogTimeout);

			int result = msg.arg1;
			switch (result) {
			case 0:
				PushPictureViewSqlite viewSqlite = new PushPictureViewSqlite(ctx);  //转发列表
				try {
					String bitPath = (String) msg.obj;
					if(!viewSqlite.isHaveGroupChat(GroupChatActivity.tempGroupID)){
						ContentValues cv = new ContentValues();
						cv.put("xsxm", GroupChatActivity.tempGroupName);
						cv.put("groupID", GroupChatActivity.tempGroupID);
						cv.put("chatContent", "视频");
						cv.put("file", bitPath);
						cv.put("time", Ee.getDate());
						cv.put("isLook", "yes");
						viewSqlite.insert(cv);
					}else{
						viewSqlite.updateGroupContent(GroupChatActivity.tempGroupID, "图片", bitPath, Ee.getDate(), true);
					}

					ContentValues cv = new ContentValues();
					cv.put("type","out");
					cv.put("time", Ee.getDate());
					cv.put("groupID", GroupChatActivity.tempGroupID);
					cv.put("photoPath",bitPath);
					cv.put("videoPath", videoList.get(selectedPosition-1));
					cv.put("userID", MainActivity.userID);
					cv.put("name", MainActivity.teacherName);
					GroupLogSqlite chatSqlite = new GroupLogSqlite(ctx);
					chatSqlite.insert(cv);

					Intent intent = new Intent(ctx,GroupChatActivity.class);
					intent.putExtra("return", true);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(ctx, "记录数据错误", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				Toast.makeText(ctx, "发送错误，请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 3:      //群已被解散
				Toast.makeText(ctx, "群已被解散，请退出群聊页面", Toast.LENGTH_SHORT).show();
				break;
			case 1000:
				Toast.makeText(ctx, "返回数据为空，请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(ctx, "发送失败，未知错误，请重试", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**
	 * Codes 0 and 1 both record the message through insertData; 1 adds a toast saying it was sent
	 * while the other side is offline. Codes 100 to 103 match the empty-field checks in SendVideo,
	 * and 1000 a null reply.
	 */
	final Handler mSendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			timeoutHandler.removeCallbacks(dialogTimeout); //关闭定时器处理

			int result = msg.arg1;
			switch (result) {
			case 0:
				String videoBitmapPath02 = (String) msg.obj;
				insertData(videoBitmapPath02);
				break;
			case 1:
				String videoBitmapPaths = (String) msg.obj;
				insertData(videoBitmapPaths);
				Toast.makeText(ctx, "发送成功（对方未在线）", Toast.LENGTH_SHORT).show();
				break;
			case 100:
				Toast.makeText(ctx, "receiveId为空", Toast.LENGTH_SHORT).show();
				break;
			case 101:
				Toast.makeText(ctx, "sendId为空", Toast.LENGTH_SHORT).show();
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
			// The dialog is dismissed only if dialogTimeout has not already done so.
			if (!isDismiss) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * Marks the log row with this time as failed, then broadcasts NewMessage with Fid so an open
	 * ChatActivity can refresh the row.
	 */
	private void chatSendError(String time){
		chatSqlite.modifySendErrorResult(time);
		Intent chatIntent = new Intent("com.example.teach.ChatActivity");
		chatIntent.putExtra("ChatActivity", "NewMessage");
		chatIntent.putExtra("Fid", receiveId);
		sendBroadcast(chatIntent);
	}
	/**
	 * Swallows release errors. Inside the finally blocks this stops a release failure from
	 * replacing the exception or result of the extraction.
	 */
	private void releaseRetriever(MediaMetadataRetriever media){
		try {
			media.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Uses the tempGroupID snapshot, so the broadcast names the group the upload was started for.
	 */
	private void groupChatSendError(String time){
		groupChatSqlite.modifySendErrorResult(time);
		Intent groupChatIntent = new Intent("com.example.teach.GroupChatActivity");
		groupChatIntent.putExtra("GroupChatActivity", "GroupNewMessage");
		groupChatIntent.putExtra("groupID", tempGroupID);
		sendBroadcast(groupChatIntent);
	}

	/**
	 * Same steps as insertBeforeSendData, but every time column gets a fresh Ee.getDate() value,
	 * because no row has been keyed in advance. The "无" placeholder is not null, so it is stored
	 * as the preview path.
	 */
	private void insertData(String videoBitmapPath){
		if(videoBitmapPath == null){
			try {
				String bitMapPath = videoDirPath+"/BitMap";
				String name = Ee.removeSymbol(receiveName+Ee.getDate())+".png";
				Tool.saveBitmap(bitMapPath, name, bitmapList.get(selectedPosition - 1));
				videoBitmapPath = bitMapPath+"/"+name;
			} catch (Exception e2) {
				try {
					e2.printStackTrace();
				} catch (Exception e) {
				}
			}
		}
		try {
			PushPictureViewSqlite listSqlite = new PushPictureViewSqlite(this);  //会话列表
			ChatLogSqlite logSqlite = new ChatLogSqlite(this);
			ContentValues cv = new ContentValues();
			if(!listSqlite.isHaveChat(receiveId)){    //判断数据库中存不存在该conversation
				cv.put("studentID", sendId);
				cv.put("sendID", receiveId);
				cv.put("sendName", sendName);
				cv.put("nameinfo", receiveId);

				ContentValues cvs = new ContentValues();
				cvs.put("url", receiveId);
				cvs.put("xsxm", receiveName);
				cvs.put("chatContent", "视频");
				cvs.put("time", Ee.getDate());
				cvs.put("file", videoBitmapPath);
				cvs.put("isLook", "yes");
				listSqlite.insert(cvs);
			}else {
				listSqlite.updateContent(receiveId, "视频", Ee.getDate(), true, videoBitmapPath);
			}
			cv.put("type","out");
			cv.put("time", Ee.getDate());
			cv.put("receiveName", receiveId); 
			cv.put("photoPath", videoBitmapPath);
			cv.put("videoPath", videoList.get(selectedPosition - 1));
			logSqlite.insert(cv);
		} catch (Exception e) {
			Toast.makeText(this, "记录数据错误", Toast.LENGTH_SHORT).show();
		}

		Intent intent = new Intent(ctx,ChatActivity.class);
		intent.putExtra("maillist",maillist);
		intent.putExtra("userID", receiveId);
		intent.putExtra("studentID", sendId);
		intent.putExtra("sendName", sendName);
		intent.putExtra("receiveName", receiveName);
		intent.putExtra("maillist", maillist);
		startActivity(intent);
	}

	/**
	 * Builds a "tcp" XML request holding the whole video and a thumbnail as Base64, and serialises
	 * that string with Java serialization. It URL-encodes the result and sends it to
	 * MainActivity.oldTcpPort, then reverses the same steps on the reply. It returns null when
	 * serialising, encoding or the exchange fails.
	 */
	private String getServiceData() throws IOException, ClassNotFoundException{
		String path = videoList.get(selectedPosition-1);

		// The elapsed times printed around each step come from currentTimeMillis and affect no
		// result.
		long start1 = System.currentTimeMillis();            //记录开始时间ms
		String Base64 = Tool.encodeBase64File(videoList.get(selectedPosition-1));
		long end1 = System.currentTimeMillis();              //记录结束时间ms
		long time1 = end1 - start1;
		System.out.printf("time spent 转64 : %dms\n",time1);		//输出一个方法运行的时间


		long starts1 = System.currentTimeMillis();            //记录开始时间ms

		// Kind argument 1 is passed to ThumbnailUtils; the thumbnail is Base64-encoded for the
		// Abbreviations element.
		Bitmap abbreviations = ThumbnailUtils.createVideoThumbnail(path, 1); //生成视频缩略图
		String abbreviationsBase = Tool.bitmapToBase64(abbreviations);              //获取base64码

		long ends1 = System.currentTimeMillis();              //记录结束时间ms
		long times1 = ends1 - starts1;
		System.out.printf("time spent 视频缩略图转base64 : %dms\n",times1);		//输出一个方法运行的时间

		String suffix = path.substring(path.lastIndexOf(".")+1, path.length());
		
		
		org.dom4j.Document document= DocumentHelper.createDocument();  
		String mkValue = "60";
		org.dom4j.Element root = document.addElement("tcp");  
		org.dom4j.Element photo= root.addElement("photo");  

		org.dom4j.Element mk = photo.addElement("mk");  
		mk.setText(mkValue); 

		org.dom4j.Element id = photo.addElement("id");  
		id.setText(sendId); 

		org.dom4j.Element name = photo.addElement("name");  
		name.setText(sendName);  

		org.dom4j.Element bs = photo.addElement("bs");  
		bs.setText(Ee.getDate());  

		org.dom4j.Element toid = photo.addElement("toid");  
		toid.setText(receiveId);  

		org.dom4j.Element toname = photo.addElement("toname");  
		toname.setText(receiveName); 

		org.dom4j.Element im = photo.addElement("im");  
		im.setText("1"); 

		org.dom4j.Element type = photo.addElement("type");  
		type.setText(suffix); 

		org.dom4j.Element photo1 = photo.addElement("photo1");  
		photo1.setText(Base64);  

		org.dom4j.Element type1 = photo.addElement("type1");  
		type1.setText(suffix);  

		org.dom4j.Element Abbreviations = photo.addElement("Abbreviations");    
		Abbreviations.setText(abbreviationsBase); 

		long start1s = System.currentTimeMillis();            //记录开始时间ms
		// The whole document, including both Base64 payloads, becomes one string in memory.
		String xml =  document.asXML(); 
		long end1s = System.currentTimeMillis()-start1s;              //记录结束时间ms
		System.out.printf("time spent 和 : %dms\n",end1s);		//输出一个方法运行的时间


		String serStr = null;

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();// 字节数组输出流 ，在内存中创建一个byte数组缓冲区,所有发往输出流的数据保存在该字节数组缓冲区   
		ObjectOutputStream objectOutputStream;
		try {
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(xml);  // 将指定的对象写入 ObjectOutputStream
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}// 创建一个可以在内存中写入对象的objectOutputStream 
		try {
			// ISO-8859-1 maps each byte to one char, so the serialised bytes survive as text. The
			// reply is turned back with getBytes("ISO-8859-1").
			serStr=byteArrayOutputStream.toString("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} // 将缓冲区数据转换成字节数组，并将字节数组转换成字符串   
		long start3 = System.currentTimeMillis();            //记录开始时间ms

		try {
			// URL-encoding turns those chars into ASCII so the text can be sent with a line-based
			// terminator. URLDecoder.decode with UTF-8 reverses it on the reply.
			serStr = URLEncoder.encode(serStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}     //编码

		long end3 = System.currentTimeMillis() - start3;              //记录结束时间ms
		System.out.printf("time spent 转utf-8 : %dms\n",end3);		//输出一个方法运行的时间

		try {
			objectOutputStream.close();                          // 跟 byteArrayOutputStream 关联的 objectOutputStream 关闭。   
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			byteArrayOutputStream.close();                        // 关闭 byteArrayOutputStream.   
		} catch (IOException e) {
			e.printStackTrace();
		}              //关闭输出流

		String str = null;  
		long start2 = System.currentTimeMillis();            //记录开始时间ms
		try {
			TCP connectService = new TCP();


			// "\r\n" followed by "end" is appended after the encoded payload as its terminator.
			String  ss = connectService.TCPConnectService(MainActivity.tcpIP,MainActivity.oldTcpPort,serStr+"\r\n"+"end");   //发送请求
			str = URLDecoder.decode(ss, "UTF-8");

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					str.getBytes("ISO-8859-1"));     // 创建字节数组输入流，其中存入已经编码之后的字符串。  
			// Only java.lang.String may be resolved from the reply.
			ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!String.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class in response");
					}
					return super.resolveClass(desc);
				}
			};
			// The reply must deserialise to a String; the resolveClass override above rejects any
			// other class with InvalidClassException, which the catch turns into null.
			str = (String) objectInputStream.readObject();   // 从 ObjectInputStream 读入一个对象，把读取的String转为String类型
			System.out.println("发送图片返回信息：：：：：：："+str);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		long end2 = System.currentTimeMillis() - start2;              //记录结束时间ms
		System.out.printf("time spent 发送 : %dms\n",end2);		//输出一个方法运行的时间
		return str;
	}
}
