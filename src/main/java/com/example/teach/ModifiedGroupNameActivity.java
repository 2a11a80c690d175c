/*
 * Renames the current group, whose id and name are held in GroupChatActivity.tempGroupID and
 * tempGroupName. The field starts with the current name. "Complete" checks the new name and asks
 * for confirmation. ModifyGroupName then sends request mk 51 on a worker thread and posts the
 * result code to mHandler on the main thread. On code 0 the new name is written to the local
 * SQLite table and broadcast, and the screen returns to GroupSetingActivity.
 */
package com.example.teach;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.Tool;

import java.util.HashMap;

public class ModifiedGroupNameActivity extends Activity implements View.OnClickListener{
	private TextView tv_top_return,tv_complete;
	private EditText et_group_name;
	private Context ctx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modified_group_name);
		AppManager.getInstance().addActivity(this);
		ctx = this;
		initView();
	}
	
	private void initView(){
		tv_top_return = (TextView) findViewById(R.id.tv_top_return);
		tv_complete = (TextView) findViewById(R.id.tv_complete);
		et_group_name = (EditText) findViewById(R.id.et_group_name);
		
		tv_top_return.setOnClickListener(this);
		tv_complete.setOnClickListener(this);
		
		// tempGroupName must already be set, because its length is used to put the cursor at the
		// end of the text.
		et_group_name.setText(GroupChatActivity.tempGroupName);
		et_group_name.setSelection(GroupChatActivity.tempGroupName.length());
		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_top_return://返回按钮
			startActivity(new Intent(ctx, GroupSetingActivity.class));
			break;
		case R.id.tv_complete://完成修改组名
			// Only an empty string or a single space counts as blank. Names over 15 characters,
			// and names equal to the current one, are rejected with a toast before any request is
			// sent.
			if (et_group_name.getText().toString().equals("")||(et_group_name.getText().toString().equals(" "))) {
				Toast.makeText(ctx, "群名不能为空", Toast.LENGTH_SHORT).show();
			}else if(et_group_name.getText().length()>15){
				Toast.makeText(ctx, "群名过长，不能超过15个字符", Toast.LENGTH_SHORT).show();
			}else if(et_group_name.getText().toString().equals(GroupChatActivity.tempGroupName)){
				Toast.makeText(ctx, "相同群名不必修改", Toast.LENGTH_SHORT).show();
			}else {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(ModifiedGroupNameActivity.this);
				alertDialog.setCancelable(false);
				alertDialog.setTitle("是否修改群名？");
				alertDialog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// The request runs on its own thread so the dialog's click callback on the
						// main thread does not wait on the network.
						Thread thread = new Thread(new ModifyGroupName());
						thread.start();
						
					}
				});
				alertDialog.setNeutralButton("取消",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there and can touch views and show toasts.
	 */
	final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.obj == null) {
				Toast.makeText(ctx, "返回数据为空，请重试", Toast.LENGTH_SHORT).show();
			}else {
				// 0 means success. 1000 comes from the worker when no reply arrived, and any other
				// nonzero code is also treated as an error.
				int result = (int) msg.obj;
				if(result == 0){
					PushPictureViewSqlite pushSqlite = new PushPictureViewSqlite(ctx);
					Toast.makeText(ctx, "修改成功", Toast.LENGTH_SHORT).show();
					try {
						// The local copy is renamed first. Then a broadcast with action
						// "com.example.teach.GroupChatActivity" carries the new name under
						// "GroupName".
						pushSqlite.updateGroupName(GroupChatActivity.tempGroupID, et_group_name.getText().toString());
						Intent intent = new Intent("com.example.teach.GroupChatActivity");
						intent.putExtra("GroupName", et_group_name.getText().toString());
						sendBroadcast(intent);
					} catch (Exception e) {
						pushSqlite.updateGroupName(GroupChatActivity.tempGroupID, et_group_name.getText().toString());
					}
					
					Intent intent = new Intent(ctx, GroupSetingActivity.class);
					startActivity(intent);
				}else {
					Toast.makeText(ctx, "修改错误，请重试", Toast.LENGTH_SHORT).show();
				}
			}
			
		}
	};
	
	class ModifyGroupName implements Runnable{

		@Override
		public void run() {
			Message msg = mHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			// mk selects the operation. The teacher id and name fill both the jsid/jsxm pair and
			// the ujsid/ujsxm pair, and bs is a timestamp from AppManager.getDate.
			map.put("mk", "51");
			map.put("jsid", MainActivity.userID);
			map.put("jsxm", MainActivity.teacherName);
			map.put("gname", et_group_name.getText().toString());
			map.put("gid", GroupChatActivity.tempGroupID);
			map.put("ujsid", MainActivity.userID);
			map.put("ujsxm", MainActivity.teacherName);
			map.put("type", "0");
			map.put("bs", AppManager.getDate());
			String data = null;
			try {
				data = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null reply, including one caused by a caught exception, becomes code 1000 so the
			// handler shows the retry toast.
			if (data != null) {
				msg.obj = Tool.analysisData(data);
			}else{
				msg.obj = 1000;
			}
			msg.sendToTarget();
		}
		
	}

}
