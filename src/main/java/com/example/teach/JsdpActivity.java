/*
 * Lists the students of a teacher's class one page at a time and lets the user open a student's
 * page, pick a course or jump to other screens. Choosing a class resets the page number and starts
 * FirstPageThread, which runs a PageLoadThread request and reports to firstPageHandler; that
 * handler fills the course spinner and the first page of rows on the main thread. Scrolling to the
 * bottom while idle sends loadMoreHandler a 0, which fetches the next page and, on the 1 that
 * follows the fetch, merges it into the shown rows. The background request writes shared list
 * fields that the main-thread runnables copy into arrays and then set to null, and loadMoreEnabled
 * keeps scrolling from starting a second load-more fetch while one is in flight.
 */
package com.example.teach;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsdpActivity extends Activity {

	private Spinner courseSpinner;
	private SimpleAdapter qAdapter;

	private ArrayAdapter mAdapter;
	private Spinner mSpinner;
	private Intent intent;
	private ListView list;
	private SimpleAdapter aAdapter;
	/**
	 * b receives the course name picked in the course spinner and g the class name picked in the
	 * class spinner; g is sent with each page request. Being static, both keep their values across
	 * instances of this activity.
	 */
	static String b = null, g = null;
	String[] studentNameArray;
	String[] studentNumberArray;
	String[] extraInfoArray;
	String[] mergedNameArray;
	String[] mergedNumberArray;
	String[] mergedExtraInfoArray;
	String[] courseNameArray;
	String[] studentIdArray;
	String[] mergedIdArray;
	/**
	 * sid, c and xh are filled from the parallel arrays at the tapped row's position just before
	 * DpfbActivity is started.
	 */
	static String sid = null;
	static String c = null;
	static String xh = null;
	int status = 0;
	Runnable runnable = null;
	/**
	 * 1 lets a scroll to the bottom start a load-more fetch and 0 blocks it. It drops to 0 when a
	 * fetch starts and when a fetch returns no student numbers, and goes back to 1 after the first
	 * page is shown, after a page is appended, or after a failed connection.
	 */
	int loadMoreEnabled = 0;
	/**
	 * Page index sent in each request. It is 0 for the first request after a class is chosen and
	 * rises by one each time a page is shown, so after the first page and two appended pages the
	 * next request asks for page 3.
	 */
	int pageNumber = 0;
	/**
	 * Set to 10 by PageLoadThread when both send attempts fail; FirstPageThread spins until it
	 * sees 10 or a non-null loadResult. Volatile so the spinning thread sees the write.
	 */
	volatile int waitTicks = 0;
	private int pageSize = 0;

	/**
	 * Null while a request is outstanding or after it failed, and non-null once a reply has been
	 * read. The handlers reset it before each request so a value from an earlier fetch is not
	 * taken for a new reply.
	 */
	private volatile String loadResult = null;

	private LinearLayout image;
	/**
	 * Filled by PageLoadThread from the reply and nulled by the runnables once copied, so null
	 * means the last fetched page has already been used. The four student lists are read as
	 * parallel, index i in each describing the same student.
	 */
	private List<String> studentNames = new ArrayList<String>();
	private List<String> courseNames = new ArrayList<String>();
	private List<String> studentNumbers = new ArrayList<String>();
	private List<String> extraInfos = new ArrayList<String>();
	private List<String> studentIds = new ArrayList<String>();
	/**
	 * mData backs the student ListView and courseData the course spinner; each change to them in
	 * the runnables is followed by notifyDataSetChanged so the adapter redraws.
	 */
	ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> courseData = new ArrayList<Map<String, Object>>();

	/**
	 * Replaces the shown rows with the freshly fetched first page and re-enables load-more. The
	 * arrays it builds serve row taps and are the base that appendPage extends.
	 */
	Runnable showFirstPage = new Runnable() {

		@Override
		public void run() {
			loadMoreEnabled = 1;
			mData.clear();
			aAdapter.notifyDataSetChanged();
			if (studentNames != null && extraInfos != null) {
				studentNameArray = new String[studentNames.size()];
				for (int i = 0, j = studentNames.size(); i < j; i++) {

					studentNameArray[i] = studentNames.get(i);
				}
				studentNumberArray = new String[studentNumbers.size()];
				for (int i = 0, j = studentNumbers.size(); i < j; i++) {

					studentNumberArray[i] = studentNumbers.get(i);
				}
				extraInfoArray = new String[extraInfos.size()];

				for (int i = 0, j = extraInfos.size(); i < j; i++) {

					extraInfoArray[i] = extraInfos.get(i);
				}
				studentIdArray = new String[studentIds.size()];

				for (int i = 0, j = studentIds.size(); i < j; i++) {

					studentIdArray[i] = studentIds.get(i);
				}

				// Row count comes from the student-number array; each row shows the name as its
				// first line and the extra info plus the labelled student number as its second.
				for (int i = 0, j = studentNumberArray.length; i < j; i++) {

					Map<String, Object> item = new HashMap<String, Object>();
					item.put("xm", studentNameArray[i]);
					item.put("xh", extraInfoArray[i] + "\n" + "学号" + studentNumberArray[i]);
					mData.add(item);
				}
				studentNumbers = null;
				extraInfos = null;
				studentNames = null;
				studentIds = null;
				aAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Rebuilds the course spinner's rows from the fetched course names, keeping courseNameArray so
	 * a spinner position maps back to a course name.
	 */
	Runnable showCourses = new Runnable() {

		@Override
		public void run() {

			courseData.clear();
			if (courseNames != null) {
				courseNameArray = new String[courseNames.size()];
				for (int i = 0, j = courseNames.size(); i < j; i++) {

					courseNameArray[i] = courseNames.get(i);
				}
				for (int i = 0, j = courseNameArray.length; i < j; i++) {

					Map<String, Object> item = new HashMap<String, Object>();
					item.put("xm", courseNameArray[i]);
					courseData.add(item);
				}
				courseNames = null;
				qAdapter.notifyDataSetChanged();

			}
		}
	};

	/**
	 * Appends a newly fetched page to the arrays kept from earlier pages and rebuilds every row
	 * from the combined arrays.
	 */
	Runnable appendPage = new Runnable() {
		@Override
		public void run() {
			mData.clear();
			// Runs only when PageLoadThread has stored fresh lists. The lists are nulled after each
			// merge, so a second post without a new fetch leaves the rows unchanged.
			if (studentNames != null && extraInfos != null) {
				// Old entries keep their indexes and new ones follow: with 10 shown and 10
				// fetched, the merged array has 20 slots, the new names landing at 10 through 19
				// while p walks the fetched list from 0.
				mergedNameArray = new String[studentNames.size() + studentNameArray.length];
				for (int i = 0, j = studentNameArray.length; i < j; i++) {

					mergedNameArray[i] = studentNameArray[i];
				}
				for (int i = studentNameArray.length, j = studentNames.size(), p = 0; i < studentNameArray.length + j; i++, p++) {

					mergedNameArray[i] = studentNames.get(p);
				}
				mergedNumberArray = new String[studentNumbers.size() + studentNumberArray.length];
				for (int i = 0, j = studentNumberArray.length; i < j; i++) {

					mergedNumberArray[i] = studentNumberArray[i];
				}
				for (int i = studentNumberArray.length, j = studentNumbers.size(), p = 0; i < studentNumberArray.length
						+ j; i++, p++) {

					mergedNumberArray[i] = studentNumbers.get(p);
				}
				mergedExtraInfoArray = new String[extraInfos.size() + extraInfoArray.length];
				for (int i = 0, j = extraInfoArray.length; i < j; i++) {

					mergedExtraInfoArray[i] = extraInfoArray[i];
				}
				for (int i = extraInfoArray.length, j = extraInfos.size(), p = 0; i < extraInfoArray.length + j; i++, p++) {

					mergedExtraInfoArray[i] = extraInfos.get(p);
				}
				mergedIdArray = new String[studentIds.size() + studentIdArray.length];
				for (int i = 0, j = studentIdArray.length; i < j; i++) {
					mergedIdArray[i] = studentIdArray[i];
				}
				for (int i = studentIdArray.length, j = studentIds.size(), p = 0; i < studentIdArray.length + j; i++, p++) {
					mergedIdArray[i] = studentIds.get(p);
				}

				studentNameArray = new String[mergedNameArray.length];
				studentNumberArray = new String[mergedNumberArray.length];
				extraInfoArray = new String[mergedExtraInfoArray.length];
				studentIdArray = new String[mergedIdArray.length];

				// The kept arrays now point at the merged ones, so the next append and any row tap
				// use the combined data.
				studentNameArray = mergedNameArray;
				studentNumberArray = mergedNumberArray;
				extraInfoArray = mergedExtraInfoArray;
				studentIdArray = mergedIdArray;

				for (int i = 0, j = studentNumberArray.length; i < j; i++) {

					Map<String, Object> item = new HashMap<String, Object>();
					item.put("xm", studentNameArray[i]);
					item.put("xh", extraInfoArray[i] + "\n" + "学号" + studentNumberArray[i]);
					mData.add(item);
				}
				aAdapter.notifyDataSetChanged();
				// Nulling the fetched lists marks this page as used, so a later post of showFirstPage or
				// appendPage skips the merge.
				studentNumbers = null;
				extraInfos = null;
				studentNames = null;
				studentIds = null;

			}
		}
	};

	/**
	 * lastItem is one past the last visible row and count the total row count, both updated in
	 * onScroll; they are equal when the bottom row is on screen.
	 */
	private int lastItem;
	private int count;
	/**
	 * Drives load-more on the main thread: message 0 starts a fetch, and message 1 arrives after
	 * the fetch thread ends and applies the outcome.
	 */
	private Handler loadMoreHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Clears the previous result before the request so it is not read as this one's,
				// and sets loadMoreEnabled to 0 so further scrolling cannot start a parallel
				// fetch.
				waitTicks = 0;
				loadResult = null;
				loadMoreEnabled = 0;

				final PageLoadThread loadThread = new PageLoadThread();
				loadThread.start();
				// 等待请求线程结束
				new Thread() {
					@Override
					public void run() {
						try {
							// join waits for PageLoadThread to finish, by reply or by giving up;
							// message 1 is then sent back to this handler.
							loadThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						loadMoreHandler.sendEmptyMessage(1);
					}
				}.start();
				break;
			case 1:
				// When loadResult is set, the fetched student numbers decide the outcome. Any new
				// rows trigger an append and advance the page.
				if (loadResult != null) {
					// A reply with no student numbers means the class has no more rows.
					if (studentNumbers != null && studentNumbers.size() > 0) {
						loadMoreEnabled = 1;
						Handler handler = new Handler();
						// appendPage is posted rather than run, so it executes after this message,
						// by which time pageNumber has been raised for the next request.
						handler.postDelayed(appendPage, 0);
						loadResult = null;
						pageNumber++;
						image.setVisibility(View.GONE);

					}

					else {
						// Load-more stays off here, so further scrolling sends no requests until a
						// class is chosen again and showFirstPage turns it back on.
						loadMoreEnabled = 0;
						showNoNewStudents();
						image.setVisibility(View.GONE);
					}

				}

				else {
					// After a failed connection load-more stays on, so the next scroll to the
					// bottom retries the same page number.
					loadMoreEnabled = 1;
					showConnectFailed();
					image.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives FirstPageThread's outcome: 0 after a reply, 1 when both send attempts failed.
	 */
	private Handler firstPageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				image.setVisibility(View.GONE);
				// Both runnables are queued on the main thread and run after this message
				// finishes, in posting order; the page number is raised now so the first load-more
				// asks for page 1.
				Handler handler = new Handler();
				handler.postDelayed(showCourses, 0);
				Handler handler1 = new Handler();
				handler1.postDelayed(showFirstPage, 0);
				pageNumber++;
				courseSpinner.setAdapter(qAdapter);
				courseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
						// The index follows courseData, which showCourses builds in courseNameArray order.
						b = courseNameArray[position];
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				loadResult = null;
				break;
			case 1:
				image.setVisibility(View.GONE);
				showConnectFailed();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.jsdp1);
		// 添加Activity到堆栈
		Ee.getInstance().addActivity(this);
		// Rows per request, sent with every PageLoadThread request.
		pageSize = 10;
		loadResult = null;
		image = (LinearLayout) findViewById(R.id.ii);
		image.setVisibility(View.GONE);

		LinearLayout txlButton = (LinearLayout) findViewById(R.id.btn2);
		txlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				intent = new Intent();
				intent.setClass(JsdpActivity.this, Txl.class);

				startActivity(intent);
				JsdpActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});

		LinearLayout fwzxButton = (LinearLayout) findViewById(R.id.btn3);
		fwzxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				intent = new Intent();
				intent.setClass(JsdpActivity.this, Fwzx.class);

				startActivity(intent);
				JsdpActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});

		LinearLayout xxzxButton = (LinearLayout) findViewById(R.id.btn1);
		xxzxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				intent = new Intent();
				intent.setClass(JsdpActivity.this, Xxzx.class);

				startActivity(intent);
				JsdpActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		TextView returnButton = (TextView) findViewById(R.id.tv_return);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(JsdpActivity.this, DpckActivity.class);
				startActivity(intent);

			}
		});

		list = (ListView) findViewById(R.id.listView1);
		aAdapter = new SimpleAdapter(JsdpActivity.this, mData, android.R.layout.two_line_list_item,
				new String[] { "xm", "xh" }, new int[] { android.R.id.text1, android.R.id.text2 });
		list.setAdapter(aAdapter);
		// A tap reads the name, student number and id at the tapped position, which match the row
		// because mData is built from the same arrays in index order.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				c = studentNameArray[position];
				xh = studentNumberArray[position];
				sid = studentIdArray[position];
				Intent intent = new Intent();

				intent.setClass(JsdpActivity.this, DpfbActivity.class);

				startActivity(intent);

			}
		});

		// 侦听ListView
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当不滚动时
				if (lastItem == count && scrollState == SCROLL_STATE_IDLE && loadMoreEnabled == 1) {
					image.setVisibility(View.VISIBLE);
					loadMoreHandler.sendEmptyMessage(0);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Example: with 20 rows, the first visible at index 14 and 6 on screen, lastItem
				// is 20 and equals count, so stopping there starts load-more.
				count = totalItemCount;
				lastItem = firstVisibleItem + visibleItemCount;
			}
		});
		// Without classes or curriculum data the spinners are left unset and no fetch starts, so
		// the list stays empty.
		if (MainActivity.teachClass == null || MainActivity.teachClass.size() <= 0 || MainActivity.curriculum == null
				|| MainActivity.curriculum.size() <= 0) {

			return;
		}

		String classNames[] = new String[MainActivity.teachClass.size()];
		for (int i = 0; i < MainActivity.teachClass.size(); i++) {
			classNames[i] = MainActivity.teachClass.get(i);
		}

		courseSpinner = (android.widget.Spinner) findViewById(R.id.Spinner22);
		// The course spinner is bound to courseData, which stays empty until the first page reply
		// arrives.
		qAdapter = new SimpleAdapter(this, courseData, R.layout.adapter_item, new String[] { "xm" },

				new int[] { android.R.id.text1 });
		qAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		courseSpinner.setAdapter(qAdapter);
		courseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				b = courseNameArray[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		mSpinner = (android.widget.Spinner) findViewById(R.id.Spinner2);
		mAdapter = new ArrayAdapter<String>(this, R.layout.ts, classNames);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(mAdapter);
		// Each class selection starts a fresh first-page fetch with the loading view shown.
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				g = (String) mAdapter.getItem(arg2);
				// A new class starts over at page 0. FirstPageThread then fetches that page and fills
				// both the course spinner and the student list.
				pageNumber = 0;
				loadResult = null;

				FirstPageThread firstPageThread = new FirstPageThread();
				firstPageThread.start();
				image.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	public void showNoNewStudents() { // 打印消息

		Toast toast = Toast.makeText(getApplicationContext(), "无新学生", Toast.LENGTH_SHORT);
		toast.show();
	}

	public void showConnectFailed() { // 打印消息

		Toast toast = Toast.makeText(getApplicationContext(), "连接失败", Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Performs one page request on a background thread, retrying once if the first attempt throws.
	 * A reply overwrites the shared lists, and turning them into rows is left to the main thread.
	 */
	class PageLoadThread extends Thread {

		@Override
		public void run() {
			status = 0;
			// The request is a single map holding the teacher name, class g, the value 2 under id,
			// page size and page number, and MainActivity's semester, schoolYear and userID.
			int moduleCode = 2;
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("xm", MainActivity.teacherName);
			map.put("bj", g);
			map.put("id", moduleCode);
			map.put("xx", pageSize);
			map.put("gx", pageNumber);
			map.put("xq", MainActivity.semester);
			map.put("xn", MainActivity.schoolYear);
			map.put("rd", MainActivity.userID);
			list.add(map);
			try {
				// 启动Socket连接
				List<HashMap<String, Object>> mList = TCPListSendAndReceive.SendAndReceive(list);
				// If the reply holds several maps, each one overwrites the lists, so the last
				// map's lists are kept.
				for (HashMap<String, Object> m : mList) {

					studentNames = (List<String>) m.get("xs1");
					courseNames = (List<String>) m.get("km11");
					studentNumbers = (List<String>) m.get("xs2");
					extraInfos = (List<String>) m.get("xs3");
					studentIds = (List<String>) m.get("xs4");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Second and final attempt with the same request.
				try {
					// 启动Socket连接
					List<HashMap<String, Object>> mList = TCPListSendAndReceive.SendAndReceive(list);
					for (HashMap<String, Object> m : mList) {

						studentNames = (List<String>) m.get("xs1");
						courseNames = (List<String>) m.get("km11");
						studentNumbers = (List<String>) m.get("xs2");
						extraInfos = (List<String>) m.get("xs3");
						studentIds = (List<String>) m.get("xs4");
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					// Both attempts failed: the waiters are released with loadResult still null.
					waitTicks = 10;
					return;
				}
			}
			// This is set only when a reply arrived. A non-null loadResult means the request
			// finished, and the handlers use the fetched lists to tell a full page from an empty one.
			loadResult = "sd";
		}
	}

	class FirstPageThread extends Thread {

		@Override
		public void run() {
			// The request runs on its own thread. This thread waits for it and reports the result
			// to firstPageHandler, 0 when a result arrived and 1 when none did.
			waitTicks = 0;
			// The loop after this start busy-waits, without sleeping, for one of the two end
			// signals PageLoadThread sets.
			PageLoadThread loadThread = new PageLoadThread();
			loadThread.start();

			// 等待请求线程结束
			while (waitTicks != 10 && loadResult == null)
				;
			// loadResult is read again here: non-null means a reply arrived, otherwise waitTicks
			// reached 10.
			if (loadResult != null) {
				firstPageHandler.sendEmptyMessage(0);
			} else {
				firstPageHandler.sendEmptyMessage(1);
			}
		}
	}
}
