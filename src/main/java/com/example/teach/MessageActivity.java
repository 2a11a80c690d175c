/*
 * Shows the locally stored messages as a list, each row being a chat line, a notice carrying a
 * msgid, or an attendance picture. onCreate creates the adapter, image loader and SQLite helper,
 * binds the views, then loads rows from PushPictureViewSqlite into messageList. Both
 * MessageAdapter and the item click listener read that shared list by position. The three-way test
 * on chat content, msgid and picture is applied in the same order in both places, so each row's
 * look matches the screen that a tap opens: ChatActivity, ValueAddedServiceActivity or
 * ImageMagnificationActivity.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.teach.model.ParentsSchoolInfo;
import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.tool.SortClass;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessageActivity extends Activity implements View.OnClickListener{

	private LinearLayout ll_no_message;
	private ListView lv_message;
	private ImageView iv_return;
	private Context ctx = null;
	private MessageAdapter meAdapter;
	private DisplayImageOptions mOptions;
	/**
	 * Shared singleton loader; it must be initialised in initInstance before any picture row calls
	 * displayImage.
	 */
	private ImageLoader mLoader = ImageLoader.getInstance();
	private PushPictureViewSqlite mSqlite = null;

	/**
	 * Filled by isNoMessage; a list row position is used directly as an index into this list, both
	 * when drawing and when clicking.
	 */
	private List<ParentsSchoolInfo> messageList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		AppManager.getInstance().addActivity(this);
		// Order matters: initInstance creates the adapter and SQLite helper, and initView binds
		// lv_message and ll_no_message, and isNoMessage needs all of them.
		initInstance();
		initView();
		isNoMessage();
	}

	/*
	 * 初始化实例对象*/
	private void initInstance(){
		ctx = this;
		meAdapter = new MessageAdapter();
		mLoader.init(ImageLoaderConfiguration.createDefault(ctx));
		// The launcher icon is used while loading, for an empty path and on failure; RGB_565 keeps
		// 2 bytes per pixel instead of the 4 of ARGB_8888.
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
		mSqlite = new PushPictureViewSqlite(ctx);
	}

	/*
	 * 是否有消息*/
	private void isNoMessage(){
		messageList = mSqlite.query();
		SortClass sort = new SortClass();
		// SortClass orders the rows and the reverse flips that order, so the list shows the
		// opposite of SortClass's ordering.
		Collections.sort(messageList, sort);
		Collections.reverse(messageList);
		// With no rows the list is hidden and the empty-state layout is shown; otherwise the
		// adapter and click listener are attached.
		if (messageList == null || messageList.size() == 0) {
			lv_message.setVisibility(View.GONE);
			ll_no_message.setVisibility(View.VISIBLE);
		}else {
			lv_message.setAdapter(meAdapter);
			lv_message.setOnItemClickListener(new parentsSchoolItemClick());
		}

	}

	/*
	 * 初始化控件*/
	private void initView(){
		lv_message = (ListView) findViewById(R.id.lv_message);
		iv_return = (ImageView) findViewById(R.id.iv_return);
		ll_no_message = (LinearLayout) findViewById(R.id.ll_no_message);

		iv_return.setOnClickListener(this);
	}

	/*
	 * 控件的点击事件*/
	@Override
	public void onClick(View v) {

		//通过每个控件的id显示每一个对应的实现事件
		switch (v.getId()) {
		case R.id.iv_return://返回按钮
			break;

		default:
			break;
		}
	}


	final class MessageAdapter extends BaseAdapter
	{	 
		/**
		 * Produces a 10-character "yyyy-MM-dd" string, the same length as the date prefix of a
		 * stored time, so the two can be compared.
		 */
		@SuppressLint("SimpleDateFormat")
		private DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(ctx).inflate(R.layout.item_parents_school,null);
			}
			//初始化每个列表控件的初始属性
			ParentsSchoolInfo info = messageList.get(position);
			TextView student_name = (TextView) convertView.findViewById(R.id.tv_student_name);
			TextView tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.tv_icon_browse);	

			TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);	
			ImageView iv_message = (ImageView) convertView.findViewById(R.id.iv_message);
			String result = "";
			// For a 19-character "yyyy-MM-dd HH:mm:ss" time, today's entries show characters 10 to
			// 15, " HH:mm", and other days show characters 5 to 9, "MM-dd". A time shorter than 10
			// characters throws, the exception is caught, and tv_time keeps its layout text.
			if (info.getTime() != null && info.getTime().length() != 0) {
				try {
					//判断是否为当天时间
					if(df.format(new Date()).equals(info.getTime().subSequence(0, 10))){
						//当天发送的显示时分
						result += info.getTime().subSequence(10, info.getTime().length()-3);
					}else {
						//否则显示月日
						result += info.getTime().subSequence(5, 10);
					}
					tv_time.setText(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			//设置信息的已读和未读状态
			if(info.isLook()){
				iv_message.setBackgroundResource(R.drawable.message_dark);
			}else {
				iv_message.setBackgroundResource(R.drawable.message_bright);
			}
			//显示不同的界面
			if(info.getChatContent() != null && !info.getChatContent().isEmpty()){
				student_name.getPaint().setFakeBoldText(true);
				student_name.setTextSize(18);
				student_name.setText(info.getStudentName());
				tv_content.setText(info.getChatContent());
			}
			else  if (info.getMsgid() != null && info.getMsgid().length() != 0){

				student_name.setText(info.getTitle());
				tv_content.setText(info.getDicrption());
			}else {
				student_name.setText("考勤姓名："+info.getStudentName());
				tv_content.setText("图片：");
				mLoader.displayImage("file://"+info.getFile(), imageView, mOptions);
			}
			return convertView;
		}

	}

	//每个列表的点击事件
	class parentsSchoolItemClick implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent  = new Intent();
			ParentsSchoolInfo info = messageList.get(position);
			// Chat rows pass getContentUrl as userID; notice rows pass the msgid; picture rows
			// pass the file path. Each also passes this class's simple name so the target can tell
			// where it was opened from.
			if(info.getChatContent() != null && !info.getChatContent().isEmpty()){
				intent.putExtra("userID",info.getContentUrl());
				intent.putExtra("maillist",MessageActivity.class.getSimpleName());
				intent.setClass(ctx, ChatActivity.class);
			}
			else if(info.getMsgid() != null && info.getMsgid().length() != 0){
				intent.setClass(ctx, ValueAddedServiceActivity.class);
				intent.putExtra("choice", MessageActivity.class.getSimpleName());
				intent.putExtra("msgid", info.getMsgid());

			}else {
				intent.setClass(ctx,ImageMagnificationActivity.class);
				intent.putExtra("file", info.getFile());
				intent.putExtra("choice", MessageActivity.class.getSimpleName());
			}
			MessageActivity.this.startActivity(intent);


		}
	}
}
