/*
 * Serves as the attendance hub screen, where six clickable views each start another activity with
 * the same fade transition. The return text view goes to Xxzx and closes this screen. The single
 * intent field is only scratch space, reassigned by each click just before use. The return label's
 * text changes when MainActivity.pupil equals "MIDDlE".
 */
package com.example.teach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Kqgl extends Activity {
	
	/**
	 * Shared by all click handlers; each handler overwrites it first, so no value carries over
	 * between clicks.
	 */
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kqgl);
		Ee.getInstance().addActivity(this);
		LinearLayout tongxunluButton = (LinearLayout)findViewById(R.id.btn2);
		tongxunluButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				intent = new Intent();
				intent.setClass(Kqgl.this, Txl.class);
				startActivity (intent);  
				// Called right after startActivity so the fade pair replaces the default animation
				// for this switch; every entry below repeats the same pair.
				overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);  
				}
			});
		LinearLayout fuwuButton = (LinearLayout)findViewById(R.id.btn3);
		fuwuButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				intent = new Intent();
				intent.setClass(Kqgl.this, Fwzx.class);
				startActivity (intent);  
				overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);  
				}
			});
		LinearLayout xiaoyuanButton = (LinearLayout)findViewById(R.id.btn1);
		xiaoyuanButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				intent = new Intent();
				intent.setClass(Kqgl.this, Xxzx.class);
				startActivity (intent);  
				overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);  
				}
			});
		TextView tv_return=(TextView)findViewById(R.id.tv_return);
		tv_return.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				// Unlike the other entries, this one finishes Kqgl, so pressing back from Xxzx
				// does not return here.
				startActivity(new Intent(Kqgl.this, Xxzx.class));
				finish();
				}
			});
		// The null check comes first, so a missing pupil value simply keeps the label from the
		// layout.
		if(MainActivity.pupil!=null&&MainActivity.pupil.equals("MIDDlE"))
		{
			tv_return.setText("到校情况");
		}

		
		/**
		 * 快速入口-到校情况
		 */
		ImageButton lateButton = (ImageButton)findViewById(R.id.imageButton1);
		lateButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					intent = new Intent();
					// KqActivity and KqztActivity return by starting a new Kqgl, so this Kqgl
					// stays on the stack beneath them.
					intent.setClass(Kqgl.this, KqActivity.class);
					startActivity (intent);  
					overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);  
				}
			});
    	
		/**
		 * 快速入口-离校情况
		 */
		ImageButton earlyLeaveButton = (ImageButton)findViewById(R.id.imageButton2);
		earlyLeaveButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					intent = new Intent();
					intent.setClass(Kqgl.this, KqztActivity.class);
					startActivity (intent);  
					overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);  
					   }
			});
		
		/**
		 * 快速入口-请假情况
		 */
		ImageButton leaveButton = (ImageButton)findViewById(R.id.ImageButton02);
		leaveButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					intent = new Intent();
					intent.setClass(Kqgl.this, Qj.class);
					startActivity (intent);  
					overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);
					 }
			});
    }
}
