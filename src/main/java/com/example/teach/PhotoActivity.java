/*
 * Lets the user pick or take a photo and then either uploads it to a one-to-one or group chat or
 * hands its path back to the screen named by the "choice" extra. The grid starts with the image
 * files of the SendPhoto directory on external storage, and the folder list lets the user swap in
 * any folder found through MediaStore. Sending runs in this order: check the required ids,
 * compress if needed, write an outgoing log row keyed by a time string, then upload with
 * TcpUploadFile. ReturnListener then starts a background runnable that sends the message and marks
 * that row as a success or an error. The field cameraPath carries the chosen path through every
 * step, and the background threads read it again when they run.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.connectservice.TCP;
import com.example.teach.sqlite.ChatLogSqlite;
import com.example.teach.sqlite.GroupLogSqlite;
import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.tool.DataCleanManager;
import com.example.teach.tool.PictureUtil;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Each Handler below is an anonymous inner subclass holding a reference to this activity, which
 * lint reports as a possible leak; the annotation silences that warning for the class.
 */
@SuppressLint("HandlerLeak")
public class PhotoActivity extends Activity implements View.OnClickListener{
	private TextView tv_top_return;			// 返回
	private Context ctx;					// 本类上下文
	private GridView id_gridview;			// 显示图片的GridView
	private TextView tv_send;				// 发送
	/**
	 * Backs the photo grid; its count is always picList.size() + 1 because grid position 0 is the
	 * camera tile.
	 */
	private GridViewAdapter mAdapter = new GridViewAdapter();		// gridView的adpter
	/**
	 * Paths shown in the grid. Grid position p shows picList[p - 1]. initData fills it from the
	 * SendPhoto directory, and a folder pick in the list replaces it with that folder's images.
	 */
	private List <String> picList = new ArrayList<String>(); 
	/**
	 * Snapshot of picList taken at the end of initData. The send paths compare it with picList to
	 * tell whether the grid still shows the SendPhoto directory, which decides whether to compress
	 * before uploading.
	 */
	private List <String> picSpareList = new ArrayList<String>();  //备份
	/**
	 * Static, so the value is shared by every instance; it is only read back and passed on to
	 * ClassAlbumActivity.
	 */
	private static int jurisdPosition = 0;
	/**
	 * Request code given to startActivityForResult for the camera intent.
	 */
	private static final int TAKE_PICTURE = 520; 
	/**
	 * Static name of the screen that opened this one; null means no source. It decides what the
	 * return button opens, whether the send button is shown and what happens to the chosen path.
	 */
	private static String choice = null; 	// 从哪个界面跳转过来的
	/**
	 * The single path that every send step reads and rewrites. It is set before the camera opens,
	 * set to the grid selection on send, and replaced by the compressed copy's path. The
	 * background runnables read it later, so changing it while an upload is pending changes what
	 * they report.
	 */
	private String cameraPath = null;		// 照片路径
	/**
	 * Grid position of the selected photo, with 1000 meaning nothing is selected. It is reset to
	 * 1000 whenever picList is rebuilt or shrinks, because the old position would then point at a
	 * different image.
	 */
	private int itemClick = 1000;			// 被点击的uri
	private ListView lv_local_image;
	private Button btn_select;				// 选择文件夹
	private DisplayImageOptions mOptions;	// 显示选项
	private ImageLoader mLoader = ImageLoader.getInstance();
	private ContentResolver mContentResolver;
	private String sendId = null;			// 发送者id
	private String sendName = null;			// 发送者姓名
	private String receiveId = null;		// 接收者id
	private String receiveName = null;		// 接收者姓名
	private String maillist = null;			// 通讯录
	private static String edittext = null;
	private String title = null;			// 标题
	private String content = null;			// 内容
	private String zyid = null;				// 作业ID
	private int curriculumPosition;			// 课程名
	private int classPosition;				// 班别
	/**
	 * Path received from the task screens and passed back unchanged when the user returns or views
	 * an image without choosing a new one.
	 */
	private String photoPath = null;		// 照片路径
	private ProgressDialog progressDialog = null;   
	/**
	 * Set by the timeout so the result handlers skip dismissing the progress dialog a second time.
	 */
	private boolean isDismiss = false;
	/**
	 * Shared with the background runnables and chatSendError, which update the row written before
	 * the upload using its time string as the key.
	 */
	private ChatLogSqlite chatSqlite = new ChatLogSqlite (this);
	private GroupLogSqlite groupChatSqlite = new GroupLogSqlite (this);
	/**
	 * Group id and name copied at send time. The background group sender and groupChatSendError
	 * read these copies instead of GroupChatActivity's static fields.
	 */
	private String tempGroupID = null;
	private String tempGroupName = null;
	
