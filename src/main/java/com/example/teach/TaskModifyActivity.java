/*
 * Activity that edits an existing task: it prefills the title, content and optional photo from
 * Intent extras, checks the input, then sends the change to the server over TCP. With no photo,
 * ReleaseTaskThread sends the change at once. With a photo, TcpUploadFile uploads the file first,
 * and ReturnListener starts ReleaseTaskThread only when the upload reply reports success. Every
 * outcome ends as a message with code 1000 to 1003 posted to TaskHandler, which hides the loading
 * overlay and reports the result. The photoPath and zyid fields are shared across these steps and
 * are read on the worker thread.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.tool.MenuHelper;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.TcpUploadFile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class TaskModifyActivity extends Activity implements View.OnClickListener {

	private TextView tv_return,tv_modify,tv_photo;

	private EditText et_title, et_content;

	private ImageView iv_photo;
	private LinearLayout ll_loading;

	
	/**
	 * Shared ImageLoader singleton; it must be initialised in initData before displayImage is
	 * called.
	 */
	private ImageLoader mLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;
	private Context ctx;
	
	/**
	 * A null photoPath selects the text-only request; a non-null one selects the
	 * upload-then-modify path.
	 */
	private String photoPath=null, title=null, content=null, zyid=null;
	
	/**
	 * Runs on the main thread, so worker threads and upload callbacks report here through message
	 * codes instead of touching toasts or activities themselves.
	 */
	Handler TaskHandler = new Handler()

	{

		@Override
		public void handleMessage(Message msg) {
			// Hidden first, so the overlay clears for every code, including unknown ones.
			ll_loading.setVisibility(View.GONE);
			try {
				switch (msg.what) {
				case 1000:
					Toast.makeText(ctx,"修改成功", Toast.LENGTH_SHORT).show();
					// Code 1000 is posted only when the server reply body equals "xgcg".
					startActivity(new Intent(ctx,TaskSeeActivity.class));
					break;
				// Code 1001 means the upload reply or the modify reply was not a success, 1002
				// means a null reply, and 1003 means an exception; all three show the same retry
				// toast.
				case 1001:
					Toast.makeText(ctx,"网络不好，请重试", Toast.LENGTH_SHORT).show();
					break;
				case 1002:
					Toast.makeText(ctx,"网络不好，请重试", Toast.LENGTH_SHORT).show();
					break;
				case 1003:
					Toast.makeText(ctx,"网络不好，请重试", Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "网络不好，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_task);
		AppManager.getInstance().addActivity(this);
		new MenuHelper(this);
		ctx=this;
		initView();
		initData();
	}
	
	
	private void initData() {
		mLoader.init(ImageLoaderConfiguration.createDefault(this));
		mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
		photoPath=getIntent().getStringExtra("photoPath");
		title=getIntent().getStringExtra("title");
		content=getIntent().getStringExtra("content");
		zyid=getIntent().getStringExtra("zyid");
	
		try {
			if (title!=null) {
				et_title.setText(title);
			}else {
				et_title.setText("");
			}
			// Content is shown only in text mode, because with a photo the request's xzynr field
			// carries the file name rather than typed text.
			if (content!=null && photoPath==null) {
				et_content.setText(content);
			}else {
				et_content.setText("");
			}
			if (photoPath!=null) {
				mLoader.displayImage("file://" +photoPath,iv_photo,mOptions);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		iv_photo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle("是否去除图片？");
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						iv_photo.setVisibility(View.GONE);
						// Clearing photoPath switches submission to the text-only path, so content
						// then becomes required.
						photoPath = null;
					}
				});
				builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		et_content.addTextChangedListener(new textChanged());
	}

	private void initView() {
		tv_return=(TextView) findViewById(R.id.tv_return);
		et_title=(EditText) findViewById(R.id.et_title);
		et_content=(EditText) findViewById(R.id.et_content);
		iv_photo=(ImageView) findViewById(R.id.iv_photo);
		tv_modify=(TextView) findViewById(R.id.tv_modify);
		tv_photo=(TextView) findViewById(R.id.tv_photo);
		ll_loading=(LinearLayout) findViewById(R.id.ll_loading);
		tv_return.setOnClickListener(this);
		tv_modify.setOnClickListener(this);
		tv_photo.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_return:
			startActivity(new Intent(ctx,TaskSeeActivity.class));
			break;
		case R.id.tv_modify:
			// Only an empty title or a title of exactly one space is rejected; "  " (two spaces)
			// passes.
			if (et_title.getText().toString()!=null && !et_title.getText().toString().equals("") && !et_title.getText().toString().equals(" ")) {	
				// A post needs either text content or a photo.
				if (photoPath==null && (et_content.getText().toString()==null||et_content.getText().toString().equals("") || et_content.getText().toString().equals(" ")) ) {
					Toast.makeText(ctx, "请输入内容或添加图片", Toast.LENGTH_SHORT).show();
				}else {
					// The overlay stays visible until TaskHandler receives a result code.
					ll_loading.setVisibility(View.VISIBLE);
					if (photoPath==null) {
						Thread thread = new Thread(new ReleaseTaskThread());
						thread.start();
					}else {
						TcpUploadFile uploadFile = new TcpUploadFile();
						uploadFile.setReturnListener(new ReturnListener());
						try {
							// The upload result arrives later through ReturnListener.onReturn. A
							// synchronous failure is posted as code 1003, so the overlay still
							// clears.
							uploadFile.clientSend(MainActivity.tcpIP, MainActivity.uploadFilePort, new File(photoPath));
						} catch (Exception e) {
							e.printStackTrace();
							Message msg = TaskHandler.obtainMessage();
							msg.what = 1003;
							msg.sendToTarget();
						}
					}				
				}
			}else{
				Toast.makeText(ctx, "标题不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_photo:
			Intent intent = new Intent(ctx,PhotoActivity.class);
			// Passes the current unsaved title, content, zyid and photoPath along, so these values
			// travel with the Intent.
			intent.putExtra("choice", "ModifyTaskActivity");
			intent.putExtra("title", et_title.getText().toString());
			intent.putExtra("content", et_content.getText().toString());
			intent.putExtra("zyid", zyid);
			intent.putExtra("photoPath", photoPath);
			startActivity(intent);
			break;
		}
	}

	class textChanged implements TextWatcher {

		int touch_flag = 0;

		@Override
		public void afterTextChanged(Editable s){
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// Shows an error at 256 or more characters but does not truncate, so longer text can
			// still be submitted.
			if (s.length() >255) {
				et_content.setError("已达输入最大限度");
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	}
	
	class ReturnListener implements TcpUploadFile.ServiceReturnListener{

		@Override
		public void onReturn(String data) {
			// Rejects short replies before subSequence(0, 6) and substring(6) are reached.
			if (data == null || data.length() < 6) {
				Message msg = TaskHandler.obtainMessage();
				msg.what = 1001;
				msg.sendToTarget();
				return;
			}
			// The reply must be at least six characters, "result" followed by the status, e.g.
			// "result0" means the upload succeeded. Replies with another prefix count as a
			// failed upload.
			if (data.subSequence(0, 6).equals("result")) {
				// Only exactly "0" after the prefix counts; "result00" or "result1" posts 1001.
				if (data.substring(6).equals("0")) {//上传成功
					Thread thread = new Thread(new ReleaseTaskThread());
					thread.start();
				}else {//上传失败
					Message msg = TaskHandler.obtainMessage();
					msg.what = 1001;
					msg.sendToTarget();
				}
			} else {
				Message msg = TaskHandler.obtainMessage();
				msg.what = 1001;
				msg.sendToTarget();
			}
		}
		
	}
	
	
	
	/**
	 * Builds the modify request and blocks on the TCP exchange, so it must run off the main
	 * thread. It posts exactly one message, because every branch sets msg.what before the final
	 * send.
	 */
	class ReleaseTaskThread implements Runnable {

		@Override
		public void run() {
			Message msg = TaskHandler.obtainMessage();
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mk", "4");
				map.put("bs", AppManager.getDate());
				map.put("xg", "0");
				map.put("cxfb", "0");
				map.put("zyid", zyid);
				map.put("xzybt", et_title.getText().toString());
				// The same check as in onClick decides the body: typed text in text mode, or the
				// uploaded file's name and extension in photo mode.
				if (photoPath==null) {
					map.put("xzynr", et_content.getText().toString());
				}else {
					// Takes the file name between the last "/" and the last ".", e.g.
					// "/sdcard/x/img.jpg" gives "img" and suffix "jpg". A path with no "." throws
					// here, the outer catch takes it, and the message goes out with what 1003.
					String photoName= photoPath.substring(photoPath.lastIndexOf("/")+1, photoPath.lastIndexOf("."));
					String suffix = photoPath.substring(photoPath.lastIndexOf(".")+1);
					map.put("xzynr", photoName);
					map.put("type", suffix);
				}
				map.put("jsid", MainActivity.userID);
				try {
					String result = TCPNewSendAndReceive.SendAndReceive(map);
					if (result != null) {
						// Takes the text between the last "<jg>" and the last "</jg>"; for
						// example, "...<jg>xgcg</jg>" gives "xgcg" and code 1000. A reply without
						// "</jg>" makes the end index -1, so substring throws and the inner catch
						// posts 1003.
						String returnStr = result.substring(result.lastIndexOf("<jg>") + 4,
								result.lastIndexOf("</jg>"));
						System.out.println("修改作业结果：“”“”“”“”“”“”“"+returnStr);
						if (returnStr.equals("xgcg")) {
							msg.what = 1000;
						} else {
							msg.what = 1001;
						}
					} else {
						msg.what = 1002;
					}
				} catch (Exception e) {
					msg.what = 1003;
					e.printStackTrace();
				}
			} catch (Exception e) {
				msg.what = 1003;
				e.printStackTrace();
			}
			// Sent whatever the outcome, so TaskHandler always hides the loading overlay.
			msg.sendToTarget();
		}
	}
}
