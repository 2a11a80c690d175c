/*
 * Shows one picture full screen and, on tap, leaves for the screen named by the "choice" extra.
 * onCreate copies chat details (sender, receiver, list type) and task details (title, content,
 * positions, photo path, id) from the Intent into fields, so that onClick can forward them. The
 * picture comes from TaskSeeActivity's static bitmap when choice is "TaskSeeActivity"; otherwise a
 * local file path is loaded through Universal Image Loader and passed to
 * PushPictureViewSqlite.setPhotoLook.
 */
package com.example.teach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.example.teach.sqlite.PushPictureViewSqlite;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 图片放大
 */

public class ImageMagnificationActivity extends Activity implements
		View.OnClickListener {
	private Context ctx;
	private ImageView imageView = null;
	private DisplayImageOptions mOptions;
	private ImageLoader mLoader = ImageLoader.getInstance();
	private PushPictureViewSqlite mSqlite = null;
	private String choice = null;
	// 通讯模块所用
	private String userID = null, // 接收人ID
			studentID = null, // 发送人ID
			sendName = null, // 发送人姓名
			receiveName = null, // 接收人姓名
			maillist = null, // 校内通讯/校外通讯
			edittext = null; // 显示信息
	private int jurisdPosition = 0;

	// 信息发布所用
	private String title = null, content = null;
	/**
	 * Both default to 0 when the extras are absent.
	 */
	private int curriculumPosition, classPosition;
	private String photoPath = null,zyid=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_magnification);

		ctx = this;
		Ee.getInstance().addActivity(this);
		mSqlite = new PushPictureViewSqlite(this);
		imageView = (ImageView) findViewById(R.id.imageView);
		imageView.setOnClickListener(this);
		Intent intent = getIntent();
		// 获取数据
		receiveName = intent.getStringExtra("receiveName");
		maillist = intent.getStringExtra("maillist"); // 校内通讯/校外通讯
		userID = intent.getStringExtra("userID"); // 接收人/群ID
		studentID = intent.getStringExtra("studentID"); // 发送人ID
		sendName = intent.getStringExtra("sendName"); // 发送人姓名
		edittext = intent.getStringExtra("edittext"); // 显示信息
		jurisdPosition = intent.getIntExtra("jurisdPosition", 0); // 权限选择下标

		title = intent.getStringExtra("title");
		content = intent.getStringExtra("content");
		curriculumPosition = intent.getIntExtra("curriculumPosition", 0); // 所选课程数组下标
		classPosition = intent.getIntExtra("classPosition", 0); // 所选班级数组下标
		photoPath = intent.getStringExtra("photoPath");
		zyid = intent.getStringExtra("zyid");
		// 初始化
		mLoader.init(ImageLoaderConfiguration.createDefault(this));
		// The launcher icon is the placeholder while loading, for an empty URI and on failure.
		// RGB_565 stores 2 bytes per pixel instead of 4, halving memory use for large photos.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		final String file = getIntent().getStringExtra("file");// 获取图片保存的路径
		choice = getIntent().getStringExtra("choice"); // 获取上一页面ID

		// This case takes priority over "file". If the static bitmap is null, the view stays
		// empty.
		if (choice != null && choice.equals("TaskSeeActivity")) {
			if (TaskSeeActivity.taskBitmap != null)
				imageView.setImageBitmap(TaskSeeActivity.taskBitmap);
		} else if (file != null) {
			mLoader.displayImage("file://" + file, imageView, mOptions);
			mSqlite.setPhotoLook(file);
		}
	}

	@Override
	public void onClick(View v) {
		// A missing choice is handled the same as "CommunicationActivity": both open Txl with
		// choice "交流".
		if (choice == null) {
			Intent mIntent = new Intent(ctx, Txl.class);
			mIntent.putExtra("choice", "交流");
			startActivity(mIntent);
		} else if (choice.equals("CommunicationActivity")) {
			Intent mIntent = new Intent(ctx, Txl.class);
			mIntent.putExtra("choice", "交流");
			startActivity(mIntent);
		} else if (choice.equals("PhotoActivity")) {
			Intent mIntent = new Intent(ctx, PhotoActivity.class);
			// For a private chat, the extras are renamed for PhotoActivity: studentID goes out as
			// sendId and userID as receiveId. A group chat only passes maillist as the choice;
			// otherwise no extras are sent.
			if (userID != null) {
				mIntent.putExtra("choice", "ChatActivity");
				mIntent.putExtra("maillist", maillist);
				mIntent.putExtra("sendId", studentID);
				mIntent.putExtra("sendName", sendName);
				mIntent.putExtra("receiveId", userID);
				mIntent.putExtra("receiveName", receiveName);
			} else if (maillist != null && maillist.equals("GroupChatActivity")) {
				mIntent.putExtra("choice", maillist);
			}
			startActivity(mIntent);
		} else if (choice.equals("ChatActivity")) {
			Intent mIntent = new Intent(ctx, ChatActivity.class);
			mIntent.putExtra("maillist", maillist);
			mIntent.putExtra("userID", userID);
			startActivity(mIntent);
		} else if (choice.equals("GroupChatActivity")) {
			Intent mIntent = new Intent(ctx, GroupChatActivity.class);
			// Opens the group chat with its "return" flag set.
			mIntent.putExtra("return", true);
			startActivity(mIntent);
		} else if(choice.equals("ClassAlbumActivity")){
			onBackPressed();
		} else if (choice.equals("TaskSeeActivity")) {
			onBackPressed();
			// Cleared after going back so the shared bitmap is not shown again on the next visit.
			TaskSeeActivity.taskBitmap = null;
		}else if(choice != null && choice.equals("TaskReleaseActivity")){
			Intent mIntent = new Intent(ctx, PhotoActivity.class);
			mIntent.putExtra("choice", choice);
			mIntent.putExtra("title", title);
			mIntent.putExtra("content", content);
			mIntent.putExtra("curriculumPosition", curriculumPosition);
			mIntent.putExtra("classPosition", classPosition);
			mIntent.putExtra("photoPath", photoPath);
			startActivity(mIntent);
		}else if(choice != null && choice.equals("ModifyTaskActivity")){
			Intent mIntent = new Intent(ctx, PhotoActivity.class);
			mIntent.putExtra("choice", choice);
			mIntent.putExtra("title", title);
			mIntent.putExtra("content", content);
			mIntent.putExtra("zyid", zyid);
			mIntent.putExtra("photoPath", photoPath);
			startActivity(mIntent);
		}
	}
}