	/**
	 * 通讯超时
	 */
	Handler timeoutHandler = new Handler();
	/**
	 * Timeout path: marks the dialog as already dismissed, closes it and tells the user the
	 * connection failed.
	 */
	Runnable timeoutRunnable = new Runnable() {  
		@Override  
		public void run() {  
			isDismiss = true;
			progressDialog.dismiss();
			// Removing its own callbacks also drops any other pending post of this runnable, so
			// the failure toast shows at most once per post.
			timeoutHandler.removeCallbacks(timeoutRunnable);
			Toast.makeText(ctx, "连接失败，请检查网络连接后重试", Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * 群聊时发送返回处理结果
	 */
	Handler mGroupSendHandler = new Handler() {  
		// Handles the arg1 code posted by GroupSendPhoto. On code 0 it writes the
		// conversation-list entry (an insert if the group has none, otherwise an update) and an
		// outgoing group log row, then reopens GroupChatActivity. Every other code only shows a
		// toast.
		public void handleMessage(Message msg) {
			// Cancelling the timeout first keeps the failure toast from following a result that
			// has already arrived.
			timeoutHandler.removeCallbacks(timeoutRunnable);
			int result = msg.arg1;
			switch (result) {
			case 0: // 发送成功，对方在线
				PushPictureViewSqlite viewSqlite = new PushPictureViewSqlite (ctx);
				try {
					if (!viewSqlite.isHaveGroupChat(GroupChatActivity.tempGroupID)) {
						ContentValues cv = new ContentValues ();
						cv.put("xsxm", GroupChatActivity.tempGroupName);
						cv.put("groupID", GroupChatActivity.tempGroupID);
						cv.put("chatContent", "图片");
						cv.put("file", cameraPath);
						cv.put("time", Ee.getDate());				
						cv.put("isLook", "yes");
						viewSqlite.insert(cv);
					} else {
						viewSqlite.updateGroupContent(GroupChatActivity.tempGroupID, "图片", cameraPath, Ee.getDate(), true);
					}
					// The log row is built for every success, whether the list entry was inserted
					// or updated above.
					ContentValues cv = new ContentValues ();
					cv.put("type", "out");
					cv.put("time", Ee.getDate());
					cv.put("groupID", GroupChatActivity.tempGroupID);
					cv.put("photoPath", cameraPath);
					cv.put("userID", MainActivity.userID);
					cv.put("name", MainActivity.teacherName);
					new GroupLogSqlite(ctx).insert(cv);					
					Intent intent = new Intent (ctx, GroupChatActivity.class);
					intent.putExtra("return", true);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(ctx, "记录数据错误", Toast.LENGTH_SHORT).show();
				}			
				
				break;
			case 1000:
				Toast.makeText(ctx, "返回数据为空，请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(ctx, "群已被解散，请退出群聊页面", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(ctx, "发送错误，请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(ctx, "发送失败，未知错误，请重试", Toast.LENGTH_SHORT).show();
				break;
			}	
			// When the timeout already closed the dialog, isDismiss is true and the dismiss is
			// skipped.
			if (!isDismiss)
				progressDialog.dismiss();
		}
	};

	/**
	 * 聊天时发送处理返回结果
	 */
	Handler mChatSendHandler = new Handler() {
		// Handles the arg1 code posted by ChatSendPhoto. Codes 0 and 1 both record the message
		// through insertData, and code 1 also tells the user the receiver was offline. Codes 100
		// to 103 are the empty-field codes that ChatSendPhoto sets before any network call, and
		// 1000 means no reply string.
		public void handleMessage(Message msg) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
			int result = msg.arg1;
			switch (result) {
			case 0: // 发送成功，对方在线
				insertData();
				break;
			case 1:
				insertData();
				Toast.makeText(ctx, "发送成功（对方未在线）", Toast.LENGTH_SHORT).show();
				break;
			case 1000:
				Toast.makeText(ctx, "返回数据为空", Toast.LENGTH_SHORT).show();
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
			default:
				Toast.makeText(ctx, "发送失败，未知错误，请重试", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!isDismiss)
				progressDialog.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		Ee.getInstance().addActivity(this);
		ctx = this;

		// The extras must be read before initView, because initView reads choice to show and label
		// the send button.
		Intent intent = this.getIntent();
		choice = intent.getStringExtra("choice");
		maillist = intent.getStringExtra("maillist");
		sendId = intent.getStringExtra("sendId");
		sendName = intent.getStringExtra("sendName");
		receiveId = intent.getStringExtra("receiveId");
		receiveName = intent.getStringExtra("receiveName");
		edittext = intent.getStringExtra("edittext");
		// Defaults to 0 when the extra is absent, as do the two position extras below.
		jurisdPosition = intent.getIntExtra("jurisdPosition", 0);
		title = intent.getStringExtra("title");
		content = getIntent().getStringExtra("content");
		zyid = getIntent().getStringExtra("zyid");
		curriculumPosition = intent.getIntExtra("curriculumPosition", 0);
		classPosition = intent.getIntExtra("classPosition", 0);
		photoPath = intent.getStringExtra("photoPath");
		mContentResolver = getContentResolver();

		initView(); 		// 初始化视图
		// initData must run before getThumbnail: it creates imageAll and puts it at index 0 of
		// mDirPaths, and getThumbnail then adds every image to it and appends the real folders
		// after it.
		initData(); 		// 获取数据

		getThumbnail();		// 获取缩略图

		// Initialised before the grid gets its adapter, because both adapters call
		// mLoader.displayImage while building views. The options show the launcher icon while
		// loading, for an empty URI and on failure, and decode to the view's exact size in
		// RGB_565.
		mLoader.init(ImageLoaderConfiguration.createDefault(this));
		mOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_launcher)
			.showImageForEmptyUri(R.drawable.ic_launcher)
			.showImageOnFail(R.drawable.ic_launcher)
			.cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

		id_gridview.setAdapter(mAdapter);		
		id_gridview.setOnItemClickListener(new ItemClick());
		id_gridview.setOnItemLongClickListener(new LongClick());
	}
	
	/**
	 * 获取缩略图
	 */
	private void getThumbnail() {
		// Asks MediaStore for the file path of every external image, newest first, so the first
		// path seen becomes the cover of imageAll and of each folder.
		Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{ MediaStore.Images.Media.DATA }, "", null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// With no rows moveToFirst returns false, and the folder list then holds only imageAll.
		if (mCursor.moveToFirst()) {
			int dataColumn = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
			do {
				String path = mCursor.getString(dataColumn);
				// Every row is added to imageAll before the parent check, so an image without a
				// parent directory still appears under the all-images entry.
				imageAll.images.add(new ImageItem(path));
				if (imageAll.getFirstImagePath() == null) {
					imageAll.setFirstImagePath(path);
				}

				File parentFile = new File(path).getParentFile();
				if (parentFile == null) {
					continue;
				}
				String dirPath = parentFile.getAbsolutePath();
				ImageFolder imageFolder = null;
				// tmpDir maps a directory path to its index in mDirPaths. For example, two rows in
				// /sdcard/DCIM/Camera: the first creates a folder at index 1 (imageAll is at 0)
				// and records 1, and the second finds index 1 and adds to that same folder.
				if (!tmpDir.containsKey(dirPath)) {
					imageFolder = new ImageFolder();
					imageFolder.setDir(dirPath);
					imageFolder.setFirstImagePath(path);
					mDirPaths.add(imageFolder);
					// ImageFolder doesn't override equals, so indexOf finds this object by
					// identity, which is the index it was just added at.
					tmpDir.put(dirPath, mDirPaths.indexOf(imageFolder));
				} else {
					imageFolder = mDirPaths.get(tmpDir.get(dirPath));
				}
				imageFolder.images.add(new ImageItem(path));
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		// tmpDir is dropped after one scan, so getThumbnail can run only once per instance; a
		// second call would fail on the map lookup.
		tmpDir = null;
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The guard keeps a repeat call (onActivityResult calls initData again when choice is
		// null) from adding a second all-images entry.
		if (imageAll == null) {
			imageAll = new ImageFolder();
			// setDir keeps the text from the last slash on, so the displayed name is "/所有图片" with
			// its leading slash.
			imageAll.setDir("/所有图片");
			currentImageFolder = imageAll;
			mDirPaths.add(imageAll);
		}
		folderAdapter = new FolderAdapter();
		lv_local_image.setAdapter(folderAdapter);
		// A folder pick points the grid at that folder. The selection is cleared because old
		// positions no longer match, and picSpareList is left as it was, so the send paths now see
		// a changed list.
		lv_local_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				currentImageFolder = mDirPaths.get(position);
				Log.d("zyh", position + "-------" + currentImageFolder.getName() + "----" + currentImageFolder.images.size());
				hideListAnimation();
				picList.clear();
				itemClick = 1000;
				for (ImageItem item : currentImageFolder.images) {
					picList.add(item.path);
				}
				mAdapter.notifyDataSetChanged();
				btn_select.setText(currentImageFolder.getName());
			}
		});
		picList.clear();
		// goCamera writes new photos into this same directory, so a reload after a capture shows
		// the new file.
		String imagePath = Environment.getExternalStorageDirectory().toString()+"/YoungTeach/SendPhoto";
		File mfile = new File(imagePath);
		File[] files = mfile.listFiles();
		// listFiles returns null when the directory is missing, and that case and an empty
		// directory both leave picList empty.
		if (files == null || files.length==0) {
		}else{
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// Only names with an image extension are kept; subdirectories and other files are
				// skipped.
				if (checkIsImageFile(file.getPath())) {
					picList.add(file.getPath());
				}									
			}
			for (int i = 0; i < picList.size(); i++) {
				System.out.println("picList----->"+picList.get(i));
			}						
		}
		// The snapshot is retaken on every call, so after a reload it matches picList again until
		// the user picks a folder or deletes an image.
		picSpareList.clear();
		picSpareList.addAll(picList);
	}	
	
	/**
	 * 压缩图片
	 */
	private String compressedImage (String cameraPath) {
		PictureUtil.galleryAddPic(this, cameraPath);
		try {
			File f = new File (cameraPath);
			Bitmap bm = PictureUtil.getSmallBitmap(cameraPath);
			FileOutputStream fos = new FileOutputStream (new File (PictureUtil.getAlbumDir(), "small_"+f.getName()));
			bm.compress(Bitmap.CompressFormat.JPEG, 40, fos);
			fos.close();
			Toast.makeText(this, "OK", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("存储照片错误");
			try {
				File f = new File (cameraPath);
				Bitmap bm = PictureUtil.getSmallBitmap(cameraPath);
				FileOutputStream fos = new FileOutputStream (new File (PictureUtil.getAlbumDir(), "small_"+f.getName()));
				bm.compress(Bitmap.CompressFormat.JPEG, 40, fos);
				fos.close();
				Toast.makeText(this, "OK", Toast.LENGTH_SHORT).show();
			} catch (Exception e2) {
				e2.printStackTrace();
				System.out.println("存储照片错误");
				return cameraPath;
			}
		} 
		return PictureUtil.getAlbumDir()+"/small_"+new File(cameraPath).getName();
	}

	/**
	 * 选择文件夹弹出动画
	 */
	public void showListAnimation() {
		// Slides the folder list up from one full list height below its place to its final
		// position over 200 ms.
		TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		ta.setDuration(200);
		lv_local_image.startAnimation(ta);
	}

	/**
	 * 选择文件夹取消动画
	 */
	public void hideListAnimation() {
		// Slides the list down by its own height. Visibility becomes GONE only when the animation
		// ends, so the list stays visible while it moves.
		TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		ta.setDuration(200);
		lv_local_image.startAnimation(ta);
		ta.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {			
			}
			public void onAnimationRepeat(Animation animation) {					
			}
			public void onAnimationEnd(Animation animation) {
				lv_local_image.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * 判断文件是否是图片
	 */
	private boolean checkIsImageFile(String fName) {
		boolean isImageFile = false;  
		// 获取扩展名  
		String FileEnd = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
		if (FileEnd.equals("jpg") || FileEnd.equals("gif") || FileEnd.equals("png") || FileEnd.equals("jpeg") || FileEnd.equals("bmp")) {  
			isImageFile = true;  
		} else {  
			isImageFile = false;  
		}
		return isImageFile;  
	} 

	/**
	 * One row per entry of mDirPaths, showing its cover image, image count and name; the check
	 * mark appears only on the folder that is currently chosen, compared by identity.
	 */
	class FolderAdapter extends BaseAdapter {
		public int getCount() {
			return mDirPaths.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			FolderViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(ctx, R.layout.list_dir_item, null);
				holder = new FolderViewHolder();
				holder.id_dir_item_image = (ImageView) convertView.findViewById(R.id.id_dir_item_image);		
				holder.id_dir_item_name = (TextView) convertView.findViewById(R.id.id_dir_item_name);
				holder.id_dir_item_count = (TextView) convertView.findViewById(R.id.id_dir_item_count);
				holder.choose = (ImageView) convertView.findViewById(R.id.choose);
				convertView.setTag(holder);
			} else {
				holder = (FolderViewHolder) convertView.getTag();
			}
			ImageFolder item = mDirPaths.get(position);
			mLoader.displayImage("file://" + item.getFirstImagePath(), holder.id_dir_item_image, mOptions);
			holder.id_dir_item_count.setText(item.images.size() + "张");
			holder.id_dir_item_name.setText(item.getName());
			holder.choose.setVisibility(currentImageFolder == item ? View.VISIBLE : View.GONE);
			return convertView;				
		}
	}

	class FolderViewHolder {
		ImageView id_dir_item_image;
		TextView id_dir_item_name;
		TextView id_dir_item_count;
		ImageView choose;
	}

	class GridViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Adds one cell for the camera tile at position 0.
			return picList.size()+1; //加一个拍照用户的位置
		}

		@Override
		public Object getItem(int position) {
			return picList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// A fresh view is inflated for every cell, so a cell that is no longer selected never
			// keeps the highlight color it had before.
			view = LayoutInflater.from(ctx).inflate(R.layout.item_gridview_photoactivity, null);  
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_photo_image);
			
			if (position == 0) {
				imageView.setImageResource(R.drawable.pickphotos_to_camera_normal);
			} else {
				// The offset of one skips the camera tile: grid position 1 shows picList[0].
				String route = picList.get(position-1);
				mLoader.displayImage("file://" + route, imageView, mOptions);
				// Only the cell whose grid position equals itemClick gets the highlight.
				if (position==itemClick) {
					LinearLayout layout = (LinearLayout) view.findViewById(R.id.item_gridview);
					layout.setBackgroundColor(Color.parseColor("#1E90FF"));
				}		
			}
			return view;
		}
	}
	
	/**
	 * 打开系统自带照相机拍照
	 */
	protected void goCamera() {
		// Because EXTRA_OUTPUT is set, the camera writes the full image to the file chosen below
		// instead of returning a bitmap, so onActivityResult reads cameraPath rather than the
		// result intent.
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		Uri imageUri = getOutputMediaFileUri();
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); 

		startActivityForResult(openCameraIntent, TAKE_PICTURE); 
	}
	
	 /** Create a file Uri for saving an image or video */
	protected Uri getOutputMediaFileUri(){
		//打开相机，照片存放自定义路径
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory()+"/"+"YoungTeach",
				 "SendPhoto" );

		/**Create the storage directory if it does not exist*/
        if (! mediaStorageDir.exists()){
            // A failed mkdirs is only logged, and the camera is launched anyway.
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
            }
        }

