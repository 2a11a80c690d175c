/*
 * Wires the three shared menu buttons of whichever Activity is passed in. The constructor looks up
 * btn1, btn2 and btn3 in that Activity's layout and registers this object as their click listener,
 * and onClick starts Xxzx, Txl or Fwzx for the button pressed.
 */
package com.example.teach.tool;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.example.teach.Fwzx;
import com.example.teach.R;
import com.example.teach.Txl;
import com.example.teach.Xxzx;

//共用界面
public class MenuHelper  implements View.OnClickListener {
	private Activity mActivity;
	private LinearLayout menuItem1;
	private LinearLayout menuItem2;
	private LinearLayout menuItem3;

	/**
	 * Must run after the Activity has set a content view that contains btn1 to btn3; otherwise
	 * findViewById returns null and the setOnClickListener calls throw.
	 */
	public MenuHelper(Activity mActivity){
		this.mActivity = mActivity;
		this.menuItem1 = (LinearLayout)this.mActivity.findViewById(R.id.btn1);
		this.menuItem2 = (LinearLayout)this.mActivity.findViewById(R.id.btn2);
		this.menuItem3 = (LinearLayout)this.mActivity.findViewById(R.id.btn3);
		this.menuItem1.setOnClickListener(this);
		this.menuItem2.setOnClickListener(this);
		this.menuItem3.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btn1:
			mActivity.startActivity(new Intent(mActivity,Xxzx.class));
			break;
		case R.id.btn2:
			mActivity.startActivity(new Intent(mActivity,Txl.class));
			break;
		case R.id.btn3:
			mActivity.startActivity(new Intent(mActivity,Fwzx.class));
			break;
		}
	}
}
