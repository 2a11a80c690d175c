/*
 * Lets the user pick the student or the teacher address book. The chosen screen receives either
 * the PhotoPath or the VideoBitmap extra, the choice value and a flag marking where it was opened
 * from. choice is static, so it carries over to later instances until a new value replaces it. The
 * return button picks its destination from that value.
 */
package com.example.teach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 选择通信录通道
 */
public class ChoiceMaillistActivity extends Activity implements OnClickListener {
	
	private TextView tv_xs_addresslist,tv_js_addresslist;
	private ImageView iv_return;
	private Context ctx;
	private String photoPath=null;
	private String videoBitmap=null;
	/**
	 * Static, so it keeps the last accepted value even when a later intent carries none.
	 */
	private static String choice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_maillist);
		// 绑定当前activity
		AppManager.getInstance().addActivity(this);
		ctx=this;
		initView();
		photoPath=getIntent().getStringExtra("PhotoPath");
		videoBitmap=getIntent().getStringExtra("VideoBitmap");
		
		String temporary=getIntent().getStringExtra("choice");
		// Only values longer than two characters replace it: "Video" (five characters) is stored,
		// while a missing or short extra keeps the earlier value.
		if(temporary!=null&&temporary.length()>2){
			choice=temporary;
		}
		
	}

	private void initView() {
		tv_xs_addresslist = (TextView) findViewById(R.id.tv_xs_addresslist);
		tv_js_addresslist = (TextView) findViewById(R.id.tv_js_addresslist);
		iv_return = (ImageView) findViewById(R.id.iv_return);
		iv_return.setOnClickListener(this);
		tv_xs_addresslist.setOnClickListener(this);
		tv_js_addresslist.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.iv_return:			
			// No value returns to Xxzx. Video, Photo and GroupSetingActivity return to their own
			// screens, and any other value opens Txl with choice set to 通讯录.
			if(choice==null){				
				intent.setClass(ctx, Xxzx.class);
			}else if(choice.equals("Video")){
				intent.setClass(ctx, VideoActivity.class);
			}else if(choice.equals("Photo")){
				intent.setClass(ctx, PhotoActivity.class);
			}else if(choice.equals("GroupSetingActivity")){
				intent.setClass(ctx, GroupSetingActivity.class);
			}else{
				intent.setClass(ctx, Txl.class);
				intent.putExtra("choice", "通讯录");
			}
			break;
		case R.id.tv_xs_addresslist:
			intent.setClass(ctx, StudentMaillistActivity.class);
			// PhotoPath takes precedence: VideoBitmap is forwarded only when there is no photo
			// path, even if it is null too.
			if(photoPath==null){
				intent.putExtra("VideoBitmap", videoBitmap);
			}else{
				intent.putExtra("PhotoPath", photoPath);
			}
			intent.putExtra("choice", choice);
			intent.putExtra("ChoiceMaillistActivity", true);
			break;
		case R.id.tv_js_addresslist:
			intent.setClass(ctx, TeacherMaillistActivity.class);
			if(photoPath==null){
				intent.putExtra("VideoBitmap", videoBitmap);
			}else{
				intent.putExtra("PhotoPath", photoPath);
			}
			intent.putExtra("choice", choice);
			intent.putExtra("ChoiceMaillistActivity", true);
			break;

		default:
			break;
		}
		startActivity(intent);
	}

}
