/*
 * Shows three contact actions for one person whose phone number, user id, student id, display
 * names and mail list arrive as intent extras in onCreate. Tapping the phone row starts a direct
 * call to that number, and tapping the message row opens an SMS compose screen for it. Tapping the
 * chat row opens ChatActivity, and passes the names and student id only when the local chat log
 * holds no messages for that user id.
 */
package com.example.teach;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.teach.model.ChatMessage;
import com.example.teach.sqlite.ChatLogSqlite;

import java.util.List;

public class DialogActivity extends Activity implements OnClickListener {
	private Context ctx;
	private LinearLayout ll_chat, ll_send_message, ll_phone;
	/**
	 * 1000 marks "no number". onCreate uses it as the getLongExtra default, and onClick will not
	 * dial or text while phone still equals it.
	 */
	private long phone = 1000;
	private String userid = null;
	private String studentID = null;
	private String sendName = null;
	private String receiveName = null;
	private String maillist = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dialog);
		Ee.getInstance().addActivity(this);
		ctx = DialogActivity.this;
		// The listeners set in initView read the fields below only when a row is tapped, and a tap
		// comes after onCreate has filled them.
		initView();

		this.phone = getIntent().getLongExtra("phone", 1000);
		this.userid = getIntent().getStringExtra("userID");
        this.studentID = getIntent().getStringExtra("studentID");
        this.sendName = getIntent().getStringExtra("sendName");
        this.receiveName = getIntent().getStringExtra("receiveName");
		this.maillist=getIntent().getStringExtra("maillist");
	}

	private void initView() {
		ll_chat = (LinearLayout) findViewById(R.id.ll_chat);
		ll_send_message = (LinearLayout) findViewById(R.id.ll_send_message);
		ll_phone = (LinearLayout) findViewById(R.id.ll_phone);

		ll_chat.setOnClickListener(this);
		ll_phone.setOnClickListener(this);
		ll_send_message.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_phone:
			if (phone != 1000) {
				// ACTION_CALL dials at once. Any exception from startActivity, including a missing
				// call permission, is caught and shown as a toast.
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + phone));
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(ctx, "号码出现错误，请刷新重试", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(ctx, "号码错误，不能拨号", Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.ll_send_message:
			if (phone != 1000) {
				// An smsto: URI opens a compose screen addressed to the number. Only
				// ActivityNotFoundException is caught, which is raised when no app handles the
				// intent.
				Intent intent2 = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
						+ phone));
				try {
					startActivity(intent2);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ctx, "没有可发送短信的应用", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ctx, "号码错误，不能拨号", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ll_chat:
			// A null user id and an empty one both block chat.
			if(userid!=null && userid.length()!=0){
				Intent intent = new Intent(ctx, ChatActivity.class);
				ChatLogSqlite s= new ChatLogSqlite(ctx);
				// query reads the stored messages for this user id. The names and student id are
				// attached only when it returns an empty list.
				List<ChatMessage> chatList = s.query(userid);
				if(chatList.isEmpty()){
					intent.putExtra("sendName", sendName);
					intent.putExtra("receiveName", receiveName);
					intent.putExtra("studentID", studentID);
				}
                // userID and maillist are always passed, whether or not stored history exists.
                intent.putExtra("userID",userid);
                intent.putExtra("maillist",maillist);
				startActivity(intent);
			}else{
				Toast.makeText(ctx, "userID为空，不能聊天！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
}
