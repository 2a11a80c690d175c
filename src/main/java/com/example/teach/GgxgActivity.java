/*
 * Lets the user edit a notice's title, summary and content, prefilled from GgActivity's static
 * fields, and submit the edit over TCP. Pressing save copies the three texts into fields and
 * starts WaitThread. WaitThread launches SendThread and polls the volatile sendResult once a
 * second, while SendThread sets it when the server answers. WaitThread then posts 0 or 1 to
 * resultHandler, which hides the waiting view and shows the matching toast on the UI thread. Three
 * bottom buttons open other screens, and the return label closes this one.
 */
package com.example.teach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.tool.TCPListSendAndReceive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GgxgActivity extends Activity {
	private LinearLayout image;
	private EditText titleEdit,summaryEdit,contentEdit;
	private Intent intent;
	/**
	 * Sent as "xx" in the request; it is reset to 0 in onCreate and not changed anywhere else in
	 * this class.
	 */
	private int itemKind = 0;
	/**
	 * Snapshot of the three editors taken on the UI thread at save time, so SendThread reads plain
	 * strings rather than views.
	 */
	String title, summary, content;
	int retryCount = 0;
	Runnable runnable = null;
	/**
	 * SendThread sets this to non-null once a reply with at least one entry arrives, and null
	 * means no success yet; volatile so WaitThread's polling loop sees that write.
	 */
	private volatile String sendResult = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ggxg);
		sendResult = null;
		itemKind = 0;
		image = (LinearLayout) findViewById(R.id.ii);
		// The waiting view stays hidden until save is pressed; resultHandler hides it again when
		// the outcome is known.
		image.setVisibility(View.GONE);
		Ee.getInstance().addActivity(this);
		LinearLayout w_btn2 = (LinearLayout) findViewById(R.id.btn2);
		w_btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(GgxgActivity.this, Txl.class);// 创建跳转
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		LinearLayout w_btn3 = (LinearLayout) findViewById(R.id.btn3);
		w_btn3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(GgxgActivity.this, Fwzx.class);// 创建跳转
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		LinearLayout w_btn1 = (LinearLayout) findViewById(R.id.btn1);
		w_btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(GgxgActivity.this, Xxzx.class);// 创建跳转
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		TextView returnButton = (TextView) findViewById(R.id.tv_return);
		returnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GgxgActivity.this.finish();
			}
		});
		// The null check runs first so equals is never called on null; the match is case-sensitive
		// and exact.
		if (MainActivity.pupil != null && MainActivity.pupil.equals("MIDDlE")) {
			returnButton.setText("学校公告");
		}
		
		titleEdit = (EditText)findViewById(R.id.editText1);
		summaryEdit = (EditText)findViewById(R.id.EditText01);
		contentEdit = (EditText)findViewById(R.id.EditText02);
		// The watcher flags content longer than 255 characters.
		contentEdit.addTextChangedListener(new textChanged());
		// The editors start empty, so appending prefills them with GgActivity's static values.
		titleEdit.append(GgActivity.e);
		summaryEdit.append(GgActivity.f);
		contentEdit.append(GgActivity.c);
	   
		Button saveButton = (Button)findViewById(R.id.button1);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				title = titleEdit.getText().toString();
				summary = summaryEdit.getText().toString();
				content = contentEdit.getText().toString();
				// Each press starts its own WaitThread, which in turn starts a SendThread, so the
				// network call never runs on the UI thread.
				WaitThread waitThread= new WaitThread();
				waitThread.start();
				image.setVisibility(View.VISIBLE);//设置等待图片出现
			}
		});
	}
	
	public void showSaved() {
		  //Toast.LENGTH_SHORT在一段时间后关闭 
		Toast toast = Toast.makeText(getApplicationContext(), "修改成功",Toast.LENGTH_SHORT );
		toast .show(); 
	}  
	  
	
	public void showSaveFailed() {
		  //Toast.LENGTH_SHORT在一段时间后关闭 
		Toast toast = Toast.makeText(getApplicationContext(), "修改失败请重试",Toast.LENGTH_SHORT );
		toast .show(); 
	} 
	
	/**
	 * Percent-encodes a string: letters and digits pass through, including non-ASCII letters
	 * because the Character tests are Unicode-aware. Other chars below 256 become % plus two
	 * lowercase hex digits, and the rest become %u plus their hex value with no padding. For
	 * example, "a b" gives "a%20b", a newline gives "%0a" and U+4E2D gives "%u4e2d".
	 */
	public static String escape(String src) {
        int i;
        char j;
        StringBuffer tmp = new StringBuffer();
        // Six chars per input char covers the longest output form, %u followed by four hex digits.
        tmp.ensureCapacity(src.length() * 6);
        for (i = 0; i < src.length(); i++) {
            j = src.charAt(i);
            if (Character.isDigit(j) || Character.isLowerCase(j)
                    || Character.isUpperCase(j))
                tmp.append(j);
            else if (j < 256) {
                tmp.append("%");
                // Pads values below 16 so they always take two hex digits, for example 10 becomes
                // "0a".
                if (j < 16)
                    tmp.append("0");
                tmp.append(Integer.toString(j, 16));
            } else {
                tmp.append("%u");
                tmp.append(Integer.toString(j, 16));
            }
        }
        return tmp.toString();
    } 
	
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only 0 (success) and 1 (failure) are handled; any other what value is ignored.
			switch (msg.what) {
			case 0:
				image.setVisibility(View.GONE);//信息出现等待图片消逝
				showSaved();
				GgxgActivity.this.finish();
				break;
			case 1:
				image.setVisibility(View.GONE);//信息出现等待图片消逝
				showSaveFailed();
				break;
			}
		}
	};

	class SendThread extends Thread {//发送信息
		public void run() {
			retryCount = 0;
			// Module code 12 goes into the request as "id".
			int moduleCode =12;
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", MainActivity.teacherName);// 用户名
			map.put("lydx", "");
			map.put("xx", itemKind);// 消息类型
			map.put("id", moduleCode);// 信息id
			// "sj" carries the same GgActivity.e value that was prefilled into the title editor.
			map.put("sj", GgActivity.e);// 信息公告时间
			map.put("bt", title);// 信息标题
			map.put("jj", summary);// 摘要
			map.put("ny", content);// 内容
			map.put("rd", MainActivity.userID);// 人
			list.add(map);
			// The send is tried at most twice: once, then once more if the first attempt throws.
			// If the retry also throws, sendResult stays null and WaitThread reports failure when
			// its wait runs out.
			try {
				List<HashMap<String, Object>> mList = TCPListSendAndReceive.SendAndReceive(list);
				// Any reply holding one or more entries counts as success, and the entries
				// themselves are not examined; an empty list leaves sendResult null.
				for(HashMap<String, Object> mMap:mList){
					sendResult="aa";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// 失败后再试一次
				try {
					List<HashMap<String, Object>> mList = TCPListSendAndReceive
							.SendAndReceive(list);
					for(HashMap<String, Object> mMap:mList){
						sendResult="aa";
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				
			} 
		}
	}
	
	class WaitThread extends Thread {//接收到结束等待
		public void run() {
			SendThread sendThread = new SendThread();
			sendThread.start();
			int polls = 0;
			// The loop ends as soon as a result arrives or after 10 one-second sleeps, so the wait
			// lasts roughly ten seconds.
			while (polls != 10 &&sendResult == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				polls++;
			}
			if (sendResult != null) {
				// The result is cleared so the next save starts from null.
				sendResult = null;
				// Message 0 makes the UI thread hide the waiting view, show the success toast and
				// finish; GgActivity is then started from this worker thread.
				resultHandler.sendEmptyMessage(0);
				Intent intent = new Intent();
				intent.setClass(GgxgActivity.this,GgActivity.class);
				GgxgActivity.this.startActivity(intent);// 跳转
				GgxgActivity.this.finish();
			} else {
				// On failure the activity stays open, so the user can press save again.
				resultHandler.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * Only afterTextChanged does any work; the other two callbacks are empty.
	 */
	class textChanged implements TextWatcher{
	  int touch_flag = 0;
	  @Override
	  public void afterTextChanged(Editable s) {
	   // Set on every change so the window resizes around the soft keyboard.
	   getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	   
	   // The limit only shows an error on the field; text past 255 characters is kept and still
	   // sent.
	   if(s.length()>255){  
		contentEdit.setError("已达输入最大限度");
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
