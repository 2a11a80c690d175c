/*
 * Builds a comment form whose class, subject and student labels come from static fields of
 * JsdpActivity, with the rating bar hidden when MainActivity.pupil equals "MIDDlE". Submit starts
 * SubmitThread, which starts SendThread and loops until SendThread sets the shared volatile
 * resultFlag or ends. SendThread packs the form and MainActivity's static name, term and user
 * fields into a one-map list, sends it through TCPListSendAndReceive, and tries a second time if
 * the first call throws. The outcome reaches the UI thread through mHandler1: message 0 means
 * success, 1 means failure and 2 means empty input. The bottom buttons open other screens, and the
 * return link goes back to JsdpActivity.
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
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.tool.TCPListSendAndReceive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DpfbActivity extends Activity implements OnClickListener{
	private TextView subjectView;
	private TextView classView;
	private TextView studentNameView;
	private EditText commentInput;
	String commentText;
	String jj;
	String s;
	private RatingBar rb_roomRatingBar;
	private LinearLayout loadingLayout;
	/**
	 * Sent as "xx". onCreate sets it to 0 and nothing in this class changes it.
	 */
	private int seatNumber=0;
	int threadCounter=0;
	int waitCounter=0;
	Runnable runnable = null; 
	
	/**
	 * SendThread writes this field and SubmitThread polls it from another thread, and volatile
	 * makes the write visible to the polling loop. A non-null value means a reply arrived.
	 */
	private volatile String resultFlag = null;
	private Intent intent;
	/**
	 * Holds the bar's rating, truncated to an int at submit, so 3.5 stars becomes 3.
	 */
	private int flowerNumber=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dpfb);
		resultFlag=null;
		seatNumber=0;
		// A tap anywhere on the root view clears the rating to 0 (see onClick).
		findViewById(R.id.traceroute_rootview).setOnClickListener(this);
		loadingLayout = (LinearLayout) findViewById(R.id.ii);
		// The loading view stays hidden until submit, and mHandler1 hides it again on message 0 or
		// 1.
		loadingLayout.setVisibility(View.GONE);
		rb_roomRatingBar  = (RatingBar) findViewById(R.id.rb_roomRatingBar);
		
		Ee.getInstance().addActivity(this);

		LinearLayout btnContacts = (LinearLayout) this
				.findViewById(R.id.btn2);
		btnContacts.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(DpfbActivity.this, Txl.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}

		});
		LinearLayout btnService = (LinearLayout) this
				.findViewById(R.id.btn3);
		btnService.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(DpfbActivity.this, Fwzx.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}

		});
		

		LinearLayout btnSchool = (LinearLayout) this
				.findViewById(R.id.btn1);
		btnSchool.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(DpfbActivity.this, Xxzx.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}


		});

		TextView tvReturn = (TextView) findViewById(R.id.tv_return);
		tvReturn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(DpfbActivity.this, JsdpActivity.class);
				startActivity(intent);
				// finish removes this form from the back stack, so leaving JsdpActivity does not
				// return here.
				finish();
			}


		});
		// When pupil equals "MIDDlE" the rating bar is hidden, and SendThread then sends "0" as
		// pingjia whatever the bar holds.
		if(MainActivity.pupil!=null){
			if(MainActivity.pupil.equals("MIDDlE")){
				rb_roomRatingBar.setVisibility(View.GONE);
			}
		}
		commentInput = (EditText) findViewById(R.id.EditText01);
		commentInput.addTextChangedListener(new textChanged());
		classView = (TextView) findViewById(R.id.TextView10);
		classView.setText("");
		classView.append(JsdpActivity.g);
		subjectView = (TextView) findViewById(R.id.TextView09);
		subjectView.setText("");
		
		subjectView.append(JsdpActivity.b);
		studentNameView = (TextView) findViewById(R.id.TextView07);
		studentNameView.setText("");
		studentNameView.append(JsdpActivity.c);
		
	    Button submitButton=(Button) findViewById(R.id.button1);
	    submitButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				commentText = commentInput.getText().toString();
				// An empty comment stops here with message 2 and starts no thread.
				if(commentText.length()<1){
					mHandler1.sendEmptyMessage(2);
				}else{
					// The counter is reset before the thread starts, so the wait loop never begins
					// at its exit value of 10.
					waitCounter=0;
					flowerNumber=(int)rb_roomRatingBar.getRating();
					SubmitThread submitThread=new SubmitThread();
					submitThread.start();
					loadingLayout.setVisibility(View.VISIBLE);
				}	
			}
	    	
	    });
		if(MainActivity.pupil!=null){
			if(MainActivity.pupil.equals("MIDDlE")){
				tvReturn.setText("学生点评");
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.traceroute_rootview:
			rb_roomRatingBar.setRating(0);
			break;
		}
	}
	
	class SendThread extends Thread{
		@Override
		public void run() {
			threadCounter=0;
			int typeId=2;
			// A fresh UUID is made on each run. The retry reuses the same map, so both attempts
			// carry the same "uid".
			UUID uuid = UUID.randomUUID();
			List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("xm", MainActivity.teacherName);
			map.put("km", JsdpActivity.b);
			map.put("xx", seatNumber);
			map.put("id", typeId);
			if(MainActivity.pupil!=null && MainActivity.pupil.equals("MIDDlE")){
				map.put("pingjia", "0");
			}else{
				map.put("pingjia", flowerNumber+"");
			}
			
			map.put("xq", MainActivity.semester);
			map.put("xn", MainActivity.schoolYear);
			map.put("xh", JsdpActivity.xh );
			map.put("sid", JsdpActivity.sid);
			map.put("xsxm", JsdpActivity.c);
			map.put("rd", MainActivity.userID);
			map.put("ny", commentText);
			map.put("uid", uuid);
			list.add(map);
			// If the first call throws, the same list is sent once more. A second failure is only
			// logged, resultFlag stays null, and SubmitThread reports failure once this thread
			// ends.
			try {
				// An empty reply list leaves resultFlag null, and that counts as failure.
				List<HashMap<String,Object>> reply=TCPListSendAndReceive.SendAndReceive(list);
				// any returned entry counts as success
				for(HashMap<String,Object> hm:reply){
					resultFlag="aa";
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					List<HashMap<String,Object>> reply=TCPListSendAndReceive.SendAndReceive(list);
					for(HashMap<String,Object> hm:reply){
						resultFlag="aa";
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				
			}	
		}
	}
	
	/**
	 * Starts the sender, then spins until resultFlag is set, the sender ends or waitCounter equals 10. Submit
	 * resets waitCounter to 0 before this thread starts.
	 */
	class SubmitThread extends Thread{
		@Override
		public void run() {
			SendThread sendThread=new SendThread();
			sendThread.start();
			// busy-wait until the send thread reports a reply or finishes
			while(true){
				if(waitCounter==10||resultFlag!=null||!sendThread.isAlive())
					break;
			}
			// On success the flag is cleared first, so a later submit starts from null. Message 0
			// is queued for the UI thread before DpckActivity starts.
			if(resultFlag!=null){
				resultFlag=null;
				mHandler1.sendEmptyMessage(0);
				Intent intent = new Intent();
				intent.setClass(DpfbActivity.this, DpckActivity.class);
				startActivity(intent);
				finish();
			}else{
				// This branch is reached when SendThread ended without any reply entry, or when
				// waitCounter equals 10.
				mHandler1.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * The handler is built while the activity is constructed on the main thread, so handleMessage
	 * runs there and may change views sent from the worker threads.
	 */
	private Handler mHandler1 = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case 0:
            	loadingLayout.setVisibility(View.GONE);
            	showToast();
            	finish();
                break;  
            case 1:
            	loadingLayout.setVisibility(View.GONE);
            	showToast1();
                break;
            case 2:
            	showToast2();
            	break;
            default:
                break;  
            }  
        }  
    };
    
    
    public void showToast() {
      	Toast toast = Toast.makeText(getApplicationContext(), "发布成功", Toast.LENGTH_SHORT);
      	toast.show();
      }
    public void showToast1() {
      	Toast toast = Toast.makeText(getApplicationContext(), "发布失败请重试", Toast.LENGTH_SHORT);
      	toast.show();
      }
    public void showToast2() {
      	Toast toast = Toast.makeText(getApplicationContext(), "输入不能为空", Toast.LENGTH_SHORT);
      	toast.show();
      }
    
    /**
     * Only afterTextChanged acts. It puts the window in resize mode for the keyboard and shows an
     * error on the field past 255 characters, without trimming or blocking the input.
     */
    class textChanged implements TextWatcher {
 	   int touch_flag = 0;

 	   @Override
 	   public void onTextChanged(CharSequence s, int start, int before, int count) {

 	   }

 	   @Override
 	   public void afterTextChanged(Editable s) {
 	       getWindow().setSoftInputMode(
 	               WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
 	       // For example, 256 characters shows the error and 255 does not.
 	       if (s.length() > 255) {
 	      	 commentInput.setError("已达输入最大限度");
 	       }
 	   }

 	   @Override
 	   public void beforeTextChanged(CharSequence s, int start, int count,
 	                                 int after) {

 	   }

    }
}
