/*
 * Lets a head teacher pick one of MainActivity.principalClass in a spinner, loads that class's
 * pupils off the main thread and lists names over numbers. Each selection bumps requestSeq and
 * starts a PupilListThread that captures the new value. The thread posts its result through
 * handler with that value in arg1, and handler drops any reply that no longer matches, so only the
 * latest selection fills the list. A row tap copies that pupil's fields into the public statics
 * before starting WdzlActivity.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.teach.tool.MenuHelper;
import com.example.teach.tool.TCPListSendAndReceive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 学生资料：选择班级和学生，打开该学生的资料页（WdzlActivity）。
 * The classes are the head teacher's (principalClass); the chosen class's pupils come with list
 * request id 3 and "bj". A tap keeps the pupil in the statics below for WdzlActivity and Dw.
 */
@SuppressLint("HandlerLeak")
public class Xx extends Activity {

	/** 所选学生姓名 */
	public static String pupilName;
	/** 所选学生学号 */
	public static String xh;
	/** 所选学生定位卡IMEI，没有时为"无" */
	public static String im;

	private LinearLayout image;
	private Spinner classSpinner;
	private ListView listView;
	/**
	 * Backs mAdapter and is changed only on the main thread, in handler.
	 */
	private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
	private SimpleAdapter mAdapter;
	/** 最近一次学生列表请求的序号 */
	private int requestSeq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xx);
		// Registers this screen so AppManager.exit() finishes it too; Ee inherits the static
		// getInstance().
		Ee.getInstance().addActivity(this);
		new MenuHelper(this);
		image = (LinearLayout) findViewById(R.id.ii);
		// Hidden until a request starts.
		image.setVisibility(View.GONE);
		findViewById(R.id.tv_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.listView1);
		mAdapter = new SimpleAdapter(this, mData, android.R.layout.two_line_list_item,
				new String[] { "xm", "xh" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pupilName = mData.get(position).get("xm");
				xh = mData.get(position).get("xh");
				im = mData.get(position).get("im");
				startActivity(new Intent(Xx.this, WdzlActivity.class));
			}
		});
		// Without classes no spinner adapter is set and no request is ever made.
		if (MainActivity.principalClass != null && MainActivity.principalClass.size() > 0) {
			classSpinner = (Spinner) findViewById(R.id.Spinner2);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.ts, MainActivity.principalClass);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			classSpinner.setAdapter(adapter);
			// The initial selection loads the first class.
			classSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					image.setVisibility(View.VISIBLE);
					// Makes every request still in flight stale.
					requestSeq++;
					new PupilListThread(MainActivity.principalClass.get(position)).start();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			Toast.makeText(this, "你没有绑定的班级可操作", Toast.LENGTH_SHORT).show();
		}
	}

	/** The pupils of a class: their names, numbers and IMEIs come back as the lists "xm", "xh", "im". */
	class PupilListThread extends Thread {
		private String className;
		private int seq;

		PupilListThread(String className) {
			this.className = className;
			// The constructor runs on the main thread right after requestSeq++, so seq is this
			// request's number; run() never reads requestSeq itself.
			this.seq = requestSeq;
		}

		@SuppressWarnings("unchecked")
		public void run() {
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("xm", MainActivity.teacherName);
			map.put("id", 3);
			map.put("bj", className);
			map.put("rd", MainActivity.userID);
			list.add(map);
			// null means the exchange failed, so the request is tried at most twice.
			List<HashMap<String, Object>> mList = TCPListSendAndReceive.SendAndReceive(list);
			if (mList == null) {
				// 重试一次
				mList = TCPListSendAndReceive.SendAndReceive(list);
			}
			// Stays null only when both attempts failed, which handler tells apart from an empty
			// list meaning the class has no pupils.
			List<Map<String, String>> pupils = null;
			if (mList != null) {
				pupils = new ArrayList<Map<String, String>>();
				for (HashMap<String, Object> m : mList) {
					List<String> names = (List<String>) m.get("xm");
					List<String> numbers = (List<String>) m.get("xh");
					List<String> imeis = (List<String>) m.get("im");
					// The reply holds parallel lists indexed together, and the loop length follows
					// "xm". For example, xm [A, B], xh [1, 2] and im [x, y] give rows {A,1,x} and
					// {B,2,y}. Rows from several reply maps are appended in order.
					for (int i = 0; names != null && i < names.size(); i++) {
						Map<String, String> pupil = new HashMap<String, String>();
						pupil.put("xm", names.get(i));
						pupil.put("xh", numbers.get(i));
						pupil.put("im", imeis.get(i));
						pupils.add(pupil);
					}
				}
			}
			handler.obtainMessage(0, seq, 0, pupils).sendToTarget();
		}
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// With class 1 chosen (seq 1) and then class 2 (seq 2), class 1's late reply has arg1
			// 1 and is dropped, leaving the indicator up for the pending request.
			if (msg.arg1 != requestSeq) {
				return;
			}
			image.setVisibility(View.GONE);
			// Cleared in both branches so a failed load leaves none of the previous class's pupils
			// showing.
			mData.clear();
			if (msg.obj == null) {
				Toast.makeText(Xx.this, "连接失败", Toast.LENGTH_SHORT).show();
			} else {
				mData.addAll((List<Map<String, String>>) msg.obj);
				if (mData.size() == 0) {
					Toast.makeText(Xx.this, "该班级没有学生", Toast.LENGTH_SHORT).show();
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	};
}
