/*
 * Edits an existing notice's title, introduction and content, then submits the change. initDate
 * fills the fields from the extras sent by NoticeActivity's dialog and keeps the notice ID for the
 * request. The release button checks the network and a non-empty title and content, shows the
 * loading view and starts ReleaseNoticeThread. That thread sends the edits and maps the reply to a
 * what code from 1000 to 1003 for NoticeHandler, which hides the loading view, shows a toast and
 * reopens NoticeActivity on 1000.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.tool.MenuHelper;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.Tool;

import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class NoticeModifyNoticeActivity extends Activity implements
		View.OnClickListener {
	private TextView tv_return;
	private LinearLayout ll_loading;// 页面加载的progressbar

	private TextView tv_release_notice;
	private Context ctx;

	private EditText et_title;
	private EditText et_introduction;
	private EditText et_content;

	private String title = null;
	private String content = null;
	private String introduction = null;

	private String noticeID = null;// 公告ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_modify_notice);

		AppManager.getInstance().addActivity(this);
		MenuHelper menuHelper = new MenuHelper(this);
		ctx = this;

		// initView must come before initDate, which writes into the EditTexts that initView finds.
		initView();
		initDate();
	}

	private void initDate() {
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		content = intent.getStringExtra("content");
		introduction = intent.getStringExtra("introduction");
		noticeID = intent.getStringExtra("NoticeID");

		et_title.setText(title);
		et_content.setText(content);

		// Title and content are set unconditionally; the introduction is set only when the extra
		// is present.
		if (introduction != null) {
			et_introduction.setText(introduction);
		}

		// The watcher is added after the initial setText, so filling in the content does not
		// trigger it.
		et_content.addTextChangedListener(new textChanged());

	}

	private void initView() {
		tv_return = (TextView) findViewById(R.id.tv_return);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		et_title = (EditText) findViewById(R.id.et_title);
		et_introduction = (EditText) findViewById(R.id.et_introduction);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_release_notice = (TextView) findViewById(R.id.tv_release_notice);
		tv_return.setOnClickListener(this);
		tv_release_notice.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_return:
			Intent intent = new Intent(ctx, NoticeActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_release_notice:
			if (Tool.isNetworkAvailable(this)) {
				if (Tool.isNull(et_title.getText().toString())) {
					Toast.makeText(ctx, "标题不能为空", Toast.LENGTH_SHORT).show();
				} else {
					if (Tool.isNull(et_content.getText().toString())) {
						Toast.makeText(ctx, "内容不能为空", Toast.LENGTH_SHORT).show();
					} else {
						ll_loading.setVisibility(View.VISIBLE);
						Thread thread = new Thread(new ReleaseNoticeThread());
						thread.start();
					}
				}
			} else {
				Toast.makeText(ctx, "您的网络未打开，请连接网络", Toast.LENGTH_SHORT)
						.show();
			}

			break;
		}
	}

	Handler NoticeHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Hidden for every what value. If building the request throws, what stays 0: the
			// loading view hides and no case shows a toast.
			ll_loading.setVisibility(View.GONE);

			try {
				switch (msg.what) {
				case 1000:
					Toast.makeText(ctx, "发布成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ctx, NoticeActivity.class);
					startActivity(intent);
					break;
				case 1001:
					Toast.makeText(ctx, "网络不好，请重试", Toast.LENGTH_SHORT).show();
					break;
				case 1002:
					Toast.makeText(ctx, "网络不好，请重试", Toast.LENGTH_SHORT).show();
					break;
				case 1003:
					Toast.makeText(ctx, "网络不好，请重试", Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "网络不好，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	};

	class ReleaseNoticeThread implements Runnable {

		@Override
		public void run() {
			Message msg = NoticeHandler.obtainMessage();
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mk", "12");
				map.put("bs", AppManager.getDate());
				map.put("gx", "0");
				map.put("cxfb", "1");
				map.put("xg", "0");
				map.put("ggid", noticeID);
				map.put("xbt", et_title.getText().toString());
				map.put("xnr", et_content.getText().toString());

				// When Tool.isNull judges the introduction empty, an empty string is sent instead
				// of the field text.
				if (Tool.isNull(et_introduction.getText().toString())) {
					map.put("xjj", "");
				} else {
					map.put("xjj", et_introduction.getText().toString());
				}

				map.put("jsid", MainActivity.userID);

				try {
					String result = TCPNewSendAndReceive.SendAndReceive(map);

					if (result != null) {
						// Takes the text between the last <jg> and the last </jg>; a reply ending
						// <jg>xgcg</jg> gives xgcg and what 1000. A reply without those tags makes
						// substring throw, and the inner catch turns that into 1003.
						String returnStr = result.substring(
								result.lastIndexOf("<jg>") + 4,
								result.lastIndexOf("</jg>"));

						System.out.println("修改公告结果：“”“”“”“”“”“”“"
								+ returnStr);

						if (returnStr.equals("xgcg")) {
							msg.what = 1000;
						} else {
							msg.what = 1001;
						}
					} else {
						msg.what = 1002;
					}
				} catch (Exception e) {
					msg.what = 1003;
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			msg.sendToTarget();
		}

	}

	class textChanged implements TextWatcher {
		int touch_flag = 0;

		@Override
		public void afterTextChanged(Editable s) {
			// Set on every edit, so the window resizes around the keyboard while the content
			// grows.
			NoticeModifyNoticeActivity.this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// Going over 255 characters only marks the field with an error; the text is not cut
			// and can still be sent.
			if (s.length() > 255) {
				et_content.setError("已达输入最大限度");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
}
