/*
 * Shows a teacher's assignments for a chosen class and course in an expandable list, grouped by
 * publish day and loaded page by page as the user scrolls. The class spinner gives the course
 * spinner its course list, and choosing a course clears the list, bumps querySerial and starts
 * TaskQuery on a background thread. TaskQuery sends the request over TCP, parses the XML reply
 * with analysisBindingData and posts the result to TaskHandler. TaskHandler runs on the main
 * thread, drops stale replies and appends tasks to groupList/childList for
 * ExpandableListViewAdapter. Content of the form "name@@@ext" marks an image task, which is shown
 * as a picture and gets a view-picture button in its dialog.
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
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.TaskInforAnalytical;
import com.example.teach.connectservice.FileIo;
import com.example.teach.model.TaskInfo;
import com.example.teach.tool.ImageDownloadTask;
import com.example.teach.tool.MenuHelper;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.Tool;

import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * TaskHandler is an anonymous inner Handler that holds this activity, which is the lint warning
 * suppressed here.
 */
@SuppressLint("HandlerLeak")
public class TaskSeeActivity extends Activity implements OnClickListener {
	private TextView tv_return;
	private ImageButton btn_right;
	LinearLayout ll_loading;
	Context ctx ;
	ExpandableListView expan_task;

	/**
	 * groupList and childList are parallel: groupList.get(i) is a day string and childList.get(i)
	 * holds that day's tasks. Both are changed only on the main thread, by curriculumSelected and
	 * TaskHandler, and the adapter reads them directly.
	 */
	List<String> groupList = new ArrayList<String>();
	List<List<TaskInfo>> childList = new ArrayList<List<TaskInfo>>();
	
	/**
	 * Page counter sent as "gx": reset to 0 on each course choice and incremented before each
	 * scroll-triggered query.
	 */
	int frequency;
	// 每次选择课程加一，旧查询的返回不再显示
	int querySerial;
	/**
	 * Cleared when a reply brings no tasks, so further scrolls stop querying; set again on each
	 * course choice.
	 */
	boolean isRefresh = true;
	private int classPosition;//选择班级的位置
	private int curriculumPosition;//选择课程的位置
	private List<String> curriculumList = new ArrayList<String>();//课程列表
	private ArrayAdapter<String> curriculumAdapter;// 课程适配器
	private Spinner spinner_class;
	private Spinner spinner_curriculum;
	
	/**
	 * Static hand-off of the tapped row's picture to ImageMagnificationActivity, set just before
	 * that activity is started with choice "TaskSeeActivity".
	 */
	public static Bitmap taskBitmap;

	/**
	 * 用于纪录当前窗口中最后一个可见项在整个列表中的位置。
	 */
	private int lastItem;
	/** 纪录窗口中列表项的总个数。 */
	private int count;