		/**Create a media file name*/
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String name= "";
		File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + name+
        		"IMG_"+ timeStamp + ".jpg");
        
        // Stored before the camera starts, because onActivityResult needs this path to find the
        // captured file.
        cameraPath = mediaFile.getAbsolutePath();
        
        return Uri.fromFile(mediaFile);
	}  

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on RESULT_OK with a pending camera path. The requestCode is not compared, so
		// any OK result is handled this way.
		if(resultCode==RESULT_OK && cameraPath!=null){ 
			// Same compression as compressedImage, except that the full-size capture is deleted
			// after the copy is written. On a second failure it shows a toast and stops, so
			// cameraPath still names the original file.
			PictureUtil.galleryAddPic(this, cameraPath);
			try {
				File f = new File (cameraPath);
				Bitmap bm = PictureUtil.getSmallBitmap(cameraPath);
				FileOutputStream fos = new FileOutputStream (new File (PictureUtil.getAlbumDir(), "small_"+f.getName()));
				bm.compress(Bitmap.CompressFormat.JPEG, 40, fos);
				fos.close();
				PictureUtil.deleteTempFile(cameraPath);
				Toast.makeText(this, "OK", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("存储照片错误");
				try {
					File f = new File (cameraPath);
					Bitmap bm = PictureUtil.getSmallBitmap(cameraPath);
					FileOutputStream fos = new FileOutputStream (new File (PictureUtil.getAlbumDir(), "small_"+f.getName()));
					bm.compress(Bitmap.CompressFormat.JPEG, 40, fos);
					fos.close();
					PictureUtil.deleteTempFile(cameraPath);
					Toast.makeText(this, "OK", Toast.LENGTH_SHORT).show();
				} catch (Exception e2) {
					e2.printStackTrace();
					System.out.println("存储照片错误");
					Toast.makeText(this, "存储照片错误", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// From here on cameraPath names the compressed copy: SendPhoto/IMG_x.jpg becomes
			// <album dir>/small_IMG_x.jpg. The new name is built only after a compression
			// attempt wrote the file.
			cameraPath = PictureUtil.getAlbumDir()+"/small_"+new File(cameraPath).getName(); 
			
			// Without a source screen the capture is only shown: the grid is reloaded from the
			// SendPhoto directory and refreshed.
			if (choice==null) {
				initData();
				mAdapter.notifyDataSetChanged();
			} else if(choice.equals("ChatActivity")){
				/** 聊天拍照 */
				try {
					// The fields are checked in a fixed order and only the first empty one is
					// reported.
					if (TextUtils.isEmpty(receiveId)) {
						Toast.makeText(ctx, "receiveId为空", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(sendId)) {
						Toast.makeText(ctx, "sendId为空", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(sendName)) {
						Toast.makeText(ctx, "sendName为空", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(receiveName)) {
						Toast.makeText(ctx, "receiveName为空", Toast.LENGTH_SHORT).show();
					} else if (new File (cameraPath).exists()){
						if (Tool.isNetworkAvailable(this)) {
							//文件夹中的图片可能是已经压缩了的 ，
							if (!new File(cameraPath).getName().startsWith("small_") && (picSpareList.size()==0||picSpareList.size()!=picList.size()||!picSpareList.get(0).equals(picList.get(0))||!picSpareList.get(picSpareList.size()-1).equals(picList.get(picList.size()-1)))) {
								cameraPath = compressedImage(cameraPath);
							}
							// The time string is the key shared by the log row written now and the
							// success or error update made once the upload answers.
							String time = Ee.getDate();
							// Writes the outgoing row and opens ChatActivity before the upload
							// starts, so the chat shows the message while it is still pending.
							insertBeforeSendData(time);
							TcpUploadFile uploadFile = new TcpUploadFile ();
							uploadFile.setReturnListener(new ReturnListener(time));
							try {
								// An upload exception is only printed; the row written above stays
								// as it is.
								uploadFile.clientSend(MainActivity.tcpIP, MainActivity.uploadFilePort, new File(cameraPath));
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(ctx, "您的网络未打开！", Toast.LENGTH_SHORT).show();
						}					
					} else {
						Toast.makeText(ctx, "文件不存在！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ctx, "文件不存在！", Toast.LENGTH_SHORT).show();
				}			
			} else if (choice.equals("GroupChatActivity")) {
				/** 群聊拍照 */
				try {
					if (TextUtils.isEmpty(GroupChatActivity.tempGroupID)) {
						Toast.makeText(ctx, "群ID为空", Toast.LENGTH_SHORT).show();
					} else if (TextUtils.isEmpty(GroupChatActivity.tempGroupName)) {
						Toast.makeText(ctx, "群姓名为空", Toast.LENGTH_SHORT).show();
					} else if (new File (cameraPath).exists()){
						if (Tool.isNetworkAvailable(this)) {
							//文件夹中的图片可能是已经压缩了的 ，
							if (!new File(cameraPath).getName().startsWith("small_") && (picSpareList.size()==0||picSpareList.size()!=picList.size()||!picSpareList.get(0).equals(picList.get(0))||!picSpareList.get(picSpareList.size()-1).equals(picList.get(picList.size()-1)))) {
								cameraPath = compressedImage(cameraPath);
							}
							// Copies of the group taken at send time, before the upload can answer.
							// The background sender and groupChatSendError read these fields, not
							// GroupChatActivity's static ones.
							tempGroupID = GroupChatActivity.tempGroupID;
							tempGroupName = GroupChatActivity.tempGroupName;
							String time = Ee.getDate();
							insertBeforeSendGroupData (time);						
							TcpUploadFile uploadFile = new TcpUploadFile ();
							uploadFile.setReturnListener(new ReturnListener(time));
							try {
								uploadFile.clientSend(MainActivity.tcpIP, MainActivity.uploadFilePort, new File(cameraPath));
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(ctx, "您的网络未打开！", Toast.LENGTH_SHORT).show();
						}					
					} else {
						Toast.makeText(ctx, "文件不存在！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ctx, "文件不存在！", Toast.LENGTH_SHORT).show();
				}				
			} else if (choice.equals("ClassAlbumActivity")){
				// The three task and album branches only hand the compressed path back to their
				// screen, with the extras that screen was opened with.
				Intent intent = new Intent (ctx, ClassAlbumActivity.class);
				intent.putExtra("edittext", edittext);
				intent.putExtra("jurisdPosition", jurisdPosition);
				intent.putExtra("photoPath", cameraPath);
				startActivity(intent);
			} else if (choice.equals("TaskReleaseActivity")) {
				Intent intent = new Intent (ctx, TaskReleaseTempActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("content", content);
				intent.putExtra("curriculumPosition", curriculumPosition);
				intent.putExtra("classPosition", classPosition);
				intent.putExtra("photoPath", cameraPath);
				intent.putExtra("isPhotoActivity", "yes");
				startActivity(intent);
			} else if (choice.equals("ModifyTaskActivity")) {
				Intent intent = new Intent (ctx, TaskModifyActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("content", content);
				intent.putExtra("zyid", zyid);
				intent.putExtra("photoPath", cameraPath);
				startActivity(intent);
			}
		}
	} 

	/**
	 * 初始化视图
	 */
	private void initView() {
		tv_top_return = (TextView) this.findViewById(R.id.tv_top_return);
		id_gridview = (GridView) this.findViewById(R.id.id_gridview);
		tv_send = (TextView) this.findViewById(R.id.tv_send);
		lv_local_image = (ListView) this.findViewById(R.id.lv_local_image);
		btn_select = (Button) this.findViewById(R.id.btn_select);
		btn_select.setOnClickListener(this);
		tv_send.setOnClickListener(this);
		tv_top_return.setOnClickListener(this);

		// The send button appears only when a source screen is set; for the album and task screens
		// it reads "添加".
		if (choice!=null) {
			tv_send.setVisibility(View.VISIBLE);
			if (choice.equals("ClassAlbumActivity") || choice.equals("TaskReleaseActivity") || choice.equals("ModifyTaskActivity")) {
				tv_send.setText("添加");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_top_return:
			// A null choice and any unrecognised choice both open Txl with the same extra.
			if (choice==null) {
				Intent intent = new Intent (ctx, Txl.class);
				intent.putExtra("choice", "通讯录");
				startActivity(intent);
			} else if (choice.equals("ChatActivity")) {
				// The extras are mapped back for ChatActivity: receiveId goes out as "userID" and
				// sendId as "studentID".
				Intent intent = new Intent (ctx, ChatActivity.class);
				intent.putExtra("userID", receiveId);
				intent.putExtra("studentID", sendId);
				intent.putExtra("sendName", sendName);
				intent.putExtra("receiveName", receiveName);
				intent.putExtra("maillist", maillist);
				startActivity(intent);
			} else if (choice.equals("GroupChatActivity")) {
				Intent intent = new Intent (ctx, GroupChatActivity.class);
				intent.putExtra("return", true);
				startActivity(intent);
			} else if (choice.equals("ClassAlbumActivity")){
				Intent intent = new Intent (ctx, ClassAlbumActivity.class);
				intent.putExtra("edittext", edittext);
				intent.putExtra("jurisdPosition", jurisdPosition);
				startActivity(intent);
			} else if (choice.equals("TaskReleaseActivity")) {
				Intent intent = new Intent (ctx, TaskReleaseTempActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("content", content);
				intent.putExtra("curriculumPosition", curriculumPosition);
				intent.putExtra("classPosition", classPosition);
				intent.putExtra("isPhotoActivity", "yes");
				// The task screens get back the photoPath they passed in, so returning without
				// sending keeps their earlier image.
				intent.putExtra("photoPath", photoPath);
				startActivity(intent);
			} else if (choice.equals("ModifyTaskActivity")) {
				Intent intent = new Intent (ctx, TaskModifyActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("content", content);
				intent.putExtra("zyid", zyid);
				intent.putExtra("photoPath", photoPath);
				startActivity(intent);
			} else {
				Intent intent = new Intent (ctx, Txl.class);
				intent.putExtra("choice", "通讯录");
				startActivity(intent);
			}
			break;
		case R.id.tv_send:
			// Example: itemClick 3 means grid cell 3, which is picList[2], because cell 0 is the
			// camera tile.
			if (itemClick != 1000) {
				int item = itemClick - 1;
				cameraPath = picList.get(item);
				// With no source screen a selection is kept but nothing is sent.
				if (choice!=null) {
					if (choice.equals("ChatActivity")) {
						/** 聊天发送图片 */
						try {
							if (TextUtils.isEmpty(receiveId)) {
								Toast.makeText(ctx, "receiveId为空", Toast.LENGTH_SHORT).show();
							} else if (TextUtils.isEmpty(sendId)) {
								Toast.makeText(ctx, "sendId为空", Toast.LENGTH_SHORT).show();
							} else if (TextUtils.isEmpty(sendName)) {
								Toast.makeText(ctx, "sendName为空", Toast.LENGTH_SHORT).show();
							} else if (TextUtils.isEmpty(receiveName)) {
								Toast.makeText(ctx, "receiveName为空", Toast.LENGTH_SHORT).show();
							} else if (new File (cameraPath).exists()){
								if (Tool.isNetworkAvailable(this)) {
									//文件夹中的图片可能是已经压缩了的 ，
									if (!new File(cameraPath).getName().startsWith("small_") && (picSpareList.size()==0||picSpareList.size()!=picList.size()||!picSpareList.get(0).equals(picList.get(0))||!picSpareList.get(picSpareList.size()-1).equals(picList.get(picList.size()-1)))) {
										cameraPath = compressedImage(cameraPath);
									}
									String time = Ee.getDate();
									insertBeforeSendData(time);					
									TcpUploadFile uploadFile = new TcpUploadFile ();
									uploadFile.setReturnListener(new ReturnListener(time));
									try {
										uploadFile.clientSend(MainActivity.tcpIP, MainActivity.uploadFilePort, new File(cameraPath));
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									Toast.makeText(ctx, "您的网络未打开！", Toast.LENGTH_SHORT).show();
								}					
							} else {
								Toast.makeText(ctx, "文件不存在！", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ctx, "文件不存在！", Toast.LENGTH_SHORT).show();
						}
					} else if (choice.equals("GroupChatActivity")) {
						/** 群聊发送图片 */
						try {
							if (TextUtils.isEmpty(GroupChatActivity.tempGroupID)) {
								Toast.makeText(ctx, "群ID为空", Toast.LENGTH_SHORT).show();
							} else if (TextUtils.isEmpty(GroupChatActivity.tempGroupName)) {
								Toast.makeText(ctx, "群姓名为空", Toast.LENGTH_SHORT).show();
							} else if (new File (cameraPath).exists()){
								if (Tool.isNetworkAvailable(this)) {
									//文件夹中的图片可能是已经压缩了的 ，
									if (!new File(cameraPath).getName().startsWith("small_") && (picSpareList.size()==0||picSpareList.size()!=picList.size()||!picSpareList.get(0).equals(picList.get(0))||!picSpareList.get(picSpareList.size()-1).equals(picList.get(picList.size()-1)))) {
										cameraPath = compressedImage(cameraPath);
									}
									tempGroupID = GroupChatActivity.tempGroupID;
									tempGroupName = GroupChatActivity.tempGroupName;
									String time = Ee.getDate();
									insertBeforeSendGroupData (time);									
									TcpUploadFile uploadFile = new TcpUploadFile ();
									uploadFile.setReturnListener(new ReturnListener(time));
									try {
										uploadFile.clientSend(MainActivity.tcpIP, MainActivity.uploadFilePort, new File(cameraPath));
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									Toast.makeText(ctx, "您的网络未打开！", Toast.LENGTH_SHORT).show();
								}					
							} else {
								Toast.makeText(ctx, "文件不存在！", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ctx, "文件不存在！", Toast.LENGTH_SHORT).show();
						}
					} else if (choice.equals("ClassAlbumActivity")) {
						Intent intent = new Intent (ctx, ClassAlbumActivity.class);
						intent.putExtra("edittext", edittext);
						intent.putExtra("jurisdPosition", jurisdPosition);
						intent.putExtra("photoPath", cameraPath);
						startActivity(intent);
					} else if (choice.equals("TaskReleaseActivity")) {
						Intent intent = new Intent (ctx, TaskReleaseTempActivity.class);
						intent.putExtra("title", title);
						intent.putExtra("content", content);
						intent.putExtra("curriculumPosition", curriculumPosition);
						intent.putExtra("classPosition", classPosition);
						intent.putExtra("photoPath", cameraPath);
						intent.putExtra("isPhotoActivity", "yes");
						startActivity(intent);
					} else if (choice.equals("ModifyTaskActivity")) {
						Intent intent = new Intent (ctx, TaskModifyActivity.class);
						intent.putExtra("title", title);
						intent.putExtra("content", content);
						intent.putExtra("zyid", zyid);
						intent.putExtra("photoPath", cameraPath);
						startActivity(intent);
					}
				}			
			} else {
				Toast.makeText(ctx, "请选择图片再发送", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_select:
			// Toggles the folder list; refreshing its adapter on open moves the check mark to the
			// current folder.
			if(lv_local_image.getVisibility() == View.VISIBLE) {
				hideListAnimation();
			} else {
				lv_local_image.setVisibility(View.VISIBLE);
				showListAnimation();
				folderAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	/**
	 * 聊天发送出错
	 */
	private void chatSendError (String time) {
		chatSqlite.modifySendErrorResult(time);
		Intent chatIntent = new Intent(
				"com.example.teach.ChatActivity");
		chatIntent.putExtra("ChatActivity", "NewMessage");
		chatIntent.putExtra("Fid", receiveId);
		sendBroadcast(chatIntent);
	}
	
	/**
	 * 群聊发送出错
	 */
	private void groupChatSendError (String time) {
		groupChatSqlite.modifySendErrorResult(time);
		Intent groupChatIntent = new Intent(
				"com.example.teach.GroupChatActivity");
		groupChatIntent.putExtra("GroupChatActivity", "GroupNewMessage");
		groupChatIntent.putExtra("groupID", tempGroupID);
		sendBroadcast(groupChatIntent);
	}
	
	/** 聊天从图片库选择图片发送，图片发送成功后记录数据 */
	private void insertData() {
		try {
			PushPictureViewSqlite listSqlite = new PushPictureViewSqlite(ctx);
			ChatLogSqlite logSqlite = new ChatLogSqlite(ctx);
			ContentValues cv = new ContentValues();
			if (!listSqlite.isHaveChat(receiveId)) {
				cv.put("studentID", sendId);
				cv.put("sendID", receiveId);
				cv.put("sendName", sendName);
				cv.put("nameinfo", receiveId);
				ContentValues cvs = new ContentValues();
				cvs.put("url", receiveId);
				cvs.put("xsxm", receiveName);
				cvs.put("chatContent", "图片");
				cvs.put("time", Ee.getDate());
				cvs.put("file", cameraPath);
				cvs.put("isLook", "yes");
				listSqlite.insert(cvs);
			} else {
				listSqlite.updateContent(receiveId, "图片",
						Ee.getDate(), true, cameraPath);
			}
			cv.put("type", "out");
			cv.put("time", Ee.getDate());
			cv.put("receiveName", receiveId);
			cv.put("photoPath", cameraPath);
			logSqlite.insert(cv);
		} catch (Exception e) {
			Toast.makeText(ctx, "记录数据错误", Toast.LENGTH_SHORT).show();
		}
		Intent intent = new Intent(ctx, ChatActivity.class);
		intent.putExtra("maillist", maillist);
		intent.putExtra("userID", receiveId);
		intent.putExtra("studentID", sendId);
		intent.putExtra("sendName", sendName);
		intent.putExtra("receiveName", receiveName);
		startActivity(intent);
	}

	/** 聊天存储图片记录信息 */
	private void insertBeforeSendData(String time) {
		try {
			PushPictureViewSqlite listSqlite = new PushPictureViewSqlite(ctx);
			ChatLogSqlite logSqlite = new ChatLogSqlite(ctx);
			ContentValues cv = new ContentValues();
			if (!listSqlite.isHaveChat(receiveId)) {
				cv.put("studentID", sendId);
				cv.put("sendID", receiveId);
				cv.put("sendName", sendName);
				cv.put("nameinfo", receiveId);
				ContentValues cvs = new ContentValues();
				cvs.put("url", receiveId);
				cvs.put("xsxm", receiveName);
				cvs.put("chatContent", "图片");
				cvs.put("time", time);
				cvs.put("file", cameraPath);
				cvs.put("isLook", "yes");
				listSqlite.insert(cvs);
			} else {
				listSqlite.updateContent(receiveId, "图片",
						Ee.getDate(), true, cameraPath);
			}
			cv.put("type", "out");
			cv.put("time", time);
			cv.put("receiveName", receiveId);
			cv.put("photoPath", cameraPath);
			logSqlite.insert(cv);
		} catch (Exception e) {
			Toast.makeText(ctx, "记录数据错误", Toast.LENGTH_SHORT).show();
		}
		Intent intent = new Intent(ctx, ChatActivity.class);
		intent.putExtra("maillist", maillist);
		intent.putExtra("userID", receiveId);
		intent.putExtra("studentID", sendId);
		intent.putExtra("sendName", sendName);
		intent.putExtra("receiveName", receiveName);
		startActivity(intent);
	}
	
	/**
	 * 记录群数据
	 * @param time
	 */
	private void insertBeforeSendGroupData (String time) {
		PushPictureViewSqlite viewSqlite = new PushPictureViewSqlite (ctx);
		try {
			if (!viewSqlite.isHaveGroupChat(GroupChatActivity.tempGroupID)) {
				ContentValues cv = new ContentValues ();
				cv.put("xsxm", GroupChatActivity.tempGroupName);
				cv.put("groupID", GroupChatActivity.tempGroupID);
				cv.put("chatContent", "图片");
				cv.put("file", cameraPath);
				cv.put("time", time);				
				cv.put("isLook", "yes");
				viewSqlite.insert(cv);
			} else {
				viewSqlite.updateGroupContent(GroupChatActivity.tempGroupID, "图片", cameraPath, Ee.getDate(), true);
			}
			ContentValues cv = new ContentValues ();
			cv.put("type", "out");
			cv.put("time", time);
			cv.put("groupID", GroupChatActivity.tempGroupID);
			cv.put("photoPath", cameraPath);
			cv.put("userID", MainActivity.userID);
			cv.put("name", MainActivity.teacherName);
			new GroupLogSqlite(ctx).insert(cv);					
			Intent intent = new Intent (ctx, GroupChatActivity.class);
			intent.putExtra("return", true);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(ctx, "记录数据错误", Toast.LENGTH_SHORT).show();
		}	
	}
	
	// 获取服务端返回数据
	private String getServiceData (String photoPath) throws IOException, ClassNotFoundException{
		long startTime=System.currentTimeMillis();
		Bitmap bitmap = Tool.compressImageFromFile(photoPath);
		String baseStr=Tool.bitmapToBase64(bitmap);
		/*提取个缩略图发过去*/
		
		long betTime=System.currentTimeMillis();
		System.out.printf("time spent 转64 : %dms\n", (betTime - startTime));
		
		long beforeTime=System.currentTimeMillis();
		Bitmap abbreviations = ThumbnailUtils.extractThumbnail(bitmap, 100, 80);
		String abbreviationsBase=Tool.bitmapToBase64(abbreviations);
		long beTime=System.currentTimeMillis();
		System.out.printf("time spent 图片缩略图转base64 : %dms\n", (beTime - beforeTime));
		// Extension taken after the last dot, so "a/b.jpg" gives "jpg"; it is used for both type
		// fields.
		String suffix = photoPath.substring(photoPath.lastIndexOf(".")+1, photoPath.length());

		Document document = DocumentHelper.createDocument();
		String mkValue = "60";

		Element root = document.addElement("tcp");
		Element student = root.addElement("photo");

		Element mkElement = student.addElement("mk");
		mkElement.setText(mkValue);

		Element idElement = student.addElement("id");
		idElement.setText(sendId);

		Element nameElement = student.addElement("name");
		nameElement.setText(sendName);

		Element bsElement = student.addElement("bs");
		bsElement.setText(Ee.getDate());

		Element toidElement = student.addElement("toid");
		toidElement.setText(receiveId);

		Element tonameElement = student.addElement("toname");
		tonameElement.setText(receiveName);

		Element imElement = student.addElement("im");
		imElement.setText("0");

		Element typeElement = student.addElement("type");
		typeElement.setText(suffix);

		Element photo1Element = student.addElement("photo1");
		photo1Element.setText(baseStr);

		Element type1Element = student.addElement("type1");
		type1Element.setText(suffix);

		Element abbreviationsElement = student.addElement("Abbreviations");
		abbreviationsElement.setText(abbreviationsBase);
		
		long spentTime=System.currentTimeMillis();
		String xmlString = document.asXML();
		long speTime=System.currentTimeMillis();
		System.out.printf("time spent 和 : %dms\n", (speTime - spentTime));

		/*TCP实时连接服务器发送数据*/
		//将对象序列化
		ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream;

		try {
			// The XML travels as a serialized String object, not as plain text.
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(xmlString);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		String serStr = null;

		try {
			// ISO-8859-1 maps each byte to exactly one char, so the binary serialized bytes
			// survive the trip through a String and back unchanged.
			serStr = byteArrayOutputStream.toString("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		long time = 0 ;
		try {
			long l=System.currentTimeMillis();
			// URL encoding turns the binary-filled string into plain text, so the "\r\n" + "end"
			// terminator appended below cannot appear inside the payload.
			serStr = URLEncoder.encode(serStr, "UTF-8");
			time = System.currentTimeMillis()-l;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
		System.out.printf("time spent 转utf-8 : %dms\n", time);

		try {
			objectOutputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}							

		try {
			byteArrayOutputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		String str = null;
		String readObject = null;
		long tcpSendTime=System.currentTimeMillis();
		try {
			//1.连接服务器
			TCP connection=new TCP ();
			str = connection.TCPConnectService(MainActivity.tcpIP, MainActivity.oldTcpPort,
					serStr + "\r\n" + "end"); 

			// The reply is decoded in the reverse order: URL-decode, turn back into bytes as
			// ISO-8859-1, then deserialize.
			String decode = URLDecoder.decode(str, "UTF-8");
			ByteArrayInputStream byteArrayInputStream = null;
			ObjectInputStream objectInputStream = null;

			byteArrayInputStream = new ByteArrayInputStream (decode.getBytes("ISO-8859-1"));
			// Only java.lang.String may be read from the reply; any other class or a proxy throws
			// InvalidClassException, which the catch below turns into a null return.
			objectInputStream = new ObjectInputStream (byteArrayInputStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!String.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class in response");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("proxy", "unexpected class in response");
				}
			};
			readObject = (String) objectInputStream.readObject();
			System.out.println ("发送图片返回信息：：：：：：：：：："+readObject);
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		long tcpTime = System.currentTimeMillis()-tcpSendTime;
		System.out.printf("time spent 发送 : %dms\n", tcpTime);
		return readObject;
	}
	
	/** 群聊发送图片 子线程处理 */
	class BackstageGroupChatSendPhoto implements Runnable {

		String time;

		public BackstageGroupChatSendPhoto(String time) {
			this.time = time;
		}

		@Override
		public void run() {
			// 准备要发送的数据
			try {
				String result = null;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mk", "59");
				map.put("jsid", MainActivity.userID);
				map.put("jsxm", MainActivity.teacherName); // 发送者姓名
				map.put("type", "1");
				map.put("ms", "");
				String suffix = cameraPath.substring(
						cameraPath.lastIndexOf(".") + 1, cameraPath
								.length());
				map.put("type1", suffix);
				// The file name without its extension; "/a/small_IMG_1.jpg" gives "small_IMG_1".
				String name = cameraPath.substring(
						cameraPath.lastIndexOf("/") + 1, cameraPath
								.lastIndexOf("."));
				map.put("url", name);
				map.put("bs", time);
				// Uses the copies taken at send time, so a change to GroupChatActivity's static
				// fields during the upload does not reach this message.
				map.put("gid", tempGroupID);
				map.put("gname", tempGroupName);// 群名称
				try {
					result = TCPNewSendAndReceive.SendAndReceive(map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (result != null) {
					int resultInt = Tool.analysisData(result);
					if (resultInt == 0 || resultInt == 1) {
						groupChatSqlite.modifySendSuccessResult(time,
								cameraPath);
						Intent chatIntent = new Intent(
								"com.example.teach.GroupChatActivity");
						chatIntent.putExtra("GroupChatActivity",
								"GroupNewMessage");
						chatIntent.putExtra("groupID",
								tempGroupID);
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

	/** 聊天发送图片子线程处理 */
	class ChatBeforeSendPhoto implements Runnable {

		String time;

		public ChatBeforeSendPhoto(String time) {
			this.time = time;
		}

		@Override
		public void run() {
			// 准备要发送的数据
			try {
				String result = null;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mk", "60");
				map.put("id", MainActivity.userID);
				map.put("name", MainActivity.teacherName);
				map.put("bs", time);
				map.put("toid", receiveId);
				map.put("toname", receiveName);
				map.put("im", "0");
				String suffix = cameraPath.substring(cameraPath
						.lastIndexOf(".") + 1);
				map.put("type", suffix);
				// The file id is the name between the last slash and the last dot;
				// "/a/small_IMG_1.jpg" gives "small_IMG_1".
				String fileid = cameraPath.substring(cameraPath
						.lastIndexOf("/") + 1, cameraPath.lastIndexOf("."));
				map.put("fileid", fileid);
				try {
					result = TCPNewSendAndReceive.SendAndReceive(map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (result != null) {
					int resultInt = Tool.analysisData(result);
					if (resultInt == 0 || resultInt == 1) {
						chatSqlite.modifySendSuccessResult(time,
								cameraPath);
						Intent chatIntent = new Intent(
								"com.example.teach.ChatActivity");
						chatIntent.putExtra("ChatActivity", "NewMessage");
						chatIntent.putExtra("Fid", receiveId);
						if (resultInt == 1) {
							chatIntent.putExtra("result", 1);
						}
						sendBroadcast(chatIntent);
						System.out.println("发送图片成功");
					} else {
						chatSendError(time);
					}
				} else {
					chatSendError(time);
				}
			} catch (Exception e) {
				e.printStackTrace();
				chatSendError(time);
			}
		}
	}
	
	/**
	 * 群聊发送消息阻塞当前线程，直到收到回馈
	 */
	class GroupSendPhoto implements Runnable { 
		@Override
		public void run() {
			// The message is obtained from the handler, so sendToTarget delivers it on the thread
			// that created mGroupSendHandler.
			Message msg = mGroupSendHandler.obtainMessage();
			String result = null;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mk", "59");
			map.put("jsid", MainActivity.userID);
			map.put("jsxm", MainActivity.teacherName);	// 发送者姓名 	
			map.put("type", "1"); 
			map.put("ms", "");
			String suffix = cameraPath.substring(cameraPath
					.lastIndexOf(".") + 1, cameraPath.length());
			map.put("type1", suffix);
			String name = cameraPath.substring(cameraPath
					.lastIndexOf("/") + 1, cameraPath.lastIndexOf("."));
			map.put("url", name);
			map.put("bs", Ee.getDate());
			map.put("gid", GroupChatActivity.tempGroupID);
			map.put("gname", GroupChatActivity.tempGroupName);// 群名称 

			try {
				result = TCPNewSendAndReceive.SendAndReceive(map);		
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result!=null){ 
				msg.arg1 = Tool.analysisData(result);				
			} else {
				msg.arg1 = 1000;
			}
			msg.sendToTarget();
		}
	}
	
	/**
	 * 聊天发送消息阻塞当前线程，直到收到回馈
	 */
	class ChatSendPhoto implements Runnable { 
		@Override
		public void run() {
			Message msg = mChatSendHandler.obtainMessage();
			String result = null;
			if (TextUtils.isEmpty(receiveId)) {
				msg.arg1 = 100;
			} else if (TextUtils.isEmpty(sendId)) {
				msg.arg1 = 101;
			} else if (TextUtils.isEmpty(sendName)) {
				msg.arg1 = 102;
			} else if (TextUtils.isEmpty(receiveName)) {
				msg.arg1 = 103;
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mk", "60");		// 模块标记	
				map.put("id", MainActivity.userID);	// 发送者学号
				map.put("name", MainActivity.teacherName);	// 发送者姓名 
				map.put("bs", Ee.getDate());	
				map.put("toid", receiveId);
				map.put("toname", receiveName);
				map.put("im", "0");
				String suffix = cameraPath.substring(cameraPath
						.lastIndexOf(".") + 1);
				map.put("type", suffix);
				String fileid = cameraPath.substring(cameraPath
						.lastIndexOf("/") + 1, cameraPath.lastIndexOf("."));				
				map.put("fileid", fileid);

				try {
					result = TCPNewSendAndReceive.SendAndReceive(map);		
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (result!=null){ 
					msg.arg1 = Tool.analysisData(result);					
				} else {
					msg.arg1 = 1000;
				}
			}
			msg.sendToTarget();
		}
	}
		
	// 上传文件后服务端返回结果的回调
	class ReturnListener implements TcpUploadFile.ServiceReturnListener {

		String time;

		public ReturnListener(String time) {
			this.time = time;
		}

		@Override
		public void onReturn(String data) {
			if (data.subSequence(0, 6).equals("result")) {
				if (data.substring(6).equals("0")) {
					// choice is static and read when the answer arrives, not when the upload
					// began.
					if (choice.equals("ChatActivity")) {
						Thread thread = new Thread(new ChatBeforeSendPhoto(time));
						thread.start();
					} else if (choice.equals("GroupChatActivity")) {
						Thread thread = new Thread(new BackstageGroupChatSendPhoto(time));
						thread.start();
					}
				} else {
					if (choice.equals("ChatActivity")) {
						chatSendError(time);
					} else if (choice.equals("GroupChatActivity")) {
						groupChatSendError(time);
					}
				}
			}
		}
	}
	
    //item的长按监听器
    class  LongClick implements AdapterView.OnItemLongClickListener{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// The camera tile at position 0 gets no dialog.
			if (position != 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);		
				builder.setTitle("操作");
				builder.setPositiveButton("查看", new
						DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								Intent intent = new Intent (ctx, ImageMagnificationActivity.class);
								// A non-null receiveId takes precedence, so a chat source gets the
								// chat extras whatever choice holds.
								if (receiveId != null) {
									intent.putExtra("userID", receiveId);
									intent.putExtra("studentID", sendId);
									intent.putExtra("sendName", sendName);
									intent.putExtra("receiveName", receiveName);
									intent.putExtra("maillist", maillist);
									intent.putExtra("choice", "PhotoActivity");						
								} else if (choice != null && choice.equals("GroupChatActivity")) {
									intent.putExtra("choice", "PhotoActivity");
									intent.putExtra("maillist", choice);
								} else if (choice != null && choice.equals("ClassAlbumActivity")) {
									intent.putExtra("choice", "ClassAlbumActivity");
									intent.putExtra("edittext", edittext);
									intent.putExtra("jurisdPosition", jurisdPosition);
								} else if (choice != null && choice.equals("TaskReleaseActivity")) {
									intent.putExtra("choice", choice);
									intent.putExtra("title", title);
									intent.putExtra("content", content);
									intent.putExtra("curriculumPosition", curriculumPosition);
									intent.putExtra("classPosition", classPosition);
									intent.putExtra("photoPath", photoPath);
								} else if (choice != null && choice.equals("ModifyTaskActivity")) {
									intent.putExtra("choice", choice);
									intent.putExtra("title", title);
									intent.putExtra("content", content);
									intent.putExtra("zyid", zyid);
									intent.putExtra("photoPath", photoPath);
								}
								// The offset of one maps the grid position to picList, as in the
								// grid adapter.
								intent.putExtra("file", picList.get(position-1));
								startActivity(intent);
							}
						});
				builder.setNegativeButton("删除", new
						DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Deletes the file and its grid entry and clears the selection,
								// because later positions shift down by one. picSpareList is not
								// changed, so the next send sees a changed list and compresses.
								File file = new File (picList.get(position-1));									
								DataCleanManager.deleteFile(ctx, file);
								picList.remove(position-1);
								itemClick = 1000;
								mAdapter.notifyDataSetChanged();
							}
						});					
				builder.create().show();
			} 
			return false;
		}   	
    }        	
    
    // item的点击的监听
	class ItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Position 0 opens the camera; other cells become selectable only when a source screen
			// is set.
			if (position == 0) {
				goCamera();
			} else if (choice!=null) {
				itemClick = position;
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Aggregate of every MediaStore image; created once by initData and always at index 0 of
	 * mDirPaths.
	 */
	private ImageFolder imageAll;
	/**
	 * Directory path to index in mDirPaths, used only while getThumbnail scans.
	 */
	private HashMap<String, Integer> tmpDir = new HashMap<String, Integer>();
	private ArrayList<ImageFolder> mDirPaths = new ArrayList<ImageFolder>();
	private FolderAdapter folderAdapter;
	/**
	 * Folder currently shown in the grid; compared by identity to place the check mark.
	 */
	private ImageFolder currentImageFolder;

	/**
	 * One entry in the folder list: its directory, cover image path, display name and the images
	 * found in it.
	 */
	class ImageFolder {
		private String dir;
		private String firstImagePath;
		private String name;
		public List<ImageItem> images = new ArrayList<ImageItem>();

		public String getDir() {
			return dir;
		}

		public void setDir(String dir) {
			this.dir = dir;
			// The name is the text from the last slash on, slash included: "/sdcard/DCIM" gives
			// "/DCIM". dir must contain a slash, since lastIndexOf -1 would make substring throw.
			int lastIndexOf = this.dir.lastIndexOf("/");
			this.name = this.dir.substring(lastIndexOf);
		}

		public String getFirstImagePath() {
			return firstImagePath;
		}

		public void setFirstImagePath(String firstImagePath) {
			this.firstImagePath = firstImagePath;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Holds the file path of one MediaStore image.
	 */
	class ImageItem {
		String path;
		public ImageItem(String path) {
			this.path = path;
		}
	}
}
