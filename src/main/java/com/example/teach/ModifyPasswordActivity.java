/*
 * Changes the user's password. onClick checks the three fields locally, including matching the
 * original against the password saved in the "userInfo" preferences. ModifyPassword then sends
 * request mk 70 on a worker thread and puts the result code in msg.arg1 for mHandler on the main
 * thread. On code 0 the new password replaces the stored one, so the next local check uses it.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.Tool;

import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class ModifyPasswordActivity extends Activity implements View.OnClickListener{
	private TextView tv_complete,tv_return;
	private EditText et_original_pd,et_new_pd,et_new_pd_again;
	private Context ctx;
	private SharedPreferences spUser;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		AppManager.getInstance().addActivity(this);
		spUser = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		ctx = this;
		initView();
	}

	private void initView(){
		tv_complete = (TextView) findViewById(R.id.tv_complete);
		tv_return = (TextView) findViewById(R.id.tv_return);
		et_original_pd = (EditText) findViewById(R.id.et_original_pd);
		et_new_pd = (EditText) findViewById(R.id.et_new_pd);
		et_new_pd_again = (EditText) findViewById(R.id.et_new_pd_again);

		tv_complete.setOnClickListener(this);
		tv_return.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.tv_return:
			startActivity(new Intent(ctx, Fwzx.class));
			break;
		case R.id.tv_complete:
			et_original_pd.setError(null);
			et_new_pd.setError(null);
			et_new_pd_again.setError(null);
			String originalPassword = et_original_pd.getText().toString();
			String newPassword = et_new_pd.getText().toString();
			String newPasswordAgain = et_new_pd_again.getText().toString();
			// The checks run in a fixed order and only the first failure sets an error. For
			// example, an empty new password with a wrong original reports only "新密码不能为空", because
			// the original is compared only after all three fields pass the empty and
			// Tool.checkBox tests.
			if (originalPassword.length() == 0) {
				et_original_pd.setError("原始密码不能为空");
			}else if(Tool.checkBox(originalPassword)){
				et_original_pd.setError("原始密码不能有空格");
			}else if (newPassword.length() == 0) {
				et_new_pd.setError("新密码不能为空");
			}else if(Tool.checkBox(newPassword)){
				et_new_pd.setError("新密码不能有空格");
			}else if (newPasswordAgain.length() == 0) {
				et_new_pd_again.setError("再次输入新密码不能为空");
			}else if(Tool.checkBox(newPasswordAgain)){
				et_new_pd_again.setError("再次输入新密码不能有空格");
			}else if (!originalPassword.equals(spUser.getString("PASSWORD", ""))) {
				et_original_pd.setError("原始密码错误");
			}else if (!newPassword.equals(newPasswordAgain)) {
				et_new_pd_again.setError("两次输入的新密码不相同，请确认密码再输入");
			}else if (originalPassword.equals(newPassword)) {
				et_new_pd.setError("新密码和原始密码不能相同");
			}else{
				Thread thread = new Thread(new ModifyPassword());
				thread.start();
			}
			break;
		default:
			break;
		}

	}

	final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Only 0 and 1000 get a response; any other server code is ignored without a message.
			switch (msg.arg1) {
			case 0://修改成功
				SharedPreferences.Editor editor = spUser.edit();
				// Saving the new password keeps the PASSWORD preference in step with the server,
				// so the next change checks against it.
				editor.putString("PASSWORD", et_new_pd.getText().toString());
				editor.commit();
				Toast.makeText(ctx, "修改成功", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(ctx, Fwzx.class));
				break;
			case 1000://修改错误
				Toast.makeText(ctx, "修改错误，请重试", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	class ModifyPassword implements Runnable{

		@Override
		public void run() {
			Message msg = mHandler.obtainMessage();
			// Set to 1000 before the try, so an exception anywhere in building or sending the
			// request still reaches the handler as an error.
			msg.arg1 = 1000;
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mk", "70");
				map.put("bs", AppManager.getDate());			
				// The account name comes from the USER_NAME preference, and the passwords are read
				// from the fields at the time the thread runs.
				map.put("zh", spUser.getString("USER_NAME", ""));
				map.put("mm", et_original_pd.getText().toString());
				map.put("nmm", et_new_pd.getText().toString());
				String data = TCPNewSendAndReceive.SendAndReceive(map);
				if (data != null) {
					msg.arg1 = Tool.analysisData(data);
				}else{
					msg.arg1 = 1000;
				}
			} catch (Exception e) {
				msg.arg1 = 1000;
			}
			msg.sendToTarget();
		}

	}

}
