/*
 * Shows a record's seven fields, read from static Qj values, including the reply and reply time,
 * with no reply controls. The three bottom buttons start Txl, Fwzx or Xxzx with a fade transition
 * and keep this screen on the back stack. The return label only finishes this screen.
 */
package com.example.teach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Qjck1 extends Activity {
	
		private Intent intent ;
		private TextView valueView1;
		private TextView valueView2;
		private TextView valueView3;
		private TextView valueView4;
		private TextView valueView5;
		private TextView valueView6;
		private TextView valueView7;
		String selectedOpinion =null;
		int flag =0;
		int counter = 0;
		String result = null ; 
		String reason = null ;
		
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.qjck1);	
			//添加Activity到堆栈中
			Ee.getInstance().addActivity(this);
			flag = 0;
			counter = 0;
			// Each view is cleared and then given the Qj value, so the text reflects Qj's state at
			// creation and is not refreshed if those values change later.
			valueView1= (TextView) findViewById(R.id.c);
			valueView1.setText("");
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
			valueView6= (TextView) findViewById(R.id.h);
			valueView6.setText("");
			// View h shows Qj.selectedReply and view i shows Qj.selectedReplyTime.
			valueView6.append(Qj.selectedReply);
			valueView7= (TextView) findViewById(R.id.i);
			valueView7.setText("");
			valueView7.append(Qj.selectedReplyTime);
			LinearLayout txlButton = (LinearLayout) findViewById(R.id.btn2);
			txlButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// A new Intent is stored in the shared field on each click; the three bottom
					// buttons differ only in their target class and share the alpha_in/alpha_out
					// animation pair.
					intent = new Intent();
					intent.setClass(Qjck1.this,Txl.class);
					startActivity(intent);
					overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
				}
			});
			LinearLayout fwzxButton = (LinearLayout) findViewById(R.id.btn3);
			fwzxButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					intent = new Intent();
					intent.setClass(Qjck1.this, Fwzx.class);
					startActivity(intent);
					overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
				}
			});
			LinearLayout xxzxButton = (LinearLayout) findViewById(R.id.btn1);
			xxzxButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					intent = new Intent();
					intent.setClass(Qjck1.this,Xxzx.class);
					startActivity(intent);
					overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
				}
			});
			TextView returnView = (TextView) findViewById(R.id.tv_return);
			returnView.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// Unlike Qjck, which starts Qj before finishing, this only finishes, returning
					// to whichever activity lies beneath it on the back stack.
					finish();
				}
			});
			
					}
			}
