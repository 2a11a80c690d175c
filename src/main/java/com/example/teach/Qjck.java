/*
 * Shows a record's fields, read from static Qj values, and sends a reply made of the opinion
 * chosen in a spinner and a typed reason over TCP. Pressing the reply button shows the ii layout
 * and starts ReplyWaitThread. That thread starts ReplySendThread and spins until the sender sets
 * result or sets counter to 5. It then posts message 0 or 1 to replyHandler, which runs on the
 * main thread to hide the ii layout and show a toast. On success it also returns to Qj.
 */
package com.example.teach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.tool.TCPListSendAndReceive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Qjck extends Activity {
	
	private Intent intent ;
	private TextView valueView1;
	private TextView valueView2;
	private TextView valueView3;
	private TextView valueView4;
	private TextView valueView5;
	/**
	 * Stays null until the spinner listener reports a selection; it is sent as "qjdf".
	 */
	String selectedOpinion =null;
	/**
	 * Only ever set to 0 in this class; it is sent as "xx".
	 */
	private int flag =0;
	/**
	 * ReplySendThread sets this to 5 when it finishes without a result, which ends ReplyWaitThread's wait.
	 */
	volatile int counter = 0;
	/**
	 * Becomes non-null once the server reply contains at least one row. ReplyWaitThread resets it to
	 * null after a success.
	 */
	private volatile String result = null ; 
	String reason = null ;
	private LinearLayout image;
	private Spinner spinner;
	private final String[] opinionOptions = { "同意", "不同意"};
	private ArrayAdapter<String> adapter;
	private EditText reasonInput ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qjck);	
		image = (LinearLayout) findViewById(R.id.ii);
		image.setVisibility(View.GONE);
		flag = 0;
		//添加Activity到堆栈中
		Ee.getInstance().addActivity(this);
		reasonInput = (EditText) findViewById(R.id.editText1);
		counter = 0;
		valueView1= (TextView) findViewById(R.id.c);
		valueView1.setText("");
		// Each view is cleared and then given the matching Qj static value, so the screen shows
		// whatever Qj held when this activity was created.
		valueView1.append(Qj.selectedStudentName);
		valueView2= (TextView) findViewById(R.id.d);
		valueView2.setText("");
		valueView2.append(Qj.selectedReason);
		valueView3= (TextView) findViewById(R.id.e);
		valueView3.setText("");
		valueView3.append(Qj.selectedStartTime);
		valueView4= (TextView) findViewById(R.id.f);
		valueView4.setText("");
		valueView4.append(Qj.selectedEndTime);
		valueView5= (TextView) findViewById(R.id.g);
		valueView5.setText("");
		valueView5.append(Qj.selectedStatus);
		
		
		//初始化下拉列表框
		spinner = (Spinner) findViewById(R.id.spinner1);
		// 将可选内容与ArrayAdapter类相连接
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, opinionOptions);
		// 设置下来列表框的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将显示的列表框加入到下拉列表框的显示单元中
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Copies the chosen string from opinionOptions verbatim, so the server receives
				// either of those two literal values.
				selectedOpinion = adapter.getItem(arg2);              
	             
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
		
			}
			});
		spinner.setVisibility(View.VISIBLE);
		LinearLayout txlButton = (LinearLayout) findViewById(R.id.btn2);
		txlButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(Qjck.this,Txl.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		LinearLayout fwzxButton = (LinearLayout) findViewById(R.id.btn3);
		fwzxButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(Qjck.this, Fwzx.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		LinearLayout xxzxButton = (LinearLayout) findViewById(R.id.btn1);
		xxzxButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(Qjck.this,Xxzx.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		TextView returnView = (TextView) findViewById(R.id.tv_return);
		returnView.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(Qjck.this,Qj.class);
				startActivity(intent);
				// Starts Qj anew and finishes this screen, which is the same exit the success path
				// in replyHandler takes.
				finish();
			}
		});
		
		Button replyButton = (Button) findViewById(R.id.button3);
		replyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// counter is reset before each attempt so that a 5 left by an earlier failed reply
				// does not end the new wait at once. The reason is read here on the UI thread so
				// that the worker threads only handle a plain string.
				counter =0;
				reason = reasonInput.getText().toString();
				ReplyWaitThread replyWait = new ReplyWaitThread();
				replyWait.start();
				image.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views; what 0 means success and 1 means failure.
	 */
	private Handler replyHandler = new Handler(){  
        public void handleMessage(Message msg) {   //handle included parameters msg
        	switch(msg.what) {
        	case 0:
        		image.setVisibility(View.GONE);
        		showReplySucceeded();
                intent = new Intent();
                intent.setClass(Qjck.this,Qj.class);
                startActivity(intent);
                finish();
        		
        		break;
        	case 1:
        		image.setVisibility(View.GONE);
        		showReplyFailed();
        		break;
        	}
        }
    };
	public void showReplySucceeded()
	{
		Toast toast = Toast.makeText(getApplicationContext(), "批复成功", Toast.LENGTH_SHORT);   
		toast.show();  
	}
	public void showReplyFailed()
	{
		Toast toast = Toast.makeText(getApplicationContext(), "批复失败请重试", Toast.LENGTH_SHORT);   
		toast.show();  
	}
		
		class ReplySendThread extends Thread
		{
			public void run()
			{
				// The request is a single map in a one-element list, carrying the teacher name,
				// record id, opinion, reason, flag and MainActivity.userID under the keys below.
				int requestId = 19;
				List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("xm", MainActivity.teacherName);
				map.put("qj", "sd");
				map.put("df", "sd");
				map.put("id", requestId);
				map.put("qjid", Qj.selectedRecordId);
				map.put("qjdf", selectedOpinion);
				map.put("qjly", reason);
				map.put("id", requestId);
				map.put("xx", flag);
				map.put("rd", MainActivity.userID);
				list.add(map);
				List<HashMap<String, Object>> mList = null;
				try {
					// Any returned row sets result, while an empty list leaves it null. For
					// example, a reply with 2 rows sets result twice to the same value. A
					// first-call exception followed by an empty list leaves result null and leads
					// to counter = 5.
					mList = TCPListSendAndReceive.SendAndReceive(list);
					for (HashMap<String, Object> map1 : mList) {
						
						
						result = "aaa";
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// After the first call throws, the same list is sent once more; a second
						// exception is only printed.
						mList = TCPListSendAndReceive.SendAndReceive(list);
						
						for (HashMap<String, Object> map1 : mList) {	
							
							result = "aaa";
						}
						
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				// 没有得到结果时结束等待循环，显示失败提示
				if (result == null) {
					// Ends ReplyWaitThread's wait loop, which then reports failure.
					counter = 5;
				}
			}
		}
		class ReplyWaitThread extends Thread
		{
			public void run()
			{
				// The sender is started here rather than from the click handler, so the busy loop
				// below also runs off the UI thread.
				ReplySendThread replySend = new ReplySendThread();
				replySend.start();
				// Busy-waits without sleeping until the sender sets result (success) or sets
				// counter to 5 (no result).
				while (counter != 5) {
					if (result != null) {						
						break;
					}
					continue;
				}
				if (result != null) {
					// Cleared so that a later reply from this activity starts again from null.
					result = null ;
					replyHandler.sendEmptyMessage(0);
				}
				else{
					replyHandler.sendEmptyMessage(1);
				}
				
			
			}
		}
		
}
