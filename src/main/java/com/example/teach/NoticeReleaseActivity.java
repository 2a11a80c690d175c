/*
 * Lets a teacher pick from their classes, enter a title, an optional introduction and content, and
 * send the notice to each chosen class over TCP on a background thread. Each ClassInfo's
 * isSelected flag carries the state between steps. Before sending it holds the user's checkbox
 * choice, during sending it records whether that class succeeded, and after NoticeHandler runs it
 * marks the failed classes to resend. onClick narrows classItems to the chosen classes and
 * ReleaseNoticeThread sends one request per class. NoticeHandler then either moves on to
 * NoticeActivity or narrows classItems again to the failures.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 发布校园公告界面
 */
@SuppressLint("HandlerLeak")
public class NoticeReleaseActivity extends Activity implements View.OnClickListener {

	private TextView tv_return;
	private Context ctx;
	
	private EditText et_title, et_introduction, et_content;
	private ImageView iv_release;
	private ListView lv_class;
	private LinearLayout ll_loading;
	
	/**
	 * Backing list for ListViewAdapter. It is replaced rather than edited when a send starts and
	 * when results arrive, so the adapter reads this field on every call instead of keeping its
	 * own copy.
	 */
	private List<ClassInfo> classItems = new ArrayList<ClassInfo>();
	private ListViewAdapter listViewAdapter = new ListViewAdapter();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_notice);
		Ee.getInstance().addActivity(this);
		ctx = this;
		
		initView();
		initData();
	}

	private void initData() {
		// The header text changes only when MainActivity.pupil equals that exact string; a null
		// pupil keeps the layout's text.
		if (MainActivity.pupil != null && MainActivity.pupil.equals("MIDDlE")) {
			tv_return.setText("学校公告");
		}
		
		et_content.addTextChangedListener(new textChanged());
		
		// One unselected ClassInfo is made for each entry of MainActivity.teachClass, in the same
		// order. With an empty teachClass no rows are shown and the release button always stops at
		// the class check.
		List<String> classList = MainActivity.teachClass;
		for (int i = 0; i < classList.size(); i++) {
			ClassInfo info = new ClassInfo();
			info.setClassName(classList.get(i));
			classItems.add(info);
		}
		
		lv_class.setAdapter(listViewAdapter);
	}

	private void initView() {
		tv_return = (TextView) findViewById(R.id.tv_return);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		et_title = (EditText) findViewById(R.id.et_title);
		et_introduction = (EditText) findViewById(R.id.et_introduction);
		et_content = (EditText) findViewById(R.id.et_content);
		iv_release = (ImageView) findViewById(R.id.iv_release);
		lv_class = (ListView) findViewById(R.id.lv_class);
		
		tv_return.setOnClickListener(this);
		iv_release.setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_return:
			startActivity(new Intent(ctx, NoticeActivity.class));
			break;
		case R.id.iv_release:
			// Checks run in order: network, title, content, then class choice. Each failure shows
			// a toast and stops before anything is sent. The introduction may be empty.
			if (!Tool.isNetworkAvailable(this)) {
				Toast.makeText(ctx, "您的网络未打开，请连接网络", Toast.LENGTH_SHORT).show();
				break;
			}
			if (Tool.isNull(et_title.getText().toString())) {
				Toast.makeText(ctx, "标题不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			if (Tool.isNull(et_content.getText().toString())) {
				Toast.makeText(ctx, "内容不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			
			List<ClassInfo> list = new ArrayList<NoticeReleaseActivity.ClassInfo>();
			// Each checked class is unchecked here and moved to the send list, so its flag starts
			// false and the send thread can set it true only on success. Unchecked classes are
			// dropped from classItems.
			for (int i = 0; i < classItems.size(); i++) {
				ClassInfo info = classItems.get(i);
				if (info.isSelected()) {
					info.setSelected(false);
					list.add(info);
				}
			}
			// When no class is checked nothing has been cleared, so the list and its checkboxes
			// stay as they were.
			if (list.size() == 0) {
				Toast.makeText(ctx, "请选择班级", Toast.LENGTH_SHORT).show();
				break;
			} else {
				classItems = list;
				listViewAdapter.notifyDataSetChanged();
			}
			
			// The loading view stays visible until NoticeHandler hides it, after the thread has
			// tried every class.
			ll_loading.setVisibility(View.VISIBLE);
			Thread thread = new Thread(new ReleaseNoticeThread());
			thread.start();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 发布校园公告线程
	 *
	 */
	class ReleaseNoticeThread implements Runnable {

		@Override
		public void run() {
			// The message is obtained up front and sent once after the loop, however many classes
			// succeeded. Its contents are unused; only its arrival matters.
			Message msg = NoticeHandler.obtainMessage();
			try {
				for (int i = 0; i < classItems.size(); i++) {
					ClassInfo info = classItems.get(i);
					String name = info.getClassName();

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("mk", "12");
					map.put("bs", Ee.getDate());
					map.put("bjid", Ee.getInstance().takeClassNameGetID(name));
					map.put("cxfb", "1");
					map.put("xg", "1");
					// The text fields are read again for each class, so every class gets the same
					// title, content and introduction.
					map.put("bt", et_title.getText().toString());
					map.put("nr", et_content.getText().toString());
					// An introduction that Tool.isNull rejects is sent as an empty string rather
					// than left out.
					if (Tool.isNull(et_introduction.getText().toString())) {
						map.put("jj", "");
					} else {
						map.put("jj", et_introduction.getText().toString());
					}
					map.put("jsid", MainActivity.userID);

					try {
						String result = TCPNewSendAndReceive.SendAndReceive(map);
						if (result != null) {
							// The result is taken between the last "<jg>" and the last "</jg>".
							// For "<jg>ab</jg>" the start is 0 + 4 = 4 and the end is 6, giving
							// "ab". If a tag is missing, substring throws and the catch further
							// down skips the retry, so the class stays unsent.
							String returnStr = result.substring(
									result.lastIndexOf("<jg>") + 4,
									result.lastIndexOf("</jg>"));
							System.out
									.println("发布作业结果：“”“”“”“”“”“”“" + returnStr);
							// Only an exact "fbcg" result marks the class as sent. Any other text
							// leads to one more attempt with the same map.
							if (returnStr.equals("fbcg")) {
								info.setSelected(true);
							} else {
								//如果没有成功则再尝试一遍
								try {
									String result1 = TCPNewSendAndReceive
											.SendAndReceive(map);
									if (result1 != null) {
										String returnStrs = result1.substring(
												result1.lastIndexOf("<jg>") + 4,
												result1.lastIndexOf("</jg>"));
										System.out
												.println("发布作业结果：“”“”“”“”“”“”“" + returnStrs);
										if (returnStrs.equals("fbcg")) {
											info.setSelected(true);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							//如果没有成功则再尝试一遍
							try {
								String result1 = TCPNewSendAndReceive
										.SendAndReceive(map);
								if (result1 != null) {
									String returnStrs = result1.substring(
											result1.lastIndexOf("<jg>") + 4,
											result1.lastIndexOf("</jg>"));
									System.out
											.println("发布作业结果：“”“”“”“”“”“”“" + returnStrs);
									if (returnStrs.equals("fbcg")) {
										info.setSelected(true);
									} 
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			msg.sendToTarget();
		}
		
	}
	
	
	/**
	 * Handler-更新UI
	 */
	Handler NoticeHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {
			ll_loading.setVisibility(View.GONE);
			
			// The flags are inverted here. Classes still false have failed and become checked for
			// the next attempt, while classes set true have succeeded and are dropped.
			List<ClassInfo> list = new ArrayList<ClassInfo>();
			for (int i = 0; i < classItems.size(); i++) {
				ClassInfo info = classItems.get(i);
				if (!info.isSelected()) {
					info.setSelected(true);
					list.add(info);
				}
			}
			// An empty failure list means every class reported "fbcg", so the screen moves on to
			// NoticeActivity.
			if (list.size() == 0) {
				Toast.makeText(ctx, "发送成功", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(ctx, NoticeActivity.class));
			} else {
				// Pressing release again resends only these failures, because they are checked and
				// onClick collects checked items.
				classItems = list;
				Toast.makeText(ctx, "部分班级发送失败，再次点击发送公告发送", Toast.LENGTH_LONG).show();
				// Setting the adapter again redraws the list from the narrowed classItems.
				lv_class.setAdapter(listViewAdapter);
			}

		};
	};
	
	
	/**
	 * 输入框监听
	 *
	 */
	class textChanged implements TextWatcher {

		int touch_flag = 0;

		@Override
		public void afterTextChanged(Editable s) {
			// The soft input mode is set to adjust-resize on every edit of the content field.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// Past 255 characters only an error marker is shown. The text is not cut, and sending
			// is not blocked by this check.
			if (s.length() > 255) {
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
	
	
	/**
	 * 使用ListView显示班级
	 *
	 */
	class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Count and items come from classItems at call time, so replacing that field and then
			// notifying or re-setting the adapter shows the new list.
			return classItems.size();
		}

		@Override
		public Object getItem(int position) {
			return classItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			try {
				final ClassInfo info = classItems.get(position);
				
				// A fresh row is inflated on every call and convertView is not reused, so no
				// listener from an earlier row carries over.
				view = LayoutInflater.from(ctx).inflate(R.layout.item_class_choice, null);
				final TextView tv_class_name = (TextView) view.findViewById(R.id.tv_class_name);
				final CheckBox cb_selected = (CheckBox) view.findViewById(R.id.cb_selected);
				
				try {
					tv_class_name.setText(info.getClassName());
					// The checkbox is set from the flag before the listener is attached, so
					// restoring the state does not call back into info.
					if (info.isSelected()) {
						cb_selected.setChecked(true);
					} else {
						cb_selected.setChecked(false);
					}
					cb_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// The listener keeps info.isSelected in step with the checkbox, and
							// onClick reads that flag when collecting classes.
							if (isChecked) {
								info.setSelected(true);
							} else {
								info.setSelected(false);
							}
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

	}
	
	/**
	 * 班级信息JavaBean
	 *
	 */
	class ClassInfo {
		
		String className;
		/**
		 * Holds the user's choice before a send and the per-class send result after it; onClick
		 * and NoticeHandler switch between the two meanings.
		 */
		boolean isSelected;
		
		public String getClassName() {
			return className;
		}
		
		public void setClassName(String className) {
			this.className = className;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		
	}

}
