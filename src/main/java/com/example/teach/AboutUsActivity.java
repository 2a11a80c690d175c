/*
 * Shows an about page with three bottom navigation buttons and a return link, each of which starts
 * another activity, plus a field for changing the server address. The field starts with
 * MainActivity.tcpIP. Pressing the change button copies the typed text into the static
 * MainActivity.tcpIP and MainActivity.udpIP fields, which other code reads, and echoes the text in
 * a toast.
 */
package com.example.teach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AboutUsActivity extends Activity implements OnClickListener {
	
	private TextView tv_about_us, tv_return;
	private LinearLayout layoutBtn1,layoutBtn2,layoutBtn3;
	private EditText et_ip;
	private Button btn_change;
	private Context ctx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 绑定当前的activity
		AppManager.getInstance().addActivity(this);
		setContentView(R.layout.activity_about_us);
		ctx=this;
		//初始化组件
		initView();
		
		System.out.println();
	}
	
	
	
	private void initView() {
		tv_about_us = (TextView) findViewById(R.id.tv_about_us);
		layoutBtn1 = (LinearLayout) findViewById(R.id.btn1);
		layoutBtn2 = (LinearLayout) findViewById(R.id.btn2);
		layoutBtn3 = (LinearLayout) findViewById(R.id.btn3);
		tv_return = (TextView) findViewById(R.id.tv_return);
		et_ip = (EditText) findViewById(R.id.et_ip);
		btn_change = (Button) findViewById(R.id.btn_changes);
		//测试ip的设置
		btn_change.setOnClickListener(this);
		// Seeding the field with the current TCP address means pressing change without editing
		// stores the same value again.
		et_ip.setText(MainActivity.tcpIP);

		layoutBtn1.setOnClickListener(this);
		layoutBtn2.setOnClickListener(this);
		layoutBtn3.setOnClickListener(this);
		tv_return.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {			
		// The return link and btn3 both open Fwzx, so they lead to the same page.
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
		case R.id.btn_changes:
			String ip=et_ip.getText().toString();
			try{
				// The text is stored exactly as typed, unparsed, into both fields. An empty field
				// stores an empty string.
				MainActivity.tcpIP=ip;
				MainActivity.udpIP= ip;
			}catch(Exception e){
				e.printStackTrace();
			}
			// The toast repeats the value just stored.
			Toast.makeText(ctx, ip, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

}
