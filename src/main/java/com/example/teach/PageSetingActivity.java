/*
 * Lets the user pick one of two interface versions with a single toggle. The choice is stored in
 * the private preferences file "teachSharedPreferences" under the key "Pupil". On creation the
 * activity binds its views and restores the toggle and label from the stored value. Only after
 * that does it attach the toggle listener, which writes "YOUNG" or "MIDDlE" both to preferences
 * and to MainActivity.pupil. The bottom buttons and the return label each start another activity
 * through onClick.
 */
package com.example.teach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

//进入此界面，用户需要设置适合孩子年龄的界面。
public class PageSetingActivity extends Activity implements View.OnClickListener {

	//LinearLayout (menuButton1,menuButton2,menuButton3)底部文字控件
	private LinearLayout menuButton1, menuButton2, menuButton3;
	//TextView （返回、版本显示）
	private TextView tv_return, tv_page;
	//ToggleButton 按钮控件
	private ToggleButton mTogBtn;

	private SharedPreferences mSharedPreferences;

	private Context ctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 添加Activity到堆栈
		Ee.getInstance().addActivity(this);
		//设置当前视图界面-后缀为xml的文件
		setContentView(R.layout.activity_page_seting);

		// 设置全局变量上下文为this
		ctx = this;
		// Opened once here and reused by both preference helpers, so it must be assigned before
		// initView reads the stored flag.
		mSharedPreferences = getSharedPreferences("teachSharedPreferences", MODE_PRIVATE);
		//找到控件，是和xml进行绑定
		initView();

	}

	/**
	 *  找到控件，是和xml进行绑定
	 */
	private void initView() {
		menuButton1 = (LinearLayout) findViewById(R.id.btn1);
		menuButton2 = (LinearLayout) findViewById(R.id.btn2);
		menuButton3 = (LinearLayout) findViewById(R.id.btn3);
		tv_return = (TextView) findViewById(R.id.tv_return);
		mTogBtn = (ToggleButton) findViewById(R.id.mTogBtn);
		tv_page = (TextView) findViewById(R.id.tv_page);

		menuButton1.setOnClickListener(this);
		menuButton2.setOnClickListener(this);
		menuButton3.setOnClickListener(this);
		tv_return.setOnClickListener(this);

		//获取本地标记信息
		if (null != getPupilSharedPreferences() && getPupilSharedPreferences().equals("MIDDlE")) {
			//切换开关
			mTogBtn.setChecked(false);
			// setChecked(false) runs before the listener is registered, so restoring the MIDDlE
			// state fires no callback and writes nothing back; for a null or "YOUNG" value the
			// toggle and label keep their layout state.
			tv_page.setText("中小学版");
		}

		//点击切换事件
		mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// The same string goes to preferences and to MainActivity.pupil, so the stored
				// value and the static field stay in step after each toggle.
				if (isChecked) {
					//幼儿园版
					tv_page.setText("幼儿园版");
					setPupilSharedPreferences("YOUNG");
					MainActivity.pupil = "YOUNG";
				} else {
					//中小学版
					tv_page.setText("中小学版");
					setPupilSharedPreferences("MIDDlE");
					MainActivity.pupil = "MIDDlE";
				}
			}
		});
	}
	/***
	 *    底部菜单切换
	 *
	 * */
	@Override
	public void onClick(View view) {
		// tv_return and btn3 both open Fwzx, btn1 opens Xxzx and btn2 opens Txl, each without
		// finishing this screen.
		switch (view.getId()) {
		case R.id.tv_return:
			//跳转到服务中心
			Intent intent = new Intent(ctx, Fwzx.class);
			startActivity(intent);
			break;
		//LinearLayout (家校之窗，通讯录，服务中心)
		// 跳转到学校首页

		case R.id.btn1:
			Intent intent1 = new Intent(ctx, Xxzx.class);
			startActivity(intent1);
			break;
		case R.id.btn2:
			Intent intent2 = new Intent(ctx, Txl.class);
			startActivity(intent2);
			break;
		case R.id.btn3:
			Intent intent3 = new Intent(ctx, Fwzx.class);
			startActivity(intent3);
			break;
		}
	}

	/**
	 * 记忆儿童版本标识MIDDlE OR YOUNG
	 */
	private void setPupilSharedPreferences(String pupil) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// commit writes synchronously on the calling UI thread, and its boolean result is not
		// checked.
		editor.putString("Pupil", pupil);
		editor.commit();
	}

	/**
	 * 获取本地标记-儿童版本MIDDlE OR YOUNG
	 */
	private String getPupilSharedPreferences() {
		// Returns null when the key has never been written, which is why initView checks for null
		// before comparing.
		String pupil = mSharedPreferences.getString("Pupil", null);
		return pupil;
	}
}