	// 作业列表适配器
	ExpandableListViewAdapter expanAdapter = new ExpandableListViewAdapter();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zyck1);
		AppManager.getInstance().addActivity(this);
		new MenuHelper(this);
		// ctx must be set before initData, whose adapters and toasts use it; initView runs first
		// so the spinners and list exist when initData wires them.
		ctx = this;
		initView();// 实例化布局
		initData();
	}

	private void initData() {
		// 初始化TextView
		if (MainActivity.pupil != null) {
			// The label changes only when pupil equals "MIDDlE" exactly, in that case.
			if (MainActivity.pupil.equals("MIDDlE")) {
				tv_return.setText("作业布置");
			}
		}

		// Without classes no course spinner is set up, so no query ever starts and the list stays
		// empty.
		if (MainActivity.teachClass != null && MainActivity.teachClass.size() > 0) {
			ArrayAdapter<String> classAdapter = new ArrayAdapter<String>(
					ctx, R.layout.list_spinner_home, R.id.tv_home_spinner,
					MainActivity.teachClass);// 将id显示在下拉列表
			spinner_class.setAdapter(classAdapter);
			spinner_class
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {// 班级选择判断
							
							// curriculum is indexed by class position: curriculum.get(position) is
							// the course list for that class, and TaskQuery uses the same index
							// into teachClassID.
							if (MainActivity.curriculum != null && MainActivity.curriculum.size() > 0) {//判断是否存在该老师的课程
								curriculumList = MainActivity.curriculum
										.get(position);
								classPosition = position;
								curriculumAdapter = new ArrayAdapter<String>(
										ctx, R.layout.list_spinner_home,
										R.id.tv_home_spinner, curriculumList);
								// Each class choice installs a fresh course adapter and listener;
								// the resulting course selection is what loads the tasks.
								spinner_curriculum.setAdapter(curriculumAdapter);
								spinner_curriculum
										.setOnItemSelectedListener(new curriculumSelected());// 课程选择判断
							} else {
								Toast.makeText(ctx, "你没有课程",
										Toast.LENGTH_SHORT).show();
							}

						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}

					});

		} else {
			Toast.makeText(ctx, "你没有绑定的班级可操作", Toast.LENGTH_SHORT).show();
		}

		// The adapter is set once; every later change reaches the list through
		// notifyDataSetChanged.
		expan_task.setAdapter(expanAdapter);
		expan_task
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, final int groupPosition,
							final int childPosition, long id) {
						final TaskInfo info = childList.get(groupPosition).get(
								childPosition);
						// Plain-text tasks get a text dialog; image tasks hold "name@@@ext", e.g.
						// "hw1@@@png" is shown as "hw1.png".
						if (!info.getZynr().contains("@@@")) {// 内容不带@@@时创建一个没有图片的对话框
							new AlertDialog.Builder(ctx)
									.setMessage(
											childList.get(groupPosition)
													.get(childPosition)
													.getZynr())
									.setTitle("作业内容")
									.setPositiveButton(
											"修改作业",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													Intent intent = new Intent(
															ctx,
															TaskModifyActivity.class);
													intent.putExtra("title",
															info.getZybt());//传标题数据
													intent.putExtra("content",
															info.getZynr());//传内容数据
													intent.putExtra("zyid",
															info.getZyid());//传作业id
													startActivity(intent);
												}
											})
									.setNegativeButton(
											"确认",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).create().show();
						} else {
							new AlertDialog.Builder(ctx)
									.setMessage(
											childList
													.get(groupPosition)
													.get(childPosition)
													.getZynr().replace("@@@",
															"."))
									.setTitle("作业内容")
									.setPositiveButton(
											"修改作业",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();

													// 将图片存进本地文件
													String bitMapPath = AppManager.path
															+ "/" + "TaskPhoto";
													// The extension is the text after the last "@@@", so
													// "hw1@@@jpg" gives "jpg".
													String type = info
															.getZynr()
															.substring(
																	info.getZynr()
																			.lastIndexOf(
																					"@@@") + 3,
																	info.getZynr()
																			.length());
													// 图片完整名称
													String bitname = info
															.getFbdbj()
															+ AppManager
																	.removeSymbol(AppManager
																			.getDate())
															+ "."
															+ type;
													// Writes the picture cached on this TaskInfo into
													// the TaskPhoto folder, so TaskModifyActivity can
													// load it by path.
													Tool.saveBitmap(bitMapPath,
															bitname,
															info.getBitMap());
													// 拼接图片地址
													String photoPath = bitMapPath
															+ "/" + bitname;

													Intent intent = new Intent(
															ctx,
															TaskModifyActivity.class);
													intent.putExtra("title",
															info.getZybt());
													intent.putExtra("content",
															info.getZynr());
													intent.putExtra("zyid",
															info.getZyid());
													// The path is passed only when the file exists;
													// otherwise a toast shows and the edit screen still
													// opens, without a picture.
													if (photoPath != null
															&& FileIo
																	.isAllFileExist(photoPath)) {
														intent.putExtra(
																"photoPath",
																photoPath);
													} else {
														Toast.makeText(ctx,
																"文件不存在",
																Toast.LENGTH_SHORT)
																.show();
													}
													startActivity(intent);
												}
											})
									.setNegativeButton(
											"查看图片",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													Intent intent = new Intent(
															ctx,
															ImageMagnificationActivity.class);
													intent.putExtra("choice",
															"TaskSeeActivity");
													// Set before startActivity so the viewer finds the
													// bitmap when it starts.
													taskBitmap = info
															.getBitMap();// info中图片是网络抓取的图片
													startActivity(intent);
												}
											}).create().show();
						}
						// Returning false leaves the click unconsumed, so the list's default
						// child-click handling still runs.
						return false;
					}
				});

		expan_task.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// onScroll keeps count as the item total and lastItem as one past the last visible
				// index; e.g. first 5, visible 5, total 10 gives lastItem 10 == count, so the list
				// end is on screen. Paging needs the scroll to be idle and the lists non-empty, so
				// an empty list after a course switch does not page.
				if (lastItem == count && scrollState == OnScrollListener.SCROLL_STATE_IDLE && groupList.size() != 0 && childList.size() != 0) {
					if(isRefresh){//判断当没有数据时不再进行刷新
						ll_loading.setVisibility(View.VISIBLE);
						// Incremented before the thread starts, so the new query asks for the next
						// page; TaskQuery reads frequency when it runs.
						frequency++;
						Thread thread = new Thread(new TaskQuery());
						thread.start();
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				count = totalItemCount;
				lastItem = firstVisibleItem + visibleItemCount;
			}
		});
	}

	private void initView() {
		expan_task = (ExpandableListView) findViewById(R.id.expan_task);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		tv_return = (TextView) findViewById(R.id.tv_return);
		spinner_class = (Spinner) findViewById(R.id.spinner_class);
		spinner_curriculum = (Spinner) findViewById(R.id.spinner_curriculum);
		btn_right = (ImageButton) findViewById(R.id.btn_right);
		// The loading bar starts hidden and is shown only while a query is outstanding.
		ll_loading.setVisibility(View.GONE);

		tv_return.setOnClickListener(this);
		btn_right.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_return:
			Intent intent = new Intent(ctx, Xxzx.class);
			startActivity(intent);
			break;
		case R.id.btn_right:
			// Releasing a task needs at least one class and one course.
			if (MainActivity.teachClass != null && MainActivity.teachClass.size() > 0&& MainActivity.curriculum != null && MainActivity.curriculum.size() > 0) {
			intent = new Intent(ctx, TaskReleaseTempActivity.class);
			startActivity(intent);
			}else{
				Toast.makeText(ctx, "你没有绑定的班级或课程可操作", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press opens Xxzx instead of finishing; returning true consumes it, and
		// repeated key events fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(ctx, Xxzx.class);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 解析收到的作业信息的xml数据
	 * 
	 * @param XmlStr
	 *            xml数据内容
	 * @return 成功返回解析后的数组，失败返回null
	 */
	private List<TaskInfo> analysisBindingData(String XmlStr) {
		// 解析XML作业数据
		SAXParserFactory saxfac = SAXParserFactory.newInstance();
		// 实例化自己的解析类TaskInforAnalytical
		TaskInforAnalytical taskInforAnalytical = new TaskInforAnalytical();
		// Runs on the TaskQuery thread; TaskInforAnalytical collects tasks through SAX callbacks
		// and getData is read only after parse returns. Any parse error returns null, which
		// TaskHandler treats like an empty reply and stops paging.
		try {
			SAXParser saxparser = saxfac.newSAXParser();
			XMLReader xmlreader = saxparser.getXMLReader();
			xmlreader.setContentHandler(taskInforAnalytical);
			// 不加载外部实体
			xmlreader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity resolves to empty input, so a document that refers to
					// one still parses without fetching anything.
					return new InputSource(new StringReader(""));
				}
			});
			InputSource is = new InputSource(new StringReader(XmlStr));
			// 这里只能传递输入流，不能直接将XML的字符串传入
			xmlreader.parse(is);
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
			e.printStackTrace();
			return null;
		}
		return taskInforAnalytical.getData();
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("SimpleDateFormat")
	Handler TaskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply to a query made before the last course choice is dropped.
			if (msg.arg1 != querySerial) {
				return;
			}
			// obj is null when the request or parse failed, else the list from
			// analysisBindingData.
			List<TaskInfo> data = (List<TaskInfo>) msg.obj;

			if (data != null && data.size() > 0) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				for (int i = 0; i < data.size(); i++) {
					TaskInfo info = data.get(i);
					// 按发布日期分组，同一天的作业放进同一组
					String date = df.format(df.parse(info.getFbsj(), new ParsePosition(0)));
					// Looking up the day string means tasks from a later page that fall on an
					// existing day join that group; two tasks from the same day at different times
					// map to one group.
					int index = groupList.indexOf(date);
					// A new day is appended to both lists at once, keeping their indices aligned.
					if (index < 0) {
						groupList.add(date);
						childList.add(new ArrayList<TaskInfo>());
						index = groupList.size() - 1;
					}
					childList.get(index).add(info);
				}
			} else {
				isRefresh = false;
			}
			// Called once after all appends; the loading bar is hidden even for an empty reply.
			expanAdapter.notifyDataSetChanged();
			ll_loading.setVisibility(View.GONE);
		}
	};

	class ExpandableListViewAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childList.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which fits hasStableIds returning false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = null;
			// A recycled row view is reused, which is why the picture's tag and visibility are
			// reset on every bind.
			if (convertView == null) {
				view = LayoutInflater.from(ctx).inflate(R.layout.item_task_child, null);
			} else {
				view = convertView;
			}

			final TaskInfo info = childList.get(groupPosition).get(childPosition);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
			final ImageView iv_task_photo = (ImageView) view.findViewById(R.id.iv_task_photo);
			// The row this view now shows; a download for another row does not set its picture.
			iv_task_photo.setTag(info);

			tv_title.setText("标题：" + info.getZybt());
			// 根据作业内容传递来的数据设置图片的显示与隐藏
			if (!info.getZynr().contains("@@@")) {// 判断内容是否带有@@@
				iv_task_photo.setVisibility(View.GONE);
				tv_content.setVisibility(View.VISIBLE);
				tv_content.setText("内容：" + info.getZynr());
			} else {
				iv_task_photo.setVisibility(View.VISIBLE);
				tv_content.setVisibility(View.GONE);
				// 当存在该图片的bitMap，则直接显示，无需进行网络下载
				if (info.getBitMap() != null) {
					iv_task_photo.setImageBitmap(info.getBitMap());// 获取bitmap数据
				} else {
					// 通过URL地址下载图片
					try {
						// For "hw1@@@png", type is "png", photoName is "hw1" and the url is
						// FileAdress + "hw1.png".
						String type = info.getZynr().substring(info.getZynr().lastIndexOf("@@@") + 3, info.getZynr().length());// 提取图片后缀格式
						String photoName = info.getZynr().substring(0, info.getZynr().lastIndexOf("@@@"));// 提取图片名称

						// 定义下载地址（如：FileAdress+photoName+.png）
						String url = AppManager.FileAdress + photoName + "."+ type;
						// The bitmap is always cached on info, but passed to the task's own
						// display step only if the ImageView still belongs to this row, so a
						// reused view never shows another row's picture.
						ImageDownloadTask imgtask = new ImageDownloadTask() {
							@Override
							protected void onPostExecute(Bitmap bitmap) {
								// 将图片bitmap存进childList集合中（为了防止重复下载）
								info.setBitMap(bitmap);
								if (iv_task_photo.getTag() == info) {
									super.onPostExecute(bitmap);
								}
							}
						};
						// 获取窗口宽高
						DisplayMetrics dm = new DisplayMetrics();
						// The task receives the screen's pixel width and height.
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						imgtask.setDisplayWidth(dm.widthPixels);
						imgtask.setDisplayHeight(dm.heightPixels);
						// 执行下载，传入地址和控件。The task shows the bitmap and stores it on the
						// TaskInfo when it arrives, so later binds of this row skip the download.
						iv_task_photo.setImageDrawable(null);
						imgtask.execute(url, iv_task_photo);
					} catch (Exception e) {
						// Any failure while building the download is printed, and the picture
						// stays blank.
						e.printStackTrace();
					}
				}
			}

			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			try {
				// A group index with no child list yields 0, since the exception is caught here.
				count = childList.get(groupPosition).size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return count;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				view = LayoutInflater.from(ctx).inflate(R.layout.item_task_group, null);
			} else {
				view = convertView;
			}

			TextView tv_groups = (TextView) view.findViewById(R.id.tv_group_date);
			// The group header shows the yyyy-MM-dd day string that TaskHandler grouped by.
			tv_groups.setText(groupList.get(groupPosition));

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
	/**
	 * 作业查询线程
	 * 
	 */
	class TaskQuery implements Runnable {
		/**
		 * Captured when the query is created on the main thread: choose course A (serial 1), then
		 * B (querySerial 2), and A's reply carries 1 and is dropped.
		 */
		private final int serial = querySerial;
		@Override
		public void run() {
			// The message is obtained first, so it is sent even if building the request throws;
			// obj then stays null and the handler treats it as empty.
			Message msg = TaskHandler.obtainMessage();
			msg.arg1 = serial;
			try {
				HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("mk", "4");// 作业
				hash.put("bs", AppManager.getDate());
				hash.put("gx", frequency + "");
				hash.put("cxfb", "1");
				// classPosition and curriculumPosition are read on this thread at send time.
				hash.put("bjid", MainActivity.teachClassID.get(classPosition));
				hash.put("kcmc", MainActivity.curriculum.get(classPosition)
						.get(curriculumPosition));
				hash.put("jsid", MainActivity.userID);

				try {
					// A blocking network call, which is why the query runs on its own thread.
					String result = TCPNewSendAndReceive.SendAndReceive(hash);

					if (result != null) {
						msg.obj = analysisBindingData(result);
					} else {
						msg.obj = null;
					}
				} catch (Exception e) {
					msg.obj = null;
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Delivers the result, or null, to TaskHandler on the main thread.
			msg.sendToTarget();
		}
	}

	class curriculumSelected implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> adapterView, View view,
				int i, long l) {
			// The loading bar stays visible until TaskHandler receives this query's reply.
			ll_loading.setVisibility(View.VISIBLE);
			curriculumPosition = i;
			// Choosing a course (a new class sets a new course adapter, which selects again)
			// empties the list, resets the load-more counter and turns paging back on.
			groupList.clear();
			childList.clear();
			// The list is emptied on screen before the new course's tasks arrive.
			expanAdapter.notifyDataSetChanged();
			frequency = 0;
			isRefresh = true;
			// Bumped before TaskQuery is built, so the new query carries the new number and older
			// replies no longer match.
			querySerial++;
			Thread thread = new Thread(new TaskQuery());
			thread.start();
		}

		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	}


}
