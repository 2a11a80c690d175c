/*
 * Edits a group notice's text and sends it to the server. The field starts with the notice intent
 * extra. Pressing complete asks for confirmation, and then ModifyNotice runs on a background
 * thread. It sends the text with GroupChatActivity.tempGroupID and the teacher's ID and name, then
 * posts the result code to mHandler. On code 0, mHandler returns to GroupChatActivity with the
 * return extra, as the back label also does.
 */
package com.example.teach;

import android.annotation.SuppressLint;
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

import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.Tool;

import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class NoticeModifyActivity extends Activity implements View.OnClickListener {
	private TextView tv_top_return;
	private Context ctx;

	private TextView tv_complete;
	private EditText et_notice;// 群公告信息
	private String notice = null;// 通知

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_notice);

		AppManager.getInstance().addActivity(this);
		// This is null when the caller sends no notice extra; initView then leaves the field
		// empty.
		notice = getIntent().getStringExtra("notice");

		ctx = this;

		initView();
	}

	private void initView() {
		tv_top_return = (TextView) findViewById(R.id.tv_top_return);
		tv_complete = (TextView) findViewById(R.id.tv_complete);
		et_notice = (EditText) findViewById(R.id.et_notice);
		tv_top_return.setOnClickListener(this);
		tv_complete.setOnClickListener(this);

		if (notice != null) {
			et_notice.setText(notice);
			// The cursor is placed after the existing text, so typing extends it and the keyboard
			// opens on the field.
			et_notice.setSelection(notice.length());
			et_notice.requestFocus();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_complete:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setCancelable(false);
			alertDialog.setTitle("是否修改公告？");
			alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					// Network work runs off the main thread, and the result comes back through
					// mHandler.
					Thread thread = new Thread(new ModifyNotice());
					thread.start();

				}
			});
			alertDialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
				}
			});
			alertDialog.show();

			break;
		case R.id.tv_top_return:
			Intent intent = new Intent(ctx, GroupChatActivity.class);
			intent.putExtra("return", true);
			startActivity(intent);
			break;
		}
	}

	class ModifyNotice implements Runnable {
		@Override
		public void run() {
			Message msg = mHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("bs", AppManager.getDate());
			// The text is read when run() builds the request, so it is whatever the field held
			// when the dialog was confirmed.
			map.put("neirong", et_notice.getText().toString());
			map.put("gid", GroupChatActivity.tempGroupID);
			map.put("title", "公告");
			map.put("jsid", MainActivity.userID);
			map.put("jsxm", MainActivity.teacherName);
			map.put("mk", "55");
			map.put("type", "0");
			String data = null;
			try {
				data = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (data != null) {
				// mHandler casts obj to Integer, so Tool.analysisData's result must be an Integer
				// or null.
				msg.obj = Tool.analysisData(data);
			} else {
				// 1000 marks "no reply". Since mHandler treats any nonzero code as failure, it
				// shows the error toast.
				msg.obj = 1000;
			}
			msg.sendToTarget();
		}
	}

	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(ctx, "返回数据为空，请重试", Toast.LENGTH_SHORT).show();
			} else {
				int r = (Integer) msg.obj;
				if (r == 0) {
					Toast.makeText(ctx, "修改成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ctx, GroupChatActivity.class);
					intent.putExtra("return", true);
					startActivity(intent);
				} else {
					Toast.makeText(ctx, "修改错误，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

}
