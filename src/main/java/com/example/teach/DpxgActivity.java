/*
 * Edits an existing comment. The form is filled from DpckActivity's static subject, student name
 * and content fields, and the rating comes from the "flowerNumber" intent extra. Submit runs
 * SubmitThread, which starts SendThread and polls the public static volatile resultFlag, then
 * reports through mHandler1. Message 0 shows a toast and finishes, and the worker thread opens
 * DpckActivity. Message 1 shows a failure toast. Unlike the posting form, an empty comment is
 * submitted as is, and the rating is sent as held even when the bar is hidden for "MIDDlE". The
 * return link only closes this screen.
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

public class DpxgActivity extends Activity implements OnClickListener{
	private TextView subjectView;
	private TextView studentNameView;
	private EditText commentInput;
	String commentText;
	String subjectName;
	private LinearLayout loadingLayout;
	private int seatNumber=0;
	int threadCounter=0;
	int waitCounter=0;
	private Intent intent;
	private int flowerNumber;
	/**
	 * The field is public and static, so every instance shares it and other classes can read it.
	 * onCreate and each successful submit reset it to null.
	 */
	public static volatile String resultFlag=null;
	String []defaultItems={" "};
	String []optionList;
	String []strings;
	String []strings1;
	String []strings2;
	Runnable runnable = null; 
	private RatingBar ratingBar= null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dpxg);
		// The previous rating defaults to 0 when the extra is missing.
		int oldFlowerNumber=getIntent().getIntExtra("flowerNumber", 0);
		resultFlag=null;
		seatNumber=0;
		loadingLayout = (LinearLayout) findViewById(R.id.ii);
		loadingLayout.setVisibility(View.GONE);
		
		Ee.getInstance().addActivity(this);
		ratingBar= (RatingBar) findViewById(R.id.rb_roomRatingBar);
		// The stored rating is loaded even when the next lines hide the bar, and submit sends that
		// value unchanged.
		ratingBar.setRating(oldFlowerNumber);
		if(MainActivity.pupil!=null){
			if(MainActivity.pupil.equals("MIDDlE")){
				ratingBar.setVisibility(View.GONE);
			}
		}
				LinearLayout btnContacts = (LinearLayout) this
						.findViewById(R.id.btn2);
				btnContacts.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						intent = new Intent();
						intent.setClass(DpxgActivity.this, Txl.class);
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
						intent.setClass(DpxgActivity.this, Fwzx.class);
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
						intent.setClass(DpxgActivity.this, Xxzx.class);
						startActivity(intent);
						overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
					}


				});
				

				TextView tvReturn = (TextView) findViewById(R.id.tv_return);
				tvReturn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Return only closes this screen, while the posting form instead opens
						// JsdpActivity.
						finish();
					}


				});
		
		// A tap on the root view clears the rating to 0 (see onClick).
		findViewById(R.id.traceroute_rootview).setOnClickListener(this);
		commentInput = (EditText) findViewById(R.id.EditText01);
		commentInput.addTextChangedListener(new textChanged());
		subjectView = (TextView) findViewById(R.id.TextView112);
		subjectView.setText("");
		subjectView.append(DpckActivity.selectedCurriculum);
		studentNameView = (TextView) findViewById(R.id.TextView04);
		studentNameView.setText("");
		studentNameView.append(DpckActivity.selectedName);
		
		// The old comment is appended into the field, so editing starts from the saved text.
		commentInput.append(DpckActivity.selectedContent);
		
	    Button submitButton=(Button) findViewById(R.id.button1);
	    submitButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				// There is no empty check here, so an empty field goes out as an empty "ny".
				commentText = commentInput.getText().toString();
				// The counter is reset so the wait loop in SubmitThread never begins at its exit
				// value of 10.
				waitCounter=0;
				// Truncates the rating to an int, so 4.5 stars is sent as "4".
				flowerNumber=(int)ratingBar.getRating();
				SubmitThread submitThread=new SubmitThread();
				submitThread.start();
				loadingLayout.setVisibility(View.VISIBLE);
			}
	    	
	    });
	    if(MainActivity.pupil!=null){
			if(MainActivity.pupil.equals("MIDDlE")){
				tvReturn.setText("学生点评");
			}
		}
	}

	public void showToast() {
    	Toast toast = Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT);
    	toast.show();
    }
	public void showToast1() {
    	Toast toast = Toast.makeText(getApplicationContext(), "修改失败请重试", Toast.LENGTH_SHORT);
    	toast.show();
    }
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.traceroute_rootview:
			ratingBar.setRating(0);
			break;
		}
	}
	
				/**
				 * Same send-then-retry-on-exception pattern as DpfbActivity, but the request
				 * carries "sj" and no "uid". Any non-empty reply sets resultFlag.
				 */
				class SendThread extends Thread{
					@Override
					public void run() {
						threadCounter=0;
						int typeId=2;
						List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("xm", MainActivity.teacherName);
						// The record is matched through DpckActivity's selected subject, time,
						// student id and name, not through values typed on this screen.
						map.put("km", DpckActivity.selectedCurriculum);
						map.put("xn", MainActivity.schoolYear);
						map.put("xq", MainActivity.semester);
						map.put("id", typeId);
						map.put("xx", seatNumber);
						map.put("pingjia", flowerNumber+"");
						map.put("sj", DpckActivity.selectedTime);
						map.put("xh", DpckActivity.selectedStudentId);
						map.put("xsxm", DpckActivity.selectedName);
						map.put("rd", MainActivity.userID);
						map.put("ny", commentText);
						list.add(map);
						try {
							List<HashMap<String,Object>> reply=TCPListSendAndReceive.SendAndReceive(list);
							// any returned entry counts as success
							for(HashMap<String,Object> hm:reply){
								resultFlag="aa";
							}
				}catch (Exception e) {
					e.printStackTrace();
					// The same list is sent a second time. A further failure is only logged, so
					// resultFlag stays null and the wait loop ends when this thread dies.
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
				 * Spins until resultFlag is set, the sender ends or waitCounter equals 10; submit
				 * resets waitCounter to 0 first.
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
						if(resultFlag!=null){
							// resultFlag is cleared before the next screen opens, so a later edit
							// starts from null.
							resultFlag=null;
							mHandler1.sendEmptyMessage(0);
							intent = new Intent();
							intent.setClass(DpxgActivity.this, DpckActivity.class);
							startActivity(intent);
							finish();
						}else{
							// This branch is reached when SendThread ended without any reply
							// entry, or when waitCounter equals 10.
							mHandler1.sendEmptyMessage(1);
						}
					}
				}
				/**
				 * The handler is built during construction on the main thread, so its cases may
				 * change views. Unlike the posting form, there is no message 2, because empty
				 * input is never rejected.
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
			            default:
			                break;  
			            }  
			        }  
			    };
			    
								    
			
			    /**
			     * This mirrors the posting form's watcher: it switches the window to resize mode
			     * for the keyboard and flags the field past 255 characters without trimming the
			     * text.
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
			 	       // For example, a 300-character comment shows the error but can still be
			 	       // submitted.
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
