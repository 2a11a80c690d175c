/*
 * Shows a teacher's published assignments for one class and course, grouped by day in an
 * expandable list, and lets the teacher publish a new one or open one for editing. Choosing a
 * class starts CourseLoadThread, and its reply fills the course spinner through loadHandler case
 * 2. Choosing a course starts TaskLoadThread, and loadHandler case 0 turns its reply into day
 * groups; scrolling to the list end at rest asks pagingHandler for another page, which add2
 * appends. Each network call runs on a request thread that writes the reply lists into shared
 * fields and then sets result and submitResult. A second thread spins until one of those markers
 * is set or pollCounter equals 10, then messages a handler on the main thread. The flat arrays
 * titles, contents, times and ids share one index per item, and groupCounts maps a group and child
 * position back into them.
 */
package com.example.teach;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.tool.TCPListSendAndReceive;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ZyckActivity extends Activity implements View.OnClickListener {
	/**
	 * Static, so every instance shares it; onCreate resets it to null, and TaskRequestThread and
	 * PublishRequestThread both send it with their requests.
	 */
	static String selectedCourse = null;
	/**
	 * Together with taskTitle and taskId below, these hold the fields of the last clicked child;
	 * the edit button in dialog() passes title, content and id on to TaskModifyActivity as extras.
	 */
	static String taskContent = null;
	static String taskTime = null;
	/**
	 * Set from the class spinner's selection and sent as bj by each of the three request threads.
	 */
	public static String selectedClass = null;
	public static String taskTitle = null;
	public static String taskId = null;
	/**
	 * Number of children in each day group, indexed by group position; the child click listener
	 * adds up the earlier entries to turn a group and child position into a flat array index.
	 */
	int[] groupCounts;
	String[] extraItems;
	/**
	 * Set by onScroll to the total item count; compared with lastItem to tell when the list end is
	 * on screen.
	 */
	private int count;
	private Context ctx;
	EditText et_content;
	private LinearLayout image;
	private Intent intent;
	private Spinner courseSpinner;
	/**
	 * One past the last visible position, from firstVisibleItem plus visibleItemCount in onScroll.
	 */
	private int lastItem;
	ExpandableListView taskListView;
	private SimpleAdapter courseAdapter;
	private SimpleExpandableListAdapter taskAdapter;
	private Spinner classSpinner;
	String[] courseNames;
	String[] titles;
	String[] contents;
	String[] classNames;
	String[] times;
	String[] ids;
	String[] mergedTitles;
	String[] mergedContents;
	String[] mergedClasses;
	String[] mergedTimes;
	String[] mergedIds;
	View curriculumView;
	private ArrayAdapter classAdapter;
	/**
	 * Starts at 1 and grows by one for each day header built, so on a first load with two distinct
	 * days groupCounts gets three slots.
	 */
	int headerCount = 1;
	/**
	 * Next slot of groupCounts to fill while items are grouped; reset to 0 before each grouping
	 * pass.
	 */
	int groupIndex = 0;
	/**
	 * Children counted in the group still open; written into groupCounts and reset to 0 when that
	 * group closes.
	 */
	int childCount = 0;
	/**
	 * Scratch values for day grouping: date is the last parsed time, and previousDay holds the
	 * last day label so that consecutive items on the same day share one group.
	 */
	Date date = null;
	String currentDay = null;
	String previousDay = null;
	int state = 0;
	/**
	 * Text read from the publish form when its publish button is pressed; PublishRequestThread
	 * sends answerText as ny and titleText as tt.
	 */
	String answerText = null;
	String titleText = null;
	/**
	 * 1 lets onScrollStateChanged start a paging request; 0 blocks paging while a page is loading
	 * or after a reply with no new titles.
	 */
	int hasData = 0;
	/**
	 * Counter sent as xx; each request thread increments it before building its map, so onCreate's
	 * 126 makes the first request carry 127, and a class selection restarts it from 168.
	 */
	private int requestSeq = 0;
	/**
	 * Sent as gx; reset to 0 on a new class or course and incremented after each handled load, so
	 * successive requests ask for 0, 1, 2 and so on.
	 */
	int loadCount = 0;
	/**
	 * Second way out of the busy waits, which stop when it equals 10. Volatile so spinning threads
	 * see writes made on other threads. It is reset to 0 before each wait starts, and
	 * PublishRequestThread sets it to 10 when both of its attempts fail.
	 */
	volatile int pollCounter = 0;
	/**
	 * Done marker for loads: CourseRequestThread and TaskRequestThread set it to non-null after
	 * their attempts whatever the outcome, and the waits and handlers read non-null as finished.
	 */
	private volatile String result = null;
	/**
	 * Done marker for the publish wait; PublishThread clears it after reading it so that a later
	 * wait starts from null.
	 */
	private volatile String submitResult = null;
	/**
	 * Reply lists from the last request, read from the reply map under bt, ny, bj, sj, km and
	 * zyid; the handlers copy them into arrays and then set titleList, contentList, classList and
	 * timeList to null.
	 */
	private List<String> titleList = new LinkedList<String>();
	private List<String> contentList = new LinkedList<String>();
	private List<String> classList = new LinkedList<String>();
	private List<String> timeList = new LinkedList<String>();
	private List<String> courseList = new LinkedList<String>();
	private List<String> idList = new LinkedList<String>();
	/**
	 * Group rows for taskAdapter, one map per day holding the header label under xm; cleared and
	 * refilled in place, never reassigned, because the adapter keeps this reference.
	 */
	ArrayList<Map<String, String>> mData = new ArrayList<Map<String, String>>();
	/**
	 * Course rows for courseAdapter, one map per course name under xm.
	 */
	ArrayList<Map<String, Object>> mData3 = new ArrayList<Map<String, Object>>();
	/**
	 * Children of the group being built; when a group closes, this list is added to mData2 and
	 * replaced by a new empty list.
	 */
	List<Map<String, String>> mData1 = new ArrayList<Map<String, String>>();
	/**
	 * One child list per group, in the same order as mData; cleared and refilled in place like
	 * mData.
	 */
	List<List<Map<String, String>>> mData2 = new ArrayList<List<Map<String, String>>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zyck1);
		// Loading indicator: shown while a request runs and hidden again by the handlers.
		this.image = (LinearLayout) findViewById(R.id.ll_loading);
		this.image.setVisibility(View.GONE);
		Ee.getInstance().addActivity(this);
		this.ctx = this;

		// Clears the shared request state before any request starts; requestSeq begins at 126 for
		// this screen.
		this.result = null;
		this.titleText = null;
		this.answerText = null;
		this.requestSeq = 126;
		selectedCourse = null;
		// Each bottom button starts another screen with a fade transition and leaves this one on
		// the back stack.
		LinearLayout contactsButton = (LinearLayout) findViewById(R.id.btn2);
		contactsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ZyckActivity.this.intent = new Intent();
				ZyckActivity.this.intent.setClass(ZyckActivity.this,
						Txl.class);
				ZyckActivity.this.startActivity(ZyckActivity.this.intent);
				ZyckActivity.this.overridePendingTransition(R.anim.alpha_in,
						R.anim.alpha_out);
			}
		});

		this.curriculumView = findViewById(R.id.spinner_curriculum);
		LinearLayout serviceButton = (LinearLayout) findViewById(R.id.btn3);
		serviceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ZyckActivity.this.intent = new Intent();
				ZyckActivity.this.intent.setClass(ZyckActivity.this,
						Fwzx.class);
				ZyckActivity.this.startActivity(ZyckActivity.this.intent);
				ZyckActivity.this.overridePendingTransition(R.anim.alpha_in,
						R.anim.alpha_out);
			}
		});

		LinearLayout homeButton = (LinearLayout) findViewById(R.id.btn1);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ZyckActivity.this.intent = new Intent();
				ZyckActivity.this.intent.setClass(ZyckActivity.this,
						Xxzx.class);
				ZyckActivity.this.startActivity(ZyckActivity.this.intent);
				ZyckActivity.this.overridePendingTransition(R.anim.alpha_in,
						R.anim.alpha_out);
			}
		});

		// Publish button; this activity handles it in onClick, which opens the publish form.
		ImageButton publishButton = (ImageButton) findViewById(R.id.btn_right);
		publishButton.setOnClickListener(this);

		TextView returnButton = (TextView) findViewById(R.id.tv_return);
		returnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ZyckActivity.this.startActivity(new Intent(ZyckActivity.this.ctx,
						Xxzx.class));
			}
		});
		// Relabels the return button only when MainActivity.pupil equals the exact string MIDDlE,
		// case included.
		if ((MainActivity.pupil != null) && (MainActivity.pupil.equals("MIDDlE")))
			returnButton.setText("作业布置");
		this.courseSpinner = ((Spinner) findViewById(R.id.spinner_curriculum));
		this.taskListView = ((ExpandableListView) findViewById(R.id.expan_task));

		// Groups come from mData (xm into text6) and children from mData2 (xm and xh into two text
		// lines); the handlers refill these lists and call notifyDataSetChanged instead of
		// building a new adapter.
		this.taskAdapter = new SimpleExpandableListAdapter(this, this.mData,
				R.layout.xxx, new String[] { "xm" }, new int[] { R.id.text6 },
				this.mData2, R.layout.two_line_list_item, new String[] { "xm", "xh" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		this.courseAdapter = new SimpleAdapter(this, this.mData3,
				R.layout.adapter_item, new String[] { "xm" },
				new int[] { android.R.id.text1 });
		this.taskListView.setAdapter(this.taskAdapter);
		// Expands every group present at this point; after a fresh load, loadHandler expands them
		// again.
		for (int i = 0; i < this.taskListView.getExpandableListAdapter().getGroupCount(); ++i) {
			this.taskListView.expandGroup(i);
		}

		this.taskListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(
							ExpandableListView parent, View v,
							int groupPosition, int childPosition, long id) {
						// Position in the flat arrays = children of all earlier groups + child index
						int flatIndex = 0;
						// For example, with groupCounts {2, 3} and a click on group 1, child 1,
						// the loop adds 2 for group 0 and the child index adds 1, giving flat
						// index 3. For group 0 the index is the child position itself.
						if (groupPosition > 0) {
							int group = 0;
							while (true) {
								if (group >=groupPosition) {
									break;
								}
								flatIndex += ZyckActivity.this.groupCounts[group];
								++group;
							}
							flatIndex += childPosition;
						} else {
							flatIndex += childPosition;
						}
						// The clicked item's fields go into static fields; dialog() shows taskContent as its
						// message.
						taskContent = ZyckActivity.this.contents[flatIndex];
						taskTime = ZyckActivity.this.times[flatIndex];
						taskTitle = ZyckActivity.this.titles[flatIndex];
						taskId = ZyckActivity.this.ids[flatIndex];
						ZyckActivity.this.dialog();
						// Returning false reports the click as not consumed.
						return false;
					}
				});
		this.taskListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging starts only when the last visible position equals the item count,
				// scrolling has come to rest, and hasData is 1; pagingHandler message 0 then
				// requests the next page.
				if ((ZyckActivity.this.lastItem == ZyckActivity.this.count)
						&& (scrollState == SCROLL_STATE_IDLE) && (ZyckActivity.this.hasData == 1)) {
					ZyckActivity.this.image.setVisibility(View.VISIBLE);
					ZyckActivity.this.pagingHandler.sendEmptyMessage(0);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Records the values that onScrollStateChanged compares; the count covers group
				// and child rows together.
				ZyckActivity.this.count = totalItemCount;
				ZyckActivity.this.lastItem = (firstVisibleItem + visibleItemCount);
			}
		});
		// The class spinner is set up only when MainActivity has at least one class and one
		// curriculum entry; otherwise a toast is shown and no request starts.
		if ((MainActivity.teachClass != null) && (MainActivity.teachClass.size() > 0)
				&& (MainActivity.curriculum != null) && (MainActivity.curriculum.size() > 0)) {
			this.classAdapter = new ArrayAdapter(this, R.layout.ts, MainActivity.teachClass);
			this.classAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.classSpinner = ((Spinner) findViewById(R.id.spinner_class));
			this.classSpinner.setAdapter(this.classAdapter);
			this.classSpinner
					.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
						public void onItemSelected(
								AdapterView<?> arga0, View arga1, int arga2,
								long arga3) {
							// Android also calls this for the spinner's initial selection once it
							// is laid out, so the first class loads without a tap. Each selection
							// restarts paging at page 0 and clears result so that the wait in
							// CourseLoadThread waits for the new reply.
							ZyckActivity.selectedClass = (String) ZyckActivity.this.classAdapter
									.getItem(arga2);
							ZyckActivity.this.loadCount = 0;
							ZyckActivity.this.pollCounter = 0;
							ZyckActivity.this.result = null;
							ZyckActivity.this.requestSeq = 168;
							ZyckActivity.CourseLoadThread courseLoadThread = new ZyckActivity.CourseLoadThread();
							courseLoadThread.start();
							ZyckActivity.this.image.setVisibility(View.VISIBLE);
						}

						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
		} else {
			Toast.makeText(this.ctx, "你没有绑定的班级可操作",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Short toasts called from the handlers on the main thread.
	 */
	public void showNoNewTaskToast() {
		Toast toast = Toast.makeText(getApplicationContext(), "无新作业",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	public void showToast() {
		Toast toast = Toast.makeText(getApplicationContext(), "连接失败",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	public void showPublishedToast() {
		Toast toast = Toast.makeText(getApplicationContext(), "发布成功",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	public void showEmptyInputToast() {
		Toast toast = Toast.makeText(getApplicationContext(), "输入不能为空",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Shows the clicked item's content with two buttons: one opens TaskModifyActivity with the
	 * title, content and zyid extras, and the other only dismisses the dialog.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(taskContent);
		builder.setTitle("作业内容");
		builder.setPositiveButton("修改作业",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(ZyckActivity.this, TaskModifyActivity.class);
						intent.putExtra("title", taskTitle).putExtra("content", taskContent).putExtra("zyid", taskId);
						ZyckActivity.this.startActivity(intent);
						// Finishing removes this screen, so going back from TaskModifyActivity
						// does not return to this instance.
						finish();
					}
				});
		builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Builds the same dialog as dialog(), from the same static fields.
	 */
	protected void dialog1() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(taskContent);
		builder.setTitle("作业内容");
		builder.setPositiveButton("修改作业",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(ZyckActivity.this, TaskModifyActivity.class);
						intent.putExtra("title", taskTitle).putExtra("content", taskContent).putExtra("zyid", taskId);
						ZyckActivity.this.startActivity(intent);
						finish();
					}
				});
		builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public void onClick(View v) {
		// Only the publish button is routed here; it opens a form with a title field and a content
		// field.
		if (v.getId() == R.id.btn_right) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.ctx);
			// Not cancelable, so the form closes only through its publish or cancel button.
			alertDialog.setCancelable(false);
			View customView = getLayoutInflater().inflate(
					R.layout.text, null, false);
			alertDialog.setView(customView);
			final EditText title = (EditText) customView
					.findViewById(R.id.EditText1);
			this.et_content = ((EditText) customView.findViewById(R.id.EditText2));
			// Watches the content field so that input over 255 characters is flagged.
			this.et_content.addTextChangedListener(new textChanged());
			alertDialog.setPositiveButton("发布",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							ZyckActivity.this.submitResult = null;
							ZyckActivity.this.titleText = title
									.getText().toString();
							ZyckActivity.this.answerText = ZyckActivity.this.et_content
									.getText().toString();
							// Both fields need at least one character; whitespace alone counts as
							// input. Otherwise pagingHandler message 1 shows the empty-input toast
							// and nothing is sent.
							if ((ZyckActivity.this.titleText.length() < 1)
									|| (ZyckActivity.this.answerText.length() < 1)) {
								ZyckActivity.this.pagingHandler.sendEmptyMessage(1);
							} else {
								// submitResult was cleared above, so the wait in PublishThread ends
								// only when this submission's worker finishes.
								ZyckActivity.this.pollCounter = 0;
								ZyckActivity.PublishThread publishThread = new ZyckActivity.PublishThread();
								publishThread.start();
								ZyckActivity.this.image.setVisibility(View.VISIBLE);
							}
						}
					});
			alertDialog.setNeutralButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
						}
					});
			alertDialog.show();
		}
	}

	/**
	 * what 0 loads the next page, 2 merges it through add2; what 1 reports empty input on
	 * publish.
	 */
	private Handler pagingHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Sets up a fresh wait before the page request: pollCounter 0 and result null, so
				// the spinning thread below waits for this request only.
				ZyckActivity.this.pollCounter = 0;
				ZyckActivity.this.result = null;
				ZyckActivity.TaskRequestThread taskRequestThread = new ZyckActivity.TaskRequestThread();
				taskRequestThread.start();
				// Paging stays off until this load is handled in case 2.
				ZyckActivity.this.hasData = 0;
				// Busy-wait off the main thread until the worker thread has stored its result
				new Thread() {
					public void run() {
						while (true) {
							if ((ZyckActivity.this.pollCounter == 10)
									|| (ZyckActivity.this.result != null))
								break;
						}
						// Message 2 is sent whether the wait ended on result or on pollCounter;
						// case 2 tells the two apart by checking result.
						ZyckActivity.this.pagingHandler.sendEmptyMessage(2);
					}
				}.start();
				break;
			case 2:
				// A null result means the wait ended without a finished request; hasData goes back
				// to 1, so the next scroll to the end tries again.
				if (ZyckActivity.this.result == null) {
					ZyckActivity.this.hasData = 1;
					ZyckActivity.this.showToast();
					ZyckActivity.this.image.setVisibility(View.GONE);
				} else {
					// A reply with no titles leaves hasData at 0, so further scrolls to the end
					// start no request.
					if ((ZyckActivity.this.titleList == null)
							|| ((ZyckActivity.this.titleList.size() <= 0))) {
						ZyckActivity.this.hasData = 0;
						ZyckActivity.this.showNoNewTaskToast();
						ZyckActivity.this.image.setVisibility(View.GONE);
					} else {
						ZyckActivity.this.hasData = 1;
						// add2 is posted rather than run inline; this Handler is created on the
						// main thread, so with a zero delay add2 runs there after this message.
						Handler handler = new Handler();
						handler.postDelayed(ZyckActivity.this.add2, 0L);
						// Cleared so the next paging wait starts from null.
						ZyckActivity.this.result = null;
						ZyckActivity.this.image.setVisibility(View.GONE);
					}
				}
				break;
			case 1:
				ZyckActivity.this.showEmptyInputToast();
			}
		}

	};
	// Appends the newly loaded page to the existing arrays and rebuilds the day groups
	Runnable add2 = new Runnable() {
		public void run() {
			// Grouping restarts from scratch: previousDay is null, the group and child lists are
			// cleared, and every item, old and new, is regrouped.
			ZyckActivity.this.previousDay = (ZyckActivity.this.currentDay = null);
			ZyckActivity.this.mData.clear();
			ZyckActivity.this.mData1.clear();
			ZyckActivity.this.mData2.clear();
			if ((ZyckActivity.this.titleList != null)
					&& (ZyckActivity.this.contentList != null)) {
				ZyckActivity.this.groupIndex = 0;
				int i = 0;
				int j = 0;
				int p = 0;
				// Merged arrays hold the earlier items first, then the new page. For example, 3
				// earlier titles plus 2 new ones give 5 slots, with the new ones at indexes 3 and
				// 4. The earlier arrays must already be set by a fresh load in loadHandler.
				ZyckActivity.this.mergedTitles = new String[ZyckActivity.this.titleList
						.size() + ZyckActivity.this.titles.length];
				i = 0;
				for (j = ZyckActivity.this.titles.length; i < j; ++i) {
					ZyckActivity.this.mergedTitles[i] = ZyckActivity.this.titles[i];
				}

				i = ZyckActivity.this.titles.length;
				for (j = ZyckActivity.this.titleList.size(); i < j + ZyckActivity.this.titles.length; i++) {
					ZyckActivity.this.mergedTitles[i] = ZyckActivity.this.titleList
							.get(p);
					p++;
				}
				ZyckActivity.this.mergedContents = new String[ZyckActivity.this.contentList
						.size() + ZyckActivity.this.contents.length];
				i = 0;
				for (j = ZyckActivity.this.contents.length; i < j; ++i) {
					ZyckActivity.this.mergedContents[i] = ZyckActivity.this.contents[i];
				}

				i = ZyckActivity.this.contents.length;
				p = 0;
				for (j = ZyckActivity.this.contentList.size(); i < j + ZyckActivity.this.contents.length; i++) {
					ZyckActivity.this.mergedContents[i] = ZyckActivity.this.contentList
							.get(p);
					p++;
				}
				ZyckActivity.this.mergedClasses = new String[ZyckActivity.this.classList
						.size() + ZyckActivity.this.classNames.length];
				i = 0;
				for (j = ZyckActivity.this.classNames.length; i < j; ++i) {
					ZyckActivity.this.mergedClasses[i] = ZyckActivity.this.classNames[i];
				}

				i = ZyckActivity.this.classNames.length;
				p = 0;
				for (j = ZyckActivity.this.classList.size(); i < j + ZyckActivity.this.classNames.length; i++) {
					ZyckActivity.this.mergedClasses[i] = ZyckActivity.this.classList
							.get(p);
					p++;
				}
				ZyckActivity.this.mergedTimes = new String[ZyckActivity.this.timeList
						.size() + ZyckActivity.this.times.length];
				i = 0;
				for (j = ZyckActivity.this.times.length; i < j; ++i) {
					ZyckActivity.this.mergedTimes[i] = ZyckActivity.this.times[i];
				}

				i = ZyckActivity.this.times.length;
				p = 0;
				for (j = ZyckActivity.this.timeList.size(); i < j + ZyckActivity.this.times.length; i++) {
					ZyckActivity.this.mergedTimes[i] = ZyckActivity.this.timeList
							.get(p);
					p++;
				}
				ZyckActivity.this.mergedIds = new String[ZyckActivity.this.idList
						.size() + ZyckActivity.this.ids.length];
				i = 0;
				for (j = ZyckActivity.this.ids.length; i < j; ++i) {
					ZyckActivity.this.mergedIds[i] = ZyckActivity.this.ids[i];
				}

				i = ZyckActivity.this.ids.length;
				p = 0;
				for (j = ZyckActivity.this.idList.size(); i < j + ZyckActivity.this.ids.length; i++) {
					ZyckActivity.this.mergedIds[i] = ZyckActivity.this.idList
							.get(p);
					p++;
				}
				// From here on the merged arrays replace the old ones, so the child click index
				// covers both the earlier items and the new page.
				ZyckActivity.this.titles = ZyckActivity.this.mergedTitles;
				ZyckActivity.this.contents = ZyckActivity.this.mergedContents;
				ZyckActivity.this.classNames = ZyckActivity.this.mergedClasses;
				ZyckActivity.this.times = ZyckActivity.this.mergedTimes;
				ZyckActivity.this.ids = ZyckActivity.this.mergedIds;
				int lengh = ZyckActivity.this.contents.length;
				SimpleDateFormat sdf;
				Format f;
				// First pass: one header per run of equal day labels, with times parsed as
				// yyyy-MM-dd HH:mm:ss and labelled as date plus weekday name. A day that comes
				// back after a different day gets a second header. On a ParseException date keeps
				// its previous value, so the item takes the previous item's day.
				for (i = 0; i < lengh; i++) {
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					f = new SimpleDateFormat("yyyy-MM-dd  E");
					try {
						ZyckActivity.this.date = sdf
								.parse(ZyckActivity.this.times[i]);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					ZyckActivity.this.currentDay = f
							.format(ZyckActivity.this.date);
					if (ZyckActivity.this.currentDay
							.equals(ZyckActivity.this.previousDay))
						continue;
					Map<String, String> item = new HashMap<String, String>();
					item.put("xm", "\n" + ZyckActivity.this.currentDay
							+ "\n");
					ZyckActivity.this.headerCount += 1;
					ZyckActivity.this.mData.add(item);
					ZyckActivity.this.previousDay = ZyckActivity.this.currentDay;
				}
				// Sized by headerCount, so there are at least as many slots as headers built in
				// this pass.
				ZyckActivity.this.groupCounts = new int[ZyckActivity.this.headerCount];
				// Second pass: previousDay starts as the first item's day and currentDay is read
				// one item ahead, so a group closes on the item whose successor falls on a
				// different day.
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				f = new SimpleDateFormat("yyyy-MM-dd  E");
				try {
					ZyckActivity.this.date = sdf
							.parse(ZyckActivity.this.times[0]);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				ZyckActivity.this.previousDay = f.format(ZyckActivity.this.date);
				for (i = 0; i < lengh; i++) {
					if (i < lengh - 1) {
						try {
							ZyckActivity.this.date = sdf
									.parse(ZyckActivity.this.times[(i + 1)]);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						ZyckActivity.this.currentDay = f
								.format(ZyckActivity.this.date);
					}
					Map<String, String> item = new HashMap<String, String>();
					item.put("xm", "标题:" + ZyckActivity.this.titles[i]);
					item.put("xh", "内容:" + ZyckActivity.this.contents[i]);
					ZyckActivity.this.childCount += 1;
					ZyckActivity.this.mData1.add(item);
					// For days A, A, B: at i 0 the next day is A, so nothing closes; at i 1 the
					// next day is B, which closes group 0 with 2 children; at i 2 currentDay stays
					// B, and the last-item block closes group 1 with 1 child, giving groupCounts
					// {2, 1}.
					if (!ZyckActivity.this.currentDay
							.equals(ZyckActivity.this.previousDay)) {
						ZyckActivity.this.groupCounts[ZyckActivity.this.groupIndex] = ZyckActivity.this.childCount;
						List<Map<String, String>> nextChildren = new ArrayList<Map<String, String>>();
						ZyckActivity.this.mData2
								.add(ZyckActivity.this.mData1);
						ZyckActivity.this.mData1 = nextChildren;
						ZyckActivity.this.groupIndex += 1;
						ZyckActivity.this.childCount = 0;
					}
					ZyckActivity.this.previousDay = ZyckActivity.this.currentDay;
					// The last item closes the group still open, with the children counted since
					// the previous close.
					if (i == lengh - 1) {
						List<Map<String, String>> nextChildren = new ArrayList<Map<String, String>>();
						ZyckActivity.this.mData2
								.add(ZyckActivity.this.mData1);
						ZyckActivity.this.mData1 = nextChildren;
						ZyckActivity.this.groupCounts[ZyckActivity.this.groupIndex] = ZyckActivity.this.childCount;
						ZyckActivity.this.groupIndex += 1;
						ZyckActivity.this.childCount = 0;
					}
				}
				// The adapter reads mData and mData2 in place, so notifying is enough to show the
				// regrouped items.
				ZyckActivity.this.taskAdapter.notifyDataSetChanged();
				// The lists are cleared to null after use. A later load that gets no non-empty
				// response leaves them null, which pagingHandler reads as no new items.
				ZyckActivity.this.contentList = null;
				ZyckActivity.this.classList = null;
				ZyckActivity.this.timeList = null;
				// Moves to the next page number, which the following TaskRequestThread sends as
				// gx.
				ZyckActivity.this.loadCount += 1;
				ZyckActivity.this.titleList = null;
			}
		}
	};

	/**
	 * Main-thread handler for the load threads: 0 builds the list from a fresh task reply, 1
	 * reports a failed connection, and 2 fills the course spinner from a class reply.
	 */
	private Handler loadHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// A fresh load discards earlier groups; unlike add2, it replaces the arrays with
				// the new reply instead of appending to them.
				ZyckActivity.this.previousDay = (ZyckActivity.this.currentDay = null);
				ZyckActivity.this.image.setVisibility(View.GONE);
				ZyckActivity.this.result = null;
				ZyckActivity.this.mData.clear();
				ZyckActivity.this.mData1.clear();
				ZyckActivity.this.mData2.clear();
				// Missing or empty titles or contents leave the list empty with a toast; hasData
				// keeps its earlier value.
				if ((ZyckActivity.this.titleList == null)
						|| (ZyckActivity.this.contentList == null)
						|| (ZyckActivity.this.titleList.size() <= 0)
						|| (ZyckActivity.this.contentList.size() <= 0)) {
					ZyckActivity.this.showNoNewTaskToast();
				} else {
					ZyckActivity.this.hasData = 1;
					ZyckActivity.this.groupIndex = 0;
					// Each reply list is copied into an array of its own size; the child click
					// reads all five arrays at one index, so they hold the same item at each
					// position.
					ZyckActivity.this.titles = new String[ZyckActivity.this.titleList
							.size()];

					//标题
					int i = 0;

					for (int j = ZyckActivity.this.titleList.size(); i < j; ++i) {
						ZyckActivity.this.titles[i] = ZyckActivity.this.titleList
								.get(i);
					}
					//内容
					ZyckActivity.this.contents = new String[ZyckActivity.this.contentList
							.size()];
					i = 0;
					for (int j = ZyckActivity.this.contentList.size(); i < j; ++i) {
						ZyckActivity.this.contents[i] = ZyckActivity.this.contentList
								.get(i);
					}
					//班级
					ZyckActivity.this.classNames = new String[ZyckActivity.this.classList
							.size()];
					i = 0;
					for (int j = ZyckActivity.this.classList.size(); i < j; ++i) {
						ZyckActivity.this.classNames[i] = ZyckActivity.this.classList
								.get(i);
					}
					//时间
					ZyckActivity.this.times = new String[ZyckActivity.this.timeList
							.size()];
					i = 0;
					for (int j = ZyckActivity.this.timeList.size(); i < j; ++i) {
						ZyckActivity.this.times[i] = ZyckActivity.this.timeList
								.get(i);
					}
					//id
					ZyckActivity.this.ids = new String[ZyckActivity.this.idList
							.size()];
					i = 0;
					for (int j = ZyckActivity.this.idList.size(); i < j; ++i) {
						ZyckActivity.this.ids[i] = ZyckActivity.this.idList
								.get(i);
					}
					// Same two-pass day grouping as in add2: headers first, then children split
					// wherever the day of the next item changes.
					int lengh = ZyckActivity.this.contents.length;
					SimpleDateFormat sdf;
					Format f;
					for (i = 0; i < lengh; i++) {
						sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						f = new SimpleDateFormat("yyyy-MM-dd  E");
						try {
							ZyckActivity.this.date = sdf
									.parse(ZyckActivity.this.times[i]);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						ZyckActivity.this.currentDay = f
								.format(ZyckActivity.this.date);
						if (ZyckActivity.this.currentDay
								.equals(ZyckActivity.this.previousDay))
							continue;
						Map<String, String> item = new HashMap<String, String>();
						item.put("xm", "\n" + ZyckActivity.this.currentDay
								+ "\n");
						ZyckActivity.this.headerCount += 1;
						ZyckActivity.this.mData.add(item);
						ZyckActivity.this.previousDay = ZyckActivity.this.currentDay;
					}
					ZyckActivity.this.groupCounts = new int[ZyckActivity.this.headerCount];
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					f = new SimpleDateFormat("yyyy-MM-dd  E");
					try {
						ZyckActivity.this.date = sdf
								.parse(ZyckActivity.this.times[0]);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					ZyckActivity.this.previousDay = f.format(ZyckActivity.this.date);
					for (i = 0; i < lengh; i++) {
						if (i < lengh - 1) {
							try {
								ZyckActivity.this.date = sdf
										.parse(ZyckActivity.this.times[(i + 1)]);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							ZyckActivity.this.currentDay = f
									.format(ZyckActivity.this.date);
						}
						Map<String, String> item = new HashMap<String, String>();
						item.put("xm", "标题:" + ZyckActivity.this.titles[i]);
						item.put("xh", "内容:" + ZyckActivity.this.contents[i]);
						ZyckActivity.this.childCount += 1;
						ZyckActivity.this.mData1.add(item);
						if (!ZyckActivity.this.currentDay
								.equals(ZyckActivity.this.previousDay)) {
							ZyckActivity.this.groupCounts[ZyckActivity.this.groupIndex] = ZyckActivity.this.childCount;
							List<Map<String, String>> nextChildren = new ArrayList<Map<String, String>>();
							ZyckActivity.this.mData2
									.add(ZyckActivity.this.mData1);
							ZyckActivity.this.mData1 = nextChildren;
							ZyckActivity.this.groupIndex += 1;
							ZyckActivity.this.childCount = 0;
						}
						ZyckActivity.this.previousDay = ZyckActivity.this.currentDay;
						if (i == lengh - 1) {
							List<Map<String, String>> nextChildren = new ArrayList<Map<String, String>>();
							ZyckActivity.this.mData2
									.add(ZyckActivity.this.mData1);
							ZyckActivity.this.mData1 = nextChildren;
							ZyckActivity.this.groupCounts[ZyckActivity.this.groupIndex] = ZyckActivity.this.childCount;
							ZyckActivity.this.groupIndex += 1;
							ZyckActivity.this.childCount = 0;
						}
					}
					ZyckActivity.this.taskAdapter.notifyDataSetChanged();
					// Expands every group so all items of the fresh load are visible without a
					// tap.
					for (i = 0; i < ZyckActivity.this.taskListView
							.getExpandableListAdapter().getGroupCount(); ++i) {
						ZyckActivity.this.taskListView.expandGroup(i);
					}
					// Page 0 is handled, so the next paging request asks for page 1.
					ZyckActivity.this.loadCount += 1;
					ZyckActivity.this.contentList = null;
					ZyckActivity.this.titleList = null;
					ZyckActivity.this.classList = null;
					ZyckActivity.this.timeList = null;
				}
				// Runs in both branches; since mData and mData2 were cleared above, a reply
				// without items also empties the list shown before.
				ZyckActivity.this.taskAdapter.notifyDataSetChanged();
				break;
			case 1:
				ZyckActivity.this.image.setVisibility(View.GONE);
				ZyckActivity.this.showToast();
				break;
			case 2:
				try {
					// Only the km list of a class reply is used here; a missing or empty one is
					// reported as a failed connection.
					if ((ZyckActivity.this.courseList == null)
							|| (ZyckActivity.this.courseList.size() == 0)) {
						ZyckActivity.this.image.setVisibility(View.GONE);
						Toast.makeText(ZyckActivity.this.ctx, "连接失败，请稍后重试",
								Toast.LENGTH_SHORT).show();
					} else {
						// Refilled in place because courseAdapter holds this list.
						ZyckActivity.this.mData3.clear();
						ZyckActivity.this.courseNames = new String[ZyckActivity.this.courseList
								.size()];
						for (int j = 0; j < ZyckActivity.this.courseList.size(); j++) {
							ZyckActivity.this.courseNames[j] = ZyckActivity.this.courseList
									.get(j);
						}
						int lengh = ZyckActivity.this.courseNames.length;
						for (int i = 0; i < lengh; i++) {
							Map<String, Object> item = new HashMap<String, Object>();
							item.put("xm", ZyckActivity.this.courseNames[i]);
							ZyckActivity.this.mData3.add(item);
						}
						ZyckActivity.this.courseList = null;
						// Android reports the spinner's initial selection once it is laid out, so
						// the first course's assignments load without a tap.
						ZyckActivity.this.courseSpinner
								.setAdapter(ZyckActivity.this.courseAdapter);
						ZyckActivity.this.courseSpinner
								.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
									public void onItemSelected(
											AdapterView<?> adapterView,
											View view, int position, long id) {
										// Each course choice restarts paging at page 0 and clears
										// result so that the wait in TaskLoadThread waits for the
										// new reply.
										ZyckActivity.this.pollCounter = 0;
										ZyckActivity.this.loadCount = 0;
										ZyckActivity.this.result = null;
										// The chosen course is stored in the static selectedCourse, which
										// later requests send as "km".
										ZyckActivity.selectedCourse = (ZyckActivity.this.courseNames[position]);
										ZyckActivity.TaskLoadThread taskLoadThread = new ZyckActivity.TaskLoadThread();
										taskLoadThread.start();

									}

									public void onNothingSelected(
											AdapterView<?> arg0) {
									}
								});
					}
				} catch (Exception e) {
					// Any exception while building the course list shows a toast instead of ending
					// the activity.
					e.printStackTrace();
					Toast.makeText(ZyckActivity.this.ctx, "数据出错",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * Main-thread handler for PublishThread: 0 hides the indicator and shows the connection toast;
	 * 1 starts a new instance of this activity, finishes this one, and shows the published toast.
	 */
	private Handler publishHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ZyckActivity.this.image.setVisibility(View.GONE);
				showToast();
				break;
			case 1:
				ZyckActivity.this.intent = new Intent();
				ZyckActivity.this.intent
						.setClass(ZyckActivity.this, ZyckActivity.class);
				// The new instance runs onCreate again, so its spinners load the class, course and
				// list afresh.
				ZyckActivity.this.startActivity(ZyckActivity.this.intent);
				finish();
				// Uses the application context, so the toast does not depend on this activity,
				// which is finishing.
				showPublishedToast();
			}
		}
	};

	/**
	 * Requests the course list for the selected class and stores every reply list in the shared
	 * fields.
	 */
	class CourseRequestThread extends Thread {
		CourseRequestThread() {
		}

		/**
		 * Requests the courses for class selectedClass, without a course key.
		 */
		public void run() {
			// requestSeq rises by one per request, so each map carries a new xx value.
			ZyckActivity.this.requestSeq += 1;
			ZyckActivity.this.state = '\000';
			// Each request in this file sends id 4.
			int id = 4;
			// The request is a list holding one map; SendAndReceive returns a list whose first map
			// holds the reply lists.
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("xm", MainActivity.teacherName);
			map.put("bj", ZyckActivity.selectedClass);
			map.put("gx", Integer.valueOf(ZyckActivity.this.loadCount));
			map.put("xx", Integer.valueOf(ZyckActivity.this.requestSeq));
			map.put("id", Integer.valueOf(id));
			map.put("rd", MainActivity.userID);
			list.add(map);
			try {
				List result = TCPListSendAndReceive.SendAndReceive(list);

				// A null or empty reply leaves the shared lists as they were.
				if ((result != null) && (result.size() != 0)) {
					HashMap returnMap = (HashMap) result.get(0);
					ZyckActivity.this.classList = (List<String>) returnMap.get("bj");
					ZyckActivity.this.timeList = (List<String>) returnMap.get("sj");
					ZyckActivity.this.courseList = (List<String>) returnMap.get("km");
					ZyckActivity.this.idList = (List<String>) returnMap.get("zyid");
					ZyckActivity.this.titleList = (List<String>) returnMap.get("bt");
					ZyckActivity.this.contentList = (List<String>) returnMap.get("ny");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Retry once
				try {
					List result = TCPListSendAndReceive.SendAndReceive(list);
					if ((result != null) && (result.size() != 0)) {
						HashMap returnMap = (HashMap) result.get(0);
						ZyckActivity.this.classList = (List<String>) returnMap.get("bj");
						ZyckActivity.this.timeList = (List<String>) returnMap.get("sj");
						ZyckActivity.this.courseList = (List<String>) returnMap.get("km");
						ZyckActivity.this.idList = (List<String>) returnMap.get("zyid");
						ZyckActivity.this.titleList = (List<String>) returnMap.get("bt");
						ZyckActivity.this.contentList = (List<String>) returnMap.get("ny");
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// Both markers are set even after two failures, so the wait in CourseLoadThread ends
			// and loadHandler case 2 decides from courseList.
			ZyckActivity.this.submitResult = "aa";
			ZyckActivity.this.result = "aa";
		}
	}

	/**
	 * Starts the request and spins until it finishes, then posts message 2 or 1 to loadHandler.
	 */
	class CourseLoadThread extends Thread {
		CourseLoadThread() {
		}

		public void run() {
			ZyckActivity.CourseRequestThread courseRequestThread = new ZyckActivity.CourseRequestThread();
			courseRequestThread.start();
			while (true) {
				if ((ZyckActivity.this.pollCounter == 10)
						|| (ZyckActivity.this.result != null))
					break;
			}
			// CourseRequestThread sets result when it finishes, whatever the outcome, so message 1
			// is sent only when the wait ended on pollCounter.
			if (ZyckActivity.this.result != null) {
				ZyckActivity.this.loadHandler.sendEmptyMessage(2);
			} else
				ZyckActivity.this.loadHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Runs the publish request and spins on submitResult, then posts message 1 on success or 0
	 * otherwise to publishHandler.
	 */
	class PublishThread extends Thread {
		PublishThread() {
		}

		public void run() {
			ZyckActivity.PublishRequestThread publishRequestThread = new ZyckActivity.PublishRequestThread();
			publishRequestThread.start();
			while (true) {
				if ((ZyckActivity.this.pollCounter == 10)
						|| (ZyckActivity.this.submitResult != null)) {
					break;
				}
			}
			if (ZyckActivity.this.submitResult != null) {
				// Cleared here so a later publish wait does not see this marker.
				ZyckActivity.this.submitResult = null;
				ZyckActivity.this.publishHandler.sendEmptyMessage(1);
			} else {
				ZyckActivity.this.publishHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Sends one new assignment and marks success only when one of two attempts returns a reply.
	 */
	class PublishRequestThread extends Thread {
		PublishRequestThread() {
		}

		/**
		 * Sends the new title and content for class selectedClass and course selectedCourse.
		 */
		public void run() {
			ZyckActivity.this.state = '\000';
			int id = 4;
			ZyckActivity.this.requestSeq += 1;
			// A random uid goes with each publish; the retry sends the same map and so the same
			// uid.
			UUID uuid = UUID.randomUUID();
			List list = new ArrayList();
			HashMap map = new HashMap();
			map.put("xm", MainActivity.teacherName);
			map.put("rd", MainActivity.userID);
			map.put("id", Integer.valueOf(id));
			map.put("xx", Integer.valueOf(ZyckActivity.this.requestSeq));
			map.put("tt", ZyckActivity.this.titleText);
			map.put("bj", ZyckActivity.selectedClass);
			map.put("km", ZyckActivity.selectedCourse);
			map.put("ny", ZyckActivity.this.answerText);
			map.put("uid", uuid);
			list.add(map);
			try {
				List result = TCPListSendAndReceive.SendAndReceive(list);
				// No reply comes back as null, not as an exception: nothing was published.
				if (result == null)
					throw new Exception("no reply");
				// A non-empty reply also refreshes the shared lists; an empty reply still counts
				// as success.
				if (result.size() != 0) {
					HashMap returnMap = (HashMap) result.get(0);
					ZyckActivity.this.classList = (List<String>) returnMap.get("bj");
					ZyckActivity.this.timeList = (List<String>) returnMap.get("sj");
					ZyckActivity.this.courseList = (List<String>) returnMap.get("km");
					ZyckActivity.this.idList = (List<String>) returnMap.get("zyid");
					ZyckActivity.this.titleList = (List<String>) returnMap.get("bt");
					ZyckActivity.this.contentList = (List<String>) returnMap.get("ny");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Retry once
				try {
					List result = TCPListSendAndReceive.SendAndReceive(list);
					// No reply comes back as null, not as an exception: nothing was published.
					if (result == null)
						throw new Exception("no reply");
					if (result.size() != 0) {
						HashMap returnMap = (HashMap) result.get(0);
						ZyckActivity.this.classList = (List<String>) returnMap.get("bj");
						ZyckActivity.this.timeList = (List<String>) returnMap.get("sj");
						ZyckActivity.this.courseList = (List<String>) returnMap.get("km");
						ZyckActivity.this.idList = (List<String>) returnMap.get("zyid");
						ZyckActivity.this.titleList = (List<String>) returnMap.get("bt");
						ZyckActivity.this.contentList = (List<String>) returnMap.get("ny");
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					// Both attempts failed; the wait in PublishThread ends without submitResult.
					ZyckActivity.this.pollCounter = 10;
					return;
				}
			}
			// Reached only when an attempt returned a reply; result is set too, alongside
			// submitResult.
			ZyckActivity.this.submitResult = "aa";
			ZyckActivity.this.result = "aa";
		}

	}

	/**
	 * Starts TaskRequestThread and spins like CourseLoadThread, then posts 0 for a fresh list or 1
	 * for a failed wait to loadHandler.
	 */
	class TaskLoadThread extends Thread {
		TaskLoadThread() {
		}

		public void run() {
			ZyckActivity.TaskRequestThread taskRequestThread = new ZyckActivity.TaskRequestThread();
			taskRequestThread.start();
			while (true) {
				if ((ZyckActivity.this.pollCounter == 10)
						|| (ZyckActivity.this.result != null))
					break;
			}
			if (ZyckActivity.this.result != null) {
				ZyckActivity.this.loadHandler.sendEmptyMessage(0);
			} else
				ZyckActivity.this.loadHandler.sendEmptyMessage(1);
		}

	}

	/**
	 * Requests one page of assignments for the selected class and course and stores the reply
	 * lists in the shared fields.
	 */
	class TaskRequestThread extends Thread {
		TaskRequestThread() {
		}

		/**
		 * Builds the assignment request for class selectedClass and course selectedCourse, at page loadCount.
		 */
		public void run() {
			ZyckActivity.this.state = '\000';
			int id = 4;
			ZyckActivity.this.requestSeq += 1;
			List list = new ArrayList();
			HashMap map = new HashMap();
			map.put("xm", MainActivity.teacherName);
			map.put("bj", ZyckActivity.selectedClass);
			// gx carries the page number; it is 0 for a fresh load and grows by one after each
			// handled page.
			map.put("gx", Integer.valueOf(ZyckActivity.this.loadCount));
			map.put("xx", Integer.valueOf(ZyckActivity.this.requestSeq));
			map.put("km", ZyckActivity.selectedCourse);
			map.put("id", Integer.valueOf(id));
			map.put("rd", MainActivity.userID);
			list.add(map);
			try {
				// Used both for a fresh load and for paging; which handler reads the lists depends
				// on whether TaskLoadThread or pagingHandler started this request.
				List result = TCPListSendAndReceive.SendAndReceive(list);
				if ((result != null) && (result.size() != 0)) {
					HashMap returnMap = (HashMap) result.get(0);
					ZyckActivity.this.classList = (List<String>) returnMap.get("bj");
					ZyckActivity.this.timeList = (List<String>) returnMap.get("sj");
					ZyckActivity.this.courseList = (List<String>) returnMap.get("km");
					ZyckActivity.this.idList = (List<String>) returnMap.get("zyid");
					ZyckActivity.this.titleList = (List<String>) returnMap.get("bt");
					ZyckActivity.this.contentList = (List<String>) returnMap.get("ny");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Retry once
				try {
					List result = TCPListSendAndReceive.SendAndReceive(list);
					if ((result != null) && (result.size() != 0)) {
						HashMap returnMap = (HashMap) result.get(0);
						ZyckActivity.this.classList = (List<String>) returnMap.get("bj");
						ZyckActivity.this.timeList = (List<String>) returnMap.get("sj");
						ZyckActivity.this.courseList = (List<String>) returnMap.get("km");
						ZyckActivity.this.idList = (List<String>) returnMap.get("zyid");
						ZyckActivity.this.titleList = (List<String>) returnMap.get("bt");
						ZyckActivity.this.contentList = (List<String>) returnMap.get("ny");
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			// Set whatever the outcome, so the waits end and the handlers decide from the lists
			// whether anything arrived.
			ZyckActivity.this.submitResult = "aa";
			ZyckActivity.this.result = "aa";
		}

	}

	/**
	 * Watches the content field of the publish form.
	 */
	class textChanged implements TextWatcher {
		int touch_flag = 0;

		textChanged() {
		}

		public void afterTextChanged(Editable paramEditable) {
			// Switches the window to resize mode, so the soft keyboard shrinks the window instead
			// of covering the form.
			ZyckActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// Over 255 characters only shows an error on the field; the text is not cut and can
			// still be published.
			if (paramEditable.length() > 255)
				ZyckActivity.this.et_content.setError("已达输入最大限度");
		}

		public void beforeTextChanged(CharSequence paramCharSequence,
				int paramInt1, int paramInt2, int paramInt3) {
		}

		public void onTextChanged(CharSequence paramCharSequence,
				int paramInt1, int paramInt2, int paramInt3) {
		}
	}
}
