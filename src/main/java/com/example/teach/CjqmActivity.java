/*
 * Shows a teacher's student scores, loaded page by page from a TCP service, after the user picks a
 * class, a course and a subject. Each spinner choice starts a worker thread. The worker sends one
 * request map through TCPListSendAndReceive and stores the reply lists in shared fields. A second
 * thread busy-waits on the volatile flags readyFlag, replyFlag and waitCounter, then posts a
 * message to mHandler1 (first loads) or mHandler (further pages), which update the views on the
 * main thread. The chain runs class → course spinner → subject spinner → first page, and scrolling
 * to the bottom appends more pages.
 */
package com.example.teach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.tool.TCPListSendAndReceive;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CjqmActivity extends Activity implements View.OnClickListener {
	/**
	 * 1 lets a scroll to the bottom request another page; it is 0 while a page is loading and
	 * after a page comes back empty.
	 */
	int hasMorePages = 0;
	/**
	 * Sent as "gx". It is reset to 0 on each class, course or subject choice. For example, a
	 * subject pick sends gx 0, showing that page makes it 1, the next scroll sends gx 1, and a
	 * non-empty reply makes it 2.
	 */
	int pageIndex = 0;
	private List<String> numberList;
	/**
	 * Raised before every request and sent as "xx", so each request from this activity carries a
	 * larger number than the one before.
	 */
	private int requestCount = 0;
	/**
	 * Non-null only after CourseRequestThread has stored a reply. The further-page waiter started
	 * by mHandler polls it, and mHandler case 2 clears it.
	 */
	private volatile String replyFlag = null;
	private List<String> nameList;
	private List<String> scores;
	private int lastItem;
	private int count;
	private Context ctx;
	String className = null;

	/**
	 * Non-null once a request thread has stored its reply; the load threads spin until this or a
	 * failure. Its string value is never read.
	 */
	private volatile String readyFlag = null;
	/**
	 * Sent as "G". It stays null until a subject is picked and is cleared again when a new course
	 * is picked.
	 */
	private String subjectFilter = null;

	int resetCounter = 0;
	String unusedTextA = null;
	String unusedTextC = null;
	String unusedTextD = null;
	Runnable runnable = null;
	String[] km2 = null;
	String[] cj2 = null;
	String[] xsxm2 = null;
	private Spinner mSpinner;
	private ArrayAdapter mAdapter;
	private SimpleAdapter aAdapter;
	private SimpleAdapter dAdapter;
	private SimpleAdapter subjectAdapter;
	private ListView list;
	private Spinner courseSpinner;
	private Spinner subjectSpinner;
	private LinearLayout image;
	String[] numberArray, nameArray, scoreArray, allNumbers, allNames, allScores;
	ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> mData1 = new ArrayList<Map<String, Object>>();
	DatagramPacket packetIn;
	DatagramSocket ds = null;
	DatagramPacket dp2 = null;
	/**
	 * Only ever set to 0 or 10. A value of 10 marks that both attempts of a request failed, and it
	 * ends every busy-wait loop.
	 */
	volatile int waitCounter = 0;

	private List<String> courseNameList = new LinkedList<String>();
	private String[] courseNameArray;
	private String[] subjectNameArray;
	private String selectedCourse = null;
	private List<String> subjectNameList;

	private LinearLayout ll_school;
	private LinearLayout ll_mail_list;
	private LinearLayout ll_service;

	ArrayList<Map<String, Object>> mData3 = new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> mData4 = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cjqm);
		requestCount = 0;
		ctx = this;
		image = (LinearLayout) findViewById(R.id.ii);
		image.setVisibility(View.GONE);
		Ee.getInstance().addActivity(this);
		readyFlag = null;
		replyFlag = null;
		subjectFilter = null;
		courseSpinner = (Spinner) findViewById(R.id.Spinner01);
		subjectSpinner = (Spinner) findViewById(R.id.Spinner02);
		// Both adapters show the "xm" value of each map in mData3 or mData4; mHandler1 cases 2 and
		// 3 refill those lists.
		dAdapter = new SimpleAdapter(this, mData3, R.layout.adapter_item,
				new String[] { "xm" }, new int[] { android.R.id.text1 });
		subjectAdapter = new SimpleAdapter(this, mData4, R.layout.adapter_item,
				new String[] { "xm" }, new int[] { android.R.id.text1 });
		initView();
		TextView tvReturn = (TextView) findViewById(R.id.tv_return);
		tvReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				finish();
			}
		});

		list = null;
		mData.clear();
		mData1.clear();
		list = (ListView) findViewById(R.id.listView1);
		// Without at least one teaching class and one curriculum entry in MainActivity, onCreate
		// returns before the class spinner gets an adapter, so nothing is ever loaded.
		if (MainActivity.teachClass != null) {
			if (MainActivity.teachClass.size() > 0) {

			} else {

				return;
			}
		} else {

			return;

		}
		if (MainActivity.curriculum != null) {
			if (MainActivity.curriculum.size() > 0) {
			} else {

				return;
			}
		} else {

			return;

		}
		String[] classNames = new String[MainActivity.teachClass.size()];
		for (int i = 0; i < MainActivity.teachClass.size(); i++) {
			classNames[i] = MainActivity.teachClass.get(i);
		}
		mSpinner = (Spinner) findViewById(R.id.Spinner011);
		mAdapter = new ArrayAdapter<String>(this, R.layout.ts, classNames);
		// Each row shows "xm" on the first line and "xh" on the second, the two keys showFirstPage
		// and appendPage put into mData.
		aAdapter = new SimpleAdapter(this, mData,
				android.R.layout.two_line_list_item,
				new String[] { "xm", "xh" }, new int[] { android.R.id.text1,
						android.R.id.text2 });
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(mAdapter);

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// A new class resets the paging and flag state before its course list is
				// requested; the loading image stays visible until a handler hides it.
				className = (String) mAdapter.getItem(arg2);
				nameList = null;
				readyFlag = null;
				resetCounter = 0;
				pageIndex = 0;
				waitCounter = 0;

				// ClassLoadThread starts the request and waits for it, keeping both the network
				// call and the wait off the main thread.
				ClassLoadThread classLoadThread = new ClassLoadThread();
				classLoadThread.start();

				image.setVisibility(View.VISIBLE);

			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

	}

	private void initView() {
		ll_school = (LinearLayout) findViewById(R.id.btn1);
		ll_mail_list = (LinearLayout) findViewById(R.id.btn2);
		ll_service = (LinearLayout) findViewById(R.id.btn3);
		ll_school.setOnClickListener(this);
		ll_mail_list.setOnClickListener(this);
		ll_service.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Each of the three bottom buttons opens its own activity; the click id picks which one.
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.btn1:
			intent.setClass(ctx, Xxzx.class);
			break;
		case R.id.btn2:
			intent.setClass(ctx, Txl.class);
			break;
		case R.id.btn3:
			intent.setClass(ctx, Fwzx.class);
			break;
		default:
			break;
		}
		startActivity(intent);
	}

	class ClassLoadThread extends Thread {

		public void run() {

			// The request runs on its own thread while this thread polls the shared flags.
			ClassRequestThread requestThread = new ClassRequestThread();
			requestThread.start();

			// Wait until the request thread has stored a reply
			while (true) {
				// The loop spins without sleeping. It ends either on success, which asks mHandler1
				// to fill the course spinner, or when waitCounter reaches 10 after a failed
				// request.
				if (waitCounter == 10)
					break;
				if (readyFlag != null) {
					mHandler1.sendEmptyMessage(2);
					break;
				}
			}
			// Failure is reported through mHandler message 1, which shows the network toast and
			// hides the loading image.
			if (waitCounter == 10)
				mHandler.sendEmptyMessage(1);
		}
	}

	class ClassRequestThread extends Thread {
		public void run() {
			// Captures the class at send time. A reply is kept only while className is still the
			// same String object, compared with != and ==, not equals.
			final String requestedClass = className;
			resetCounter = 0;
			requestCount = requestCount + 1;
			int f = 1;
			// The request is a list holding one map; "id" is always 1 here, and "gx" and "xx"
			// carry the page and request counters.
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("bj", className);
			map.put("xn", MainActivity.schoolYear);
			map.put("xq", MainActivity.semester);
			map.put("xm", MainActivity.teacherName);
			map.put("id", f);
			map.put("gx", pageIndex);
			map.put("xx", requestCount);
			map.put("rd", MainActivity.userID);
			list.add(map);
			try {
				List<HashMap<String, Object>> reply = TCPListSendAndReceive
						.SendAndReceive(list);
				// If the class changed during the call, this returns without setting readyFlag, so
				// only the newer request can end the wait.
				if (requestedClass != className)
					return;
				for (HashMap<String, Object> m : reply) {
					scores = (List<String>) m.get("cj");
					nameList = (List<String>) m.get("km");
					numberList = (List<String>) m.get("xm");
					courseNameList = (List<String>) m.get("kcmc");
					subjectNameList = (List<String>) m.get("km11");

				}
			} catch (Exception e) {
				e.printStackTrace();
				// Retry once
				try {
					List<HashMap<String, Object>> reply = TCPListSendAndReceive
							.SendAndReceive(list);
					if (requestedClass != className)
						return;
					for (HashMap<String, Object> m : reply) {
						scores = (List<String>) m.get("cj");
						nameList = (List<String>) m.get("km");
						numberList = (List<String>) m.get("xm");
						courseNameList = (List<String>) m.get("kcmc");
						subjectNameList = (List<String>) m.get("km11");
					}
				} catch (Exception e2) {
					e2.printStackTrace();
					// A failure is marked only if its class is still selected, so a stale request
					// cannot end the newer request's wait.
					if (requestedClass == className)
						waitCounter = 10;
					return;
				}
			}
			// Set once either attempt has succeeded. Fields missing from the reply may still hold
			// null or earlier values.
			readyFlag = "sdf";
		}

	}

	/**
	 * Handles first loads on the main thread: 0 shows the first page of scores, 1 a connection
	 * failure, 2 fills the course spinner and 3 fills the subject spinner.
	 */
	private Handler mHandler1 = new Handler() {
		int lengh;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				image.setVisibility(View.GONE);
				// pageIndex goes up even when the page is empty; a new selection sets it back to
				// 0.
				pageIndex++;
				if (numberList != null && numberList.size() > 0) {
					Handler handler = new Handler();
					// The new Handler uses this thread's looper, the main one, so showFirstPage runs
					// after this message has been handled.
					handler.postDelayed(showFirstPage, 0);
					System.out.println("qqq");
					hasMorePages = 1;
				} else {
					mData.clear();
					aAdapter.notifyDataSetChanged();
					showToast1();
					hasMorePages = 0;
				}
				// The adapter and scroll listener are set again on every first-page load, which
				// replaces the earlier listener.
				list.setAdapter(aAdapter);
				list.setOnScrollListener(new AbsListView.OnScrollListener() {

					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// lastItem equals count when the last row is visible. For example, first
						// item 5, 10 visible and 15 in total gives 15 == 15.
						lastItem = firstVisibleItem + visibleItemCount;
						count = totalItemCount;
					}

					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// Load the next page once the list is scrolled to the bottom
						if (lastItem == count) {
							if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
								if (hasMorePages == 1) {
									readyFlag = null;
									replyFlag = null;
									image.setVisibility(View.VISIBLE);
									// mHandler message 0 requests the next page using the current
									// pageIndex.
									mHandler.sendEmptyMessage(0);
								}

							}

						}

					}

				});
				break;
			case 1:
				image.setVisibility(View.GONE);
				showToast();
				break;
			case 2:
				// A reply without "kcmc" leaves no course list, so the load just stops here.
				if (courseNameList == null) {
					image.setVisibility(View.GONE);
					break;
				}
				mData3.clear();
				// The list is copied into courseNameArray because the course listener looks up the
				// chosen name by spinner position.
				courseNameArray = new String[courseNameList.size()];
				for (int j = 0; j < courseNameList.size(); j++) {
					courseNameArray[j] = courseNameList.get(j);

				}
				lengh = courseNameArray.length;
				for (int i = 0; i < lengh; i++) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("xm", courseNameArray[i]);
					mData3.add(item);
				}

				courseNameList = null;
				courseSpinner.setAdapter(dAdapter);
				courseSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {
								subjectFilter = null;
								pageIndex = 0;
								replyFlag = null;
								readyFlag = null;
								waitCounter = 0;
								// The subject filter is cleared, so this course request is sent
								// with "G" null.
								selectedCourse = courseNameArray[arg2];

								CourseLoadThread courseLoadThread = new CourseLoadThread();
								courseLoadThread.start();

								image.setVisibility(View.VISIBLE);

							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {

							}
						});

				break;
			// Fills the subject spinner from the "km11" list of the course reply. Picking a
			// subject reloads page 0 with that filter through SubjectLoadThread.
			case 3:
				if (subjectNameList == null) {
					image.setVisibility(View.GONE);
					break;
				}
				mData4.clear();
				subjectNameArray = new String[subjectNameList.size()];
				for (int j = 0; j < subjectNameList.size(); j++) {
					subjectNameArray[j] = subjectNameList.get(j);

				}
				lengh = subjectNameArray.length;
				for (int i = 0; i < lengh; i++) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("xm", subjectNameArray[i]);
					mData4.add(item);
				}

				courseNameList = null;
				subjectSpinner.setAdapter(subjectAdapter);
				subjectSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {
								pageIndex = 0;
								replyFlag = null;
								readyFlag = null;
								waitCounter = 0;
								subjectFilter = subjectNameArray[arg2];

								SubjectLoadThread subjectLoadThread = new SubjectLoadThread();
								subjectLoadThread.start();

								image.setVisibility(View.VISIBLE);

							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {

							}
						});
				// Case 3 hides the loading image itself. Case 2 leaves it visible, so the
				// indicator stays up across the whole class → course → subject chain.
				image.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Same wait as ClassLoadThread, but success asks mHandler1 to fill the subject spinner
	 * (message 3).
	 */
	class CourseLoadThread extends Thread {

		public void run() {
			CourseRequestThread requestThread = new CourseRequestThread();
			requestThread.start();

			while (true) {
				if (waitCounter == 10)
					break;
				if (readyFlag != null) {
					mHandler1.sendEmptyMessage(3);
					break;
				}
			}
			if (waitCounter == 10)
				mHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Same request as ClassRequestThread plus the selected course ("km") and the subject filter
	 * ("G"). It also sets replyFlag, which mHandler waits on when loading a further page.
	 */
	class CourseRequestThread extends Thread {
		public void run() {
			// Unlike ClassRequestThread, this request does not check whether the selection
			// changed: any reply overwrites the shared lists, and a second failure always sets
			// waitCounter to 10.
			resetCounter = 0;
			requestCount = requestCount + 1;
			int f = 1;
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("km", selectedCourse);
			map.put("bj", className);
			map.put("xn", MainActivity.schoolYear);
			map.put("xq", MainActivity.semester);
			map.put("xm", MainActivity.teacherName);
			map.put("id", f);
			map.put("gx", pageIndex);
			map.put("xx", requestCount);
			map.put("G", subjectFilter);
			map.put("rd", MainActivity.userID);
			list.add(map);
			try {
				List<HashMap<String, Object>> reply = TCPListSendAndReceive
						.SendAndReceive(list);
				for (HashMap<String, Object> m : reply) {
					scores = (List<String>) m.get("cj");
					nameList = (List<String>) m.get("km");
					numberList = (List<String>) m.get("xm");
					courseNameList = (List<String>) m.get("kcmc");
					subjectNameList = (List<String>) m.get("km11");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Retry once
				try {
					List<HashMap<String, Object>> reply = TCPListSendAndReceive
							.SendAndReceive(list);
					for (HashMap<String, Object> m : reply) {
						scores = (List<String>) m.get("cj");
						nameList = (List<String>) m.get("km");
						numberList = (List<String>) m.get("xm");
						courseNameList = (List<String>) m.get("kcmc");
						subjectNameList = (List<String>) m.get("km11");
					}
				} catch (Exception e2) {
					e2.printStackTrace();
					waitCounter = 10;
					return;
				}
			}
			// readyFlag ends the load-thread loops, and replyFlag ends the further-page wait in
			// mHandler.
			readyFlag = "sdf";
			replyFlag = "sdf";
		}
	}

	/**
	 * Sends the same course request, but its success leads to mHandler1 message 0. The reply is
	 * therefore shown as a fresh first page with the chosen subject filter and pageIndex 0.
	 */
	class SubjectLoadThread extends Thread {
		public void run() {
			CourseRequestThread requestThread = new CourseRequestThread();
			requestThread.start();

			while (true) {
				if (waitCounter == 10)
					break;
				if (readyFlag != null) {
					mHandler1.sendEmptyMessage(0);
					break;
				}
			}
			if (waitCounter == 10)
				mHandler.sendEmptyMessage(1);
		}
	}

	public void showToast1() {

		Toast toast = Toast.makeText(getApplicationContext(), "无新成绩",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	public void showToast() {

		Toast toast = Toast.makeText(getApplicationContext(), "连接失败",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Handles further pages: 0 starts a request for the page at pageIndex, 2 acts on its result
	 * and 1 shows the network toast. The load threads also send 1 when a first load fails.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:

				// Reset so that an earlier failure does not end the new wait at once.
				waitCounter = 0;
				// Cleared while this page loads so scrolling cannot start a second request.
				hasMorePages = 0;
				CourseRequestThread requestThread = new CourseRequestThread();
				requestThread.start();
				new Thread() {
					public void run() {
						// Wait off the main thread until the next page has been received
						while (true) {
							// Spins like the load threads. Either condition ends it, and case 2
							// then uses replyFlag to tell success from failure.
							if (waitCounter == 10 || replyFlag != null) {
								break;
							}
						}
						mHandler.sendEmptyMessage(2);
					}
				}.start();
				break;
			// Sent once the next page has arrived or the wait has ended.
			case 2:

				// A null replyFlag here means the wait ended because waitCounter reached 10, that
				// is, the request failed.
				if (replyFlag != null) {

					if (numberList != null
							&& numberList.size() > 0) {
						hasMorePages = 1;
						// Posting appendPage through a new main-thread Handler runs it after this
						// message, once replyFlag and pageIndex have been updated.
						Handler handler = new Handler();
						handler.postDelayed(appendPage, 0);
						replyFlag = null;
						pageIndex++;
						image.setVisibility(View.GONE);

					} else {

						// An empty page stops scroll loading until a new selection resets the
						// state.
						hasMorePages = 0;
						showToast1();
						image.setVisibility(View.GONE);
					}

				} else {
					// Set back to 1 after a failure, so a later scroll retries the same pageIndex,
					// which was not raised.
					hasMorePages = 1;
					showToast();
					image.setVisibility(View.GONE);
				}

				break;
			case 1:
				Toast.makeText(ctx, "网络不好，请重试", Toast.LENGTH_SHORT).show();
				image.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Builds the rows for the first page. Rows are counted by nameList ("km"), so
	 * numberList and scores need at least as many entries. Each row pairs the "km" entry with
	 * the "xm" entry at the same index, and a null score shows as "无".
	 */
	Runnable showFirstPage = new Runnable() {
		int lengh;

		public void run() {

			// mData is cleared before the null check, so a missing list leaves the score list
			// empty after the notify below.
			mData.clear();
			if (numberList != null && nameList != null && scores != null) {
				numberArray = new String[numberList.size()];
				for (int i = 0; i < numberList.size(); i++) {
					numberArray[i] = numberList.get(i);
				}
				nameArray = new String[nameList.size()];
				for (int i = 0; i < nameList.size(); i++) {
					nameArray[i] = nameList.get(i);
				}
				scoreArray = new String[scores.size()];
				for (int i = 0; i < scores.size(); i++) {
					scoreArray[i] = scores.get(i);
				}
				lengh = nameArray.length;
				for (int i = 0; i < lengh; i++) {

					Map<String, Object> item = new HashMap<String, Object>();
					item.put("xm", "姓名:" + nameArray[i] + "\t\n" + "学号:" + numberArray[i]);
					// A null score shows through the placeholder text in the else branch.
					if (scoreArray[i] != null) {
						item.put("xh", "成绩:" + scoreArray[i]);
					} else {
						item.put("xh", "成绩:无");
					}
					mData.add(item);
				}
				// Cleared so appendPage and the page handlers can tell whether a new reply has
				// arrived.
				numberList = null;
				nameList = null;
				scores = null;
			}
			aAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Appends a page to the rows already shown. It needs showFirstPage to have filled numberArray,
	 * nameArray and scoreArray first. For example, 20 rows shown plus a 20-row page gives arrays of
	 * 40, and all 40 rows are rebuilt.
	 */
	Runnable appendPage = new Runnable() {
		int lengh;

		public void run() {

			// Any of the three reply lists being null ends the run here; all three must come from
			// the same new reply.
			mData.clear();
			if (numberList != null) {
				if (nameList != null) {
					if (scores != null) {
					} else {
						return;
					}

				} else {

					return;
				}
			} else {

				return;
			}
			// Append the new page to the rows already shown
			allNumbers = new String[numberList.size() + numberArray.length];
			for (int i = 0; i < numberArray.length; i++) {
				allNumbers[i] = numberArray[i];
			}
			for (int i = numberArray.length, p = 0; i < numberList.size()
					+ numberArray.length; i++, p++) {
				allNumbers[i] = numberList.get(p);
			}
			allNames = new String[nameList.size() + nameArray.length];
			for (int i = 0; i < nameArray.length; i++) {
				allNames[i] = nameArray[i];
			}
			for (int i = nameArray.length, p = 0; i < nameList.size()
					+ nameArray.length; i++, p++) {
				allNames[i] = nameList.get(p);
			}
			allScores = new String[scores.size() + scoreArray.length];
			for (int i = 0; i < scoreArray.length; i++) {
				allScores[i] = scoreArray[i];
			}
			for (int i = scoreArray.length, p = 0; i < scoreArray.length
					+ scores.size(); i++, p++) {
				allScores[i] = scores.get(p);
			}

			// numberArray, nameArray and scoreArray now hold every page loaded so far, ready for the
			// next append.
			numberArray = allNumbers;
			nameArray = allNames;
			scoreArray = allScores;
			lengh = nameArray.length;
			// Rows are again counted by nameArray, so the combined number and score arrays need at
			// least that many entries.
			for (int i = 0; i < lengh; i++) {

				Map<String, Object> item = new HashMap<String, Object>();
				item.put("xm", "姓名:" + nameArray[i] + "\t\n" + "学号:" + numberArray[i]);
				if (scoreArray[i] != null) {
					item.put("xh", "成绩:" + scoreArray[i]);
				} else {
					item.put("xh", "成绩:无");
				}
				mData.add(item);
			}
			// The lists are cleared after the rebuild, so the next append only runs once a new
			// reply fills them again.
			aAdapter.notifyDataSetChanged();
			numberList = null;
			nameList = null;
			scores = null;

		}
	};

}
