/*
 * Loads a list of up to nine profile strings over TCP and shows them in nine text fields, with a
 * loading panel visible meanwhile. onCreate binds the views and navigation buttons, then starts
 * ProfileLoadThread, which starts ProfileRequestThread and spins until that thread sets loadResult
 * (success) or waitCount to 10 (failure). The request thread fills profileValues, and the load
 * thread copies it into strings. The result reaches the main thread through handler: message 1
 * fills the fields, and message 0 shows a failure toast.
 */
package com.example.teach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.tool.TCPListSendAndReceive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class WdzlActivity extends Activity {
	private TextView firstTextView, secondTextView, thirdTextView,
			fourthTextView, fifthTextView, sixthTextView, seventhTextView,
			eighthTextView, ninthTextView;
	private String[] strings;
	private Intent intent;
	private LinearLayout image;
	int state = 0;
	/**
	 * Non-null marks a finished request; the value itself is never read. It is volatile so the
	 * spinning load thread sees the write from the request thread.
	 */
	private volatile String loadResult = null;
	/**
	 * Sent as the "xx" entry of the request; nothing in this class changes it from 0.
	 */
	private int queryCode = 0;
	/**
	 * Reaching 10 is the failure signal that ends the wait loop without a result.
	 */
	volatile int waitCount = 0;
	/**
	 * Replaced wholesale by the reply's list, so it stays empty if no reply arrives.
	 */
	private List<String> profileValues = new LinkedList<String>();
	Context context = null;
	/**
	 * Built during construction on the main thread, so the no-argument Handler runs handleMessage
	 * there, where the views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				image.setVisibility(View.GONE);
				showToast();
				break;
			case 1:
				image.setVisibility(View.GONE);
				if (strings[0] != null) {
					firstTextView.append(strings[0]);
				}
				secondTextView.setText("");
				if (strings[1] != null) {
					secondTextView.append(strings[1]);
				}
				thirdTextView.setText("");
				if (strings[2] != null) {
					thirdTextView.append(strings[2]);
				}
				fourthTextView.setText("");
				if (strings[3] != null) {
					fourthTextView.append(strings[3]);
				}
				System.out.println(strings[1]);
				fifthTextView.setText("");
				if (strings[4] != null) {
					fifthTextView.append(strings[4]);
				}
				sixthTextView.setText("");
				if (strings[5] != null) {
					// Only this field is trimmed of surrounding whitespace before display.
					String rfid = strings[5];
					sixthTextView.append(rfid.trim());
				}
				seventhTextView.setText("");
				if (strings[6] != null) {
					seventhTextView.append(strings[6]);
				}
				eighthTextView.setText("");
				if (strings[7] != null) {
					eighthTextView.append(strings[7]);
				}
				ninthTextView.setText("");
				if (strings[8] != null) {
					ninthTextView.append(strings[8]);
				}

				break;
			default:
				break;

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wd1);
		context = WdzlActivity.this;
		Ee.getInstance().addActivity(this);
		image = (LinearLayout) findViewById(R.id.ii);
		image.setVisibility(View.GONE);

		// Both flags are cleared before the load thread starts, so the wait loop begins with no
		// result and no failure.
		loadResult = null;
		waitCount = 0;
		firstTextView = (TextView) findViewById(R.id.TextView14);
		secondTextView = (TextView) findViewById(R.id.TextView12);
		thirdTextView = (TextView) findViewById(R.id.TextView10);
		fourthTextView = (TextView) findViewById(R.id.TextView08);
		fifthTextView = (TextView) findViewById(R.id.TextView06);
		sixthTextView = (TextView) findViewById(R.id.TextView03);
		seventhTextView = (TextView) findViewById(R.id.TextView01);
		eighthTextView = (TextView) findViewById(R.id.TextView04);
		ninthTextView = (TextView) findViewById(R.id.TextView16);

		/* 加载动画 */
		image.setVisibility(View.VISIBLE);
		LinearLayout contactsButton = (LinearLayout) findViewById(R.id.btn2);
		contactsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(WdzlActivity.this, Txl.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});

		LinearLayout ll_menu = (LinearLayout) findViewById(R.id.btn1);
		ll_menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(WdzlActivity.this, Xxzx.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		Button locationButton = (Button) findViewById(R.id.button1);
		locationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(WdzlActivity.this, Dw.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		LinearLayout serviceButton = (LinearLayout) findViewById(R.id.btn3);
		serviceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(WdzlActivity.this, Fwzx.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});

		TextView returnButton = (TextView) findViewById(R.id.Button03);
		returnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WdzlActivity.this.finish();
			}
		});

		// 当界面加载时读取数据
		ProfileLoadThread profileLoadThread = new ProfileLoadThread();
		// Started after every view is bound, so the handler never meets a null field when a
		// message arrives.
		profileLoadThread.start();

	}

	/**
	 * Shows a fixed short-duration connection-failure message through the application context.
	 */
	public void showToast() {
		// Toast是一种短信息提示框
		Toast toast = Toast.makeText(getApplicationContext(), "连接失败",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Builds one request map with id 3 and stores the "aaa" list from the reply in profileValues.
	 */
	class ProfileRequestThread extends Thread {
		public void run() {

			state = 0;
			int id = 3;
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("xm", Xx.pupilName);
			map.put("id", id);
			map.put("xx", queryCode);
			map.put("rd", MainActivity.userID);
			map.put("xh", Xx.xh);
			list.add(map);

			// 下面有第一次异常捕获
			try {
				// 如果中途网络断掉，在这里就会产生一个异常
				List<HashMap<String, Object>> mList = TCPListSendAndReceive
						.SendAndReceive(list);
				// If the reply holds several maps, the "aaa" list of the last one wins.
				for (HashMap<String, Object> m : mList) {
					profileValues = (List<String>) m.get("aaa");
				}
			} catch (Exception e) {
				// 由于刚才发生了异常，所以就不执行上面的代码，直接从这里开始
				// 再调用一次SendAndReceive方法
				e.printStackTrace();

				// 下面有第二次异常捕获
				try {
					// Same request list resent once. A second failure leaves profileValues unchanged.
					List<HashMap<String, Object>> mList = TCPListSendAndReceive
							.SendAndReceive(list);
					for (HashMap<String, Object> m : mList) {
						profileValues = (List<String>) m.get("aaa");
					}
				} catch (Exception e1) {
					// 第二次如果还是出错，就通知等待线程取值失败，重试只会尝试一次
					e1.printStackTrace();
					// Lets the waiting thread leave its loop; the early return keeps loadResult
					// null, so the failure path follows.
					waitCount = 10;
					return;
				}
			}
			// Set only once a reply came, so the waiting thread takes the success path.
			loadResult = "sdsd";

		}
	}

	// 开启一个新的线程读取数据
	class ProfileLoadThread extends Thread {
		public void run() {

			ProfileRequestThread profileRequestThread = new ProfileRequestThread();
			profileRequestThread.start();

			// 忙等待，直到子线程有结果时(loadResult!=null)向下继续
			while ((waitCount != 10 && loadResult == null)) {
				;
			}
			// Success is judged by loadResult alone, so a result set by the request thread is
			// shown even when waitCount also changed.
			if (loadResult != null) {
				// Copied out one by one by position. Message 1 reads indices 0 to 8, so the
				// array holds at least nine entries; missing ones stay null.
				strings = new String[Math.max(profileValues.size(), 9)];
				// For example, with five values, indices 0 to 4 are copied and 5 to 8 stay null,
				// so the handler clears those fields and leaves them blank.
				int j = profileValues.size();
				for (int i = 0; i < j; i++) {
					strings[i] = profileValues.get(i);
				}
				// The array is complete before this call, because the main thread reads strings
				// only after handling the message.
				handler.sendEmptyMessage(1);

			} else {

				// 没有结果就向主线程发送消息，取值失败
				handler.sendEmptyMessage(0);

			}

		}
	}

}
