/*
 * Composes and publishes a task. initView binds the widgets and click handlers, initData fills the
 * class and course spinners from MainActivity's shared lists and restores form state from the
 * intent, and onClick checks the form and publishes. Without a photo, ReleaseTaskThread sends the
 * task directly. With a photo, TcpUploadFile sends the file first and ReturnListener starts
 * ReleaseTaskThread only after a successful reply. Every outcome ends as a message code in
 * TaskHandler, which hides the loading overlay and shows a toast. photoPath, the two spinner
 * positions and the text fields are the state these paths share.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The anonymous Handler assigned to TaskHandler holds a reference to this activity, and this
 * annotation silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class TaskReleaseActivity extends Activity implements View.OnClickListener {

	// 界面
	private Context ctx;
	private LinearLayout ll_loading;
	private TextView tv_return, tv_release, tv_photo;
	private EditText et_title, et_content;
	private ImageView iv_photo;
	private Spinner spinner_class, spinner_curriculum;
	private List<String> curriculumList = new ArrayList<String>();
	// 数据
	private ArrayAdapter<String> curriculumAdapter;
	private DisplayImageOptions mOptions;// 图片加载配置项
	/**
	 * A null photoPath means no image is attached. This decides which publish path onClick takes,
	 * and the long-press dialog resets it to null.
	 */
	private String photoPath = null, title = null, content = null,
			isPhotoActivity = null;
	private ImageLoader mLoader = ImageLoader.getInstance();
	/**
	 * Both are indexes into MainActivity's lists: with classPosition 2 and curriculumPosition 1,
	 * the task goes to teachClassID.get(2) with course curriculum.get(2).get(1).
	 */
	private int curriculumPosition, classPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_release);
		AppManager.getInstance().addActivity(this);
		new MenuHelper(this);
		ctx = this;
		initView();
		initData();
	}

	/** 初始化数据 */
	private void initData() {
		// 初始化加载图片需要用到的
		mLoader.init(ImageLoaderConfiguration.createDefault(this));
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// With no classes, neither spinner gets an adapter, and the positions keep 0 or whatever
		// the intent supplies.
		if (MainActivity.teachClass != null && MainActivity.teachClass.size() > 0) {
			ArrayAdapter<String> classAdapter = new ArrayAdapter<String>(
					ctx, R.layout.list_spinner_home, R.id.tv_home_spinner,
					MainActivity.teachClass);
			spinner_class.setAdapter(classAdapter);
			spinner_class.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
							// The course list is looked up by the same index as the class, so
							// teachClass and curriculum must stay aligned entry for entry.
							curriculumList = MainActivity.curriculum.get(position);
							curriculumAdapter.clear();
							for (String item : curriculumList)
								curriculumAdapter.add(item);
							curriculumAdapter.notifyDataSetChanged();
							classPosition = position;
						}
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
			// The adapter starts with the first class's courses, which matches the class spinner's
			// initial selection at 0.
			curriculumList = MainActivity.curriculum.get(0);
			curriculumAdapter = new ArrayAdapter<String>(ctx,
					R.layout.list_spinner_home, R.id.tv_home_spinner,
					new ArrayList<String>(curriculumList));
			spinner_curriculum.setAdapter(curriculumAdapter);
			spinner_curriculum
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int position, long arg3) {
							curriculumPosition = position;
						}
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
		}
		et_content.addTextChangedListener(new textChanged());
		// 判断是否是从选择图片界面跳转过来
		title = getIntent().getStringExtra("title");
		content = getIntent().getStringExtra("content");
		curriculumPosition = getIntent().getIntExtra("curriculumPosition", 0);
		classPosition = getIntent().getIntExtra("classPosition", 0);
		photoPath = getIntent().getStringExtra("photoPath");
		isPhotoActivity = getIntent().getStringExtra("isPhotoActivity");
		// The keys read above are the same ones the tv_photo branch puts into its intent. The form
		// is restored only when isPhotoActivity is exactly "yes"; otherwise the extras are read
		// but the widgets keep their defaults.
		if (isPhotoActivity != null && isPhotoActivity.equals("yes")) {
			try {
				et_title.setText(title);
				et_content.setText(content);
				spinner_class.setSelection(classPosition);
				spinner_curriculum.setSelection(curriculumPosition);
				if (photoPath != null)
					mLoader.displayImage("file://" + photoPath, iv_photo,
							mOptions);
			} catch (Exception e) {
				e.printStackTrace();
			}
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
						// Once photoPath is cleared, the next publish takes the text-only path, so
						// content becomes required again.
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
				return false;
			}
		});
	}

	/** 初始化组件 */
	private void initView() {
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		tv_return = (TextView) findViewById(R.id.tv_return);
		et_title = (EditText) findViewById(R.id.et_title);
		et_content = (EditText) findViewById(R.id.et_content);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		tv_release = (TextView) findViewById(R.id.tv_release);
		spinner_class = (Spinner) findViewById(R.id.spinner_class);
		spinner_curriculum = (Spinner) findViewById(R.id.spinner_curriculum);
		tv_photo = (TextView) findViewById(R.id.tv_photo);
		tv_return.setOnClickListener(this);
		tv_release.setOnClickListener(this);
		tv_photo.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_return:// 返回按钮
			startActivity(new Intent(ctx, TaskSeeActivity.class));
			break;
		case R.id.tv_release:// 发布按钮
			// A title counts as missing only when it is empty or a single space. A title of two
			// spaces passes this check.
			if (et_title.getText().toString() != null
					&& !et_title.getText().toString().equals("")
					&& !et_title.getText().toString().equals(" ")) {
				// Content may be left empty only when a photo is attached, because the photo's
				// name then fills the content field.
				if (photoPath == null) {
					if (et_content.getText().toString() == null
							|| et_content.getText().toString().equals("")
							|| et_content.getText().toString().equals(" ")) {
						Toast.makeText(ctx, "请输入内容或添加图片", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// The overlay stays visible until some TaskHandler message arrives, so each branch
				// below must end in one message.
				ll_loading.setVisibility(View.VISIBLE);
				if (photoPath == null) {
					Thread thread = new Thread(new ReleaseTaskThread());
					thread.start();
				} else {
					TcpUploadFile uploadFile = new TcpUploadFile();
					uploadFile.setReturnListener(new ReturnListener());
					try {
						uploadFile.clientSend(MainActivity.tcpIP,
								MainActivity.uploadFilePort, new File(photoPath));
					} catch (Exception e) {
						e.printStackTrace();
						// An upload that fails to start still sends 1003, so the overlay is hidden
						// and the user sees the retry toast.
						TaskHandler.sendEmptyMessage(1003);
					}
				}
			} else {
				Toast.makeText(ctx, "标题不能为空", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_photo:
			// The current form travels with the photo request so it can come back through the same
			// extras initData reads.
			Intent intent = new Intent(ctx, PhotoActivity.class);
			intent.putExtra("choice", "TaskReleaseActivity");
			intent.putExtra("title", et_title.getText().toString());
			intent.putExtra("content", et_content.getText().toString());
			intent.putExtra("photoPath", photoPath);
			intent.putExtra("curriculumPosition", curriculumPosition);
			intent.putExtra("classPosition", classPosition);
			startActivity(intent);
			break;
		}
	}

	/** 发布作业任务线程 */
	class ReleaseTaskThread implements Runnable {
		@Override
		public void run() {
			// The message is taken before any work so that every path sends exactly one. If the
			// outer catch fires, what is set to 1003.
			Message msg = TaskHandler.obtainMessage();
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mk", "4");
				map.put("xn", MainActivity.schoolYear);
				map.put("xq", MainActivity.semester);
				map.put("bs", AppManager.getDate());
				map.put("xg", "1");
				map.put("cxfb", "0");
				map.put("fbdbjid",
						MainActivity.teachClassID.get(classPosition));
				// The course name is looked up through classPosition first, so a stale
				// curriculumPosition from another class's list can point past the end. That throws
				// into the outer catch.
				map.put("kcmc", MainActivity.curriculum.get(classPosition)
						.get(curriculumPosition));
				map.put("zybt", et_title.getText().toString());
				if (photoPath == null)
					map.put("zynr", et_content.getText().toString());
				else {
					// Takes the file name between the last '/' and the last '.', and the suffix
					// after that dot: "/sdcard/a/b.jpg" gives "b" and "jpg". A path with no dot
					// after its last slash throws here, the outer catch takes it, and the
					// message goes out with what 1003.
					String photoName = photoPath.substring(photoPath.lastIndexOf("/") + 1, photoPath.lastIndexOf("."));
					String suffix = photoPath.substring(photoPath
							.lastIndexOf(".") + 1);
					map.put("zynr", photoName);
					map.put("type", suffix);
				}
				map.put("jsid", MainActivity.userID);
				try {
					// A reply such as "<r><jg>fbcg</jg></r>" yields returnStr "fbcg" and code
					// 1000. If "<jg>" is absent, the start index becomes -1 + 4 = 3 while the end
					// index is -1, so substring throws and the inner catch sets 1003.
					String result = TCPNewSendAndReceive.SendAndReceive(map);
					if (result != null) {
						String returnStr = result.substring(
								result.lastIndexOf("<jg>") + "<jg>".length(),
								result.lastIndexOf("</jg>"));
						System.out
								.println("发布作业结果：“”“”“”“”“”“”“" + returnStr);
						if (returnStr.equals("fbcg")) {
							msg.what = 1000;
						} else {
							msg.what = 1001;
						}
					} else {
						// A null reply from SendAndReceive is kept apart as 1002, though
						// TaskHandler shows the same toast for it as for 1001 and 1003.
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
			// This sends once on every path, because both catches only set msg.what.
			msg.sendToTarget();
		}

	}

	Handler TaskHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The overlay is hidden first for every code, including unknown ones that fall to
			// default.
			ll_loading.setVisibility(View.GONE);
			try {
				switch (msg.what) {
				case 1000:
					Toast.makeText(ctx, "发布成功", Toast.LENGTH_SHORT).show();
					// Only code 1000 leaves the screen. Failures keep the form filled so the user
					// can retry.
					startActivity(new Intent(ctx, TaskSeeActivity.class));
					break;
				case 1001:
					Toast.makeText(ctx, "网络不好，请重试", Toast.LENGTH_SHORT).show();
					break;
				case 1002:
					Toast.makeText(ctx, "网络不好，请重试", Toast.LENGTH_SHORT).show();
					break;
				case 1003:
					Toast.makeText(ctx, "网络不好，请重试", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "网络不好，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * This watcher reacts only after each edit. touch_flag is never read in this class.
	 */
	class textChanged implements TextWatcher {
		int touch_flag = 0;

		@Override
		public void afterTextChanged(Editable et) {
			// The soft input mode is reapplied on every edit, so the window resizes around the
			// keyboard while content is typed.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// A content length over 255 only shows an error on the field. The text is neither cut
			// nor blocked from publishing.
			if (et.length() > 255) {
				et_content.setError("已达输入最大限度");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/** 上传回调 */
	class ReturnListener implements TcpUploadFile.ServiceReturnListener {
		@Override
		public void onReturn(String data) {
			data.substring(0,6);
			// A reply must start with "result", and "result0" means the upload succeeded. Any
			// other prefix counts as a failed upload. A reply shorter than six characters throws
			// before this check.
			if (data.subSequence(0, 6).equals("result")) {
				// Only a reply of exactly "result0" counts as success: "result00" or "result0 " go
				// to the failure branch. On success, the task is published on a new thread with
				// the photo's name and suffix in place of content.
				if (data.substring(6).equals("0")) {
					Thread thread = new Thread(new ReleaseTaskThread());
					thread.start();
				} else {// 上传失败
					Message msg = TaskHandler.obtainMessage();
					msg.what = 1001;
					msg.sendToTarget();
				}
			} else {
				// A reply that does not start with "result" gets the same 1001 code as a failed
				// upload, so both show the retry toast.
				TaskHandler.sendEmptyMessage(1001);
			}
		}
	}
}
