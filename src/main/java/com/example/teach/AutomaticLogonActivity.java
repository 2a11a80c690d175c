/*
 * Shows a switch for automatic login next to the same navigation buttons as the other pages. The
 * switch state is stored under AutomaticLogonSwitch in the private teachSharedPreferences file and
 * defaults to on when no value is saved. Each change is written back as soon as it happens.
 */
package com.example.teach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class AutomaticLogonActivity extends Activity implements
		OnClickListener {
	
	private TextView tv_return;
	private ToggleButton mTogBtn;
	private LinearLayout layoutBtn1,layoutBtn2,layoutBtn3;
	private SharedPreferences mSharedPreferences;
	private Context ctx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 绑定当前的activity
		AppManager.getInstance().addActivity(this);
		setContentView(R.layout.activity_automatic_logon);
		ctx=this;
		// The key read below is the saved setting, so renaming it sends every user back to the
		// default.
		mSharedPreferences = getSharedPreferences("teachSharedPreferences",
				Context.MODE_PRIVATE);
		//初始化组件
		initView();
	}
	
		private void initView() {
		
		tv_return = (TextView) findViewById(R.id.tv_return);
		mTogBtn = (ToggleButton) findViewById(R.id.mTogBtn);
		layoutBtn1 = (LinearLayout) findViewById(R.id.btn1);
		layoutBtn2 = (LinearLayout) findViewById(R.id.btn2);
		layoutBtn3 = (LinearLayout) findViewById(R.id.btn3);
		tv_return = (TextView) findViewById(R.id.tv_return);
		

		layoutBtn1.setOnClickListener(this);
		layoutBtn2.setOnClickListener(this);
		layoutBtn3.setOnClickListener(this);
		tv_return.setOnClickListener(this);
		
		/*
		 * 根据保存的数据设置开关
		 */
		//在第二个参数提供一个默认值，在不存在时为开关设置默认值
		mTogBtn.setChecked(mSharedPreferences.getBoolean("AutomaticLogonSwitch", true));
		//设置开关状态触发事件
		mTogBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				
				if(isChecked==true){
					editor.putBoolean("AutomaticLogonSwitch", true);
				}else{
					editor.putBoolean("AutomaticLogonSwitch", false);
				}
				// commit writes synchronously on the main thread, so the value is stored before
				// the method returns.
				editor.commit();
				
			}
		});
		
	}

	@Override
	public void onClick(View view) {
		// There is no default case, so clicks from any other view are ignored. The return link and
		// btn3 both open Fwzx.
		switch (view.getId()) {
		case R.id.tv_return:
			startActivity(new Intent(ctx,Fwzx.class));
			break;
		case R.id.btn1:
			startActivity(new Intent(ctx,Xxzx.class));
			break;
		case R.id.btn2:
			startActivity(new Intent(ctx,Txl.class));
			break;
		case R.id.btn3:
			startActivity(new Intent(ctx,Fwzx.class));
			break;
		}
		
	}
}
