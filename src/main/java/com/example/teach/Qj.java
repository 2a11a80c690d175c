/*
 * Lets a teacher choose one of their classes from a spinner, fetch that class's leave requests
 * page by page over TCP, and show them in an expandable list grouped by submission day. Selecting
 * a class starts FirstPageThread, which runs PageRequestThread and spins on the volatile
 * loadResult and loadProgress fields, then posts to firstPageHandler. That handler copies the
 * received lists into parallel arrays, builds the day groups and installs the click and scroll
 * listeners. Scrolling to the bottom posts to nextPageHandler, whose appendPage runnable
 * concatenates the new page onto those arrays and rebuilds every group. appendPage reads the base
 * arrays, so the first page must have been built before it runs.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.LinearLayout;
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

/**
 *@功能 展示所有请假信息
 *
 */
public class Qj extends Activity {
	/**
	 * Lists MainActivity.principalClass; each selection clears the screen and starts a fresh
	 * first-page load for that class.
	 */
	private Spinner classSpinner;          // 班级下拉框
	private ArrayAdapter classAdapter;
	private Intent intent = null;
	/**
	 * Set from the parallel arrays at the clicked index just before Qjck or Qjck1 is started;
	 * being static and package-visible, they outlive this Activity instance.
	 */
	static String selectedStudentName = null;            // 学生姓名
	static String selectedReason = null;            // 请假理由
	static String selectedStartTime = null;            // 请假开始时间
	static String selectedEndTime = null;            // 请假结束时间
	static String selectedStatus = null;            // 请假状态
	static String selectedReply = null;           // 教师回复 ，无则null
	static String selectedReplyTime = null;            // 教师回复时间，无则null,有则为答复时间
	static String selectedRecordId = null;            // 请假 ID
	private LinearLayout image;

	/**
	 * Parallel arrays: the same index in every array describes the same leave record.
	 * firstPageHandler builds them from the first page and appendPage grows them, and the
	 * child-click handler maps list positions back into them through groupSizes.
	 */
	String[] studentNames;                       // 学生姓名
	String[] leaveReasons;                       // 请假理由
	String[] leaveStartTimes;                    // 请假开始时间
	String[] leaveEndTimes;                      // 请假结束时间
	String[] leaveStatuses;                      // 请假状态
	String[] replies;                              // 教师回复，无则null
	String[] replyTimes;                         // 教师回复时间 ，无则null,有则为答复时间
	String[] recordIds;                          // 请假 ID
	String[] submitTimes;                        // 请假日期

	/**
	 * Scratch arrays for appendPage: old records first, then the new page, assigned back to the
	 * arrays above once every field is merged.
	 */
	String[] mergedStudentNames;
	String[] mergedLeaveReasons;
	String[] mergedStartTimes;
	String[] mergedEndTimes;
	String[] mergedStatuses;
	String[] mergedReplies;
	String[] mergedReplyTimes;
	String[] mergedRecordIds;
	String[] mergedSubmitTimes;

	int loadStarted=0;
	/**
	 * 1 lets a scroll to the bottom request another page. It is 0 while a request is in flight and
	 * after an empty page, and goes back to 1 after a failed request so that scrolling retries the
	 * same page.
	 */
	int canLoadMore=0;

	/**
	 * Volatile because the waiting threads spin on it. PageRequestThread sets it to 10 only after
	 * both attempts fail, which ends the wait without a result; it is reset to 0 before each load.
	 */
	volatile int loadProgress=0;          // 等待加载进度
	/**
	 * Sent as "gx" in every request. It goes up by one after each page that produced rows and back
	 * to 0 when a class is selected.
	 */
	int pageIndex=0;            // 加载页
	/**
	 * Sent as "xx"; nothing in this class changes it from 0.
	 */
	private int queryType=0;    // 查询类型
	String className=null;       // 请假班级
	/**
	 * count and lastItem are refreshed by onScroll; when they are equal, the last visible row is
	 * the last row of the list.
	 */
	private int count;           // 列表总项数，用于判断是否滚动到底部
	private int lastItem;
	/**
	 * Non-null means the latest request succeeded. The wait loops break on it, and the handlers
	 * set it back to null once they have consumed the page.
	 */
	private volatile String loadResult=null;

	// 二级列表中组元素的数据（其长度决定了列表中组元素的个数）
	ArrayList<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	// 当前组的子元素数据
	List<Map<String, String>> currentChildren = new ArrayList<Map<String, String>>();
	// 二级列表中子元素的数据
	List<List<Map<String, String>>> childData =new ArrayList<List<Map<String, String>>>();
	/**
	 * Looked up again on each spinner selection, before the load thread starts.
	 */
	ExpandableListView leaveList;
	/**
	 * Keeps references to groupData and childData, so those lists are cleared and refilled in
	 * place and then notifyDataSetChanged is called, rather than being replaced.
	 */
	private SimpleExpandableListAdapter mAdapter;        // （一级列表）（二级列表）用简单形式处理
	/**
	 * Both hold submit times formatted as "yyyy-MM-dd  E"; comparing the day of neighbouring
	 * records decides where one group ends.
	 */
	String currentDay=null;                      // 将要展示的请假日期
	String previousDay=null;                     // 前一个循环中展示的请假日期
	Date date =null;                             // 当前展示的请假日期
	int groupCount = 0;                          // 班级请假有多少天
	int childCount = 0;                          // 每天班级有多少条请假信息
	int groupIndex = 0;                          // 当前展示日期索引
	/**
	 * Number of records in each day group, in list order; prefix sums of it turn a (group, child)
	 * click into a flat array index.
	 */
	int[] groupSizes;                            // 每天请假信息条数的数组
	/**
	 * Filled by PageRequestThread with the lists from the reply; the handlers copy them into
	 * arrays and then null most of them.
	 */
	private List<String> studentNameList= new LinkedList<String>();
	private List<String> leaveReasonList= new LinkedList<String>();
	private List<String> startTimeList= new LinkedList<String>();
	private List<String> endTimeList= new LinkedList<String>();
	private List<String> statusList= new LinkedList<String>();
	private List<String> replyList= new LinkedList<String>();
	private List<String> submitTimeList= new LinkedList<String>();
	private List<String> replyTimeList= new LinkedList<String>();
	private List<String> recordIdList= new LinkedList<String>();
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qj);
		loadResult=null;
		queryType=0;
		// Progress view: hidden until a load begins, shown while a request runs.
		image=(LinearLayout)findViewById(R.id.ii);
		image.setVisibility(View.GONE);                // 不加载，初始
		Ee.getInstance().addActivity(this);
		// Each of the three bottom buttons starts another Activity with a fade transition; this
		// Activity is not finished, so it stays on the back stack.
		LinearLayout txlButton=(LinearLayout)findViewById(R.id.btn2);
		txlButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(Qj.this,Txl.class);
				Qj.this.startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		LinearLayout fwzxButton=(LinearLayout)findViewById(R.id.btn3);
		fwzxButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(Qj.this,Fwzx.class);
				Qj.this.startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		LinearLayout xxzxButton=(LinearLayout)findViewById(R.id.btn1);
		xxzxButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(Qj.this,Xxzx.class);
				Qj.this.startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			}
		});
		TextView returnView=(TextView)findViewById(R.id.tv_return);
		returnView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Qj.this.finish();
			}
		});
		// The spinner and list are wired only when the teacher has at least one class; otherwise
		// the screen offers navigation alone and no data is requested.
		if(MainActivity.principalClass!=null && MainActivity.principalClass.size()>0){
			classSpinner=(Spinner)findViewById(R.id.Spinner2);
			classAdapter=new ArrayAdapter(this,R.layout.ts,MainActivity.principalClass);
			classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Group rows show the "xm" date header; child rows show "xm" (name and period) and
			// "xh" (reply) in two text views.
			mAdapter = new SimpleExpandableListAdapter(
					this,
					groupData,
					R.layout.item_task_group,                      // 一级列表样式
					new String[]{"xm"},                                 // 一级标签
					new int[]{R.id.tv_group_date},                        // 一级标签对应显示
					childData,
					R.layout.item_task_child,						//二级列表样式
					new String[]{"xm","xh"},						// 二级标签
					new int[]{R.id.tv_title,R.id.tv_content});		//二级标签对应显示
			// Setting the adapter makes the spinner report its first item as selected once laid
			// out, so the first class loads without user action.
			classSpinner.setAdapter(classAdapter);
			classSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arga0, View arga1,
										   int arga2, long arga3) {
					// Sent as "bj" in every request for this class.
					className=(String) classAdapter.getItem(arga2);      // 下拉条中选择的班级
					endTimeList = null;                 // 重置
					// Empties the visible list at once so the previous class's rows are not shown
					// while the new class loads.
					groupData.clear();
					mAdapter.notifyDataSetChanged();
					// Resetting the page index and both wait fields is required before the thread
					// starts; a leftover non-null loadResult or a loadProgress of 10 would end the
					// new wait loop immediately.
					pageIndex=0;                        // 要显示页的索引
					loadProgress=0;
					loadResult=null;                    // 等待本班级的结果
					leaveList=(ExpandableListView)findViewById(R.id.ListView01);
					// 启动线程，初始化
					FirstPageThread firstPage=new FirstPageThread();
					firstPage.start();
					image.setVisibility(View.VISIBLE);
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
		};

	}
	// 显示连接失败信息
	public void showConnectionFailed(){
		// Shown when no reply was received for a request.
		Toast toast=Toast.makeText(getApplicationContext(), "连接失败",Toast.LENGTH_SHORT);
		toast.show();
	}
	// 显示无新请假信息
	public void showNoNewLeave(){
		// Shown when a request succeeded but returned no rows.
		Toast toast=Toast.makeText(getApplicationContext(), "无新请假",Toast.LENGTH_SHORT);
		toast.show();
	}
	/**
	 * Sends one request map and copies the reply lists into the shared list fields; any exception
	 * triggers exactly one identical retry. The outcome is reported only through loadResult or
	 * loadProgress, which the waiting threads watch.
	 */
	class PageRequestThread extends Thread {

		public void run() {
			loadStarted=0;
			int requestId=19;
			// 将请求信息作为HashMap 放入  List 中
			List<HashMap<String, Object>> requestList=new ArrayList<HashMap<String, Object>>();
			// The request carries the teacher name, page index, query type, request id, class and
			// user ID under short keys the server expects.
			HashMap<String, Object> map=new HashMap<String, Object>();
			map.put("xm",MainActivity.teacherName);
			map.put("gx",pageIndex);         // 要显示页索引
			map.put("xx",queryType);	    // 查询类型

			map.put("id",requestId);           // 请求 ID
			map.put("qj","sd");
			map.put("bj",className);        // 请假的 班级
			map.put("rd", MainActivity.userID);        // 用户 ID

			requestList.add(map);
			try {
				// Blocks this background thread until the reply or an exception. The loop assigns
				// the fields from each returned map, so with several maps the last one wins, and
				// with an empty reply the fields keep whatever they held before.
				List<HashMap<String, Object>> mList=TCPListSendAndReceive.SendAndReceive(requestList);


				for(HashMap<String, Object> m:mList){
					studentNameList=(List<String>)m.get("a");
					leaveReasonList=(List<String>)m.get("b");
					startTimeList=(List<String>)m.get("c");
					endTimeList=(List<String>)m.get("d");
					statusList=(List<String>)m.get("e");
					replyList=(List<String>)m.get("f");
					replyTimeList=(List<String>)m.get("g");
					recordIdList=(List<String>)m.get("h");
					submitTimeList=(List<String>)m.get("sj");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				// Second and last attempt with the same request.
				try {
					List<HashMap<String, Object>> mList=TCPListSendAndReceive.SendAndReceive(requestList);


					for(HashMap<String, Object> m:mList){
						studentNameList=(List<String>)m.get("a");
						leaveReasonList=(List<String>)m.get("b");
						startTimeList=(List<String>)m.get("c");
						endTimeList=(List<String>)m.get("d");
						statusList=(List<String>)m.get("e");
						replyList=(List<String>)m.get("f");
						replyTimeList=(List<String>)m.get("g");
						recordIdList=(List<String>)m.get("h");
						submitTimeList=(List<String>)m.get("sj");
					}
				} catch (Exception e) {
					e.printStackTrace();
					loadProgress=10;              // 两次均失败，结束等待
					return;
				}
			}
			// Set only when a request succeeded; when both fail, loadProgress ends the waiting
			// loops instead, so they report a connection failure.
			loadResult="aaa";
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler nextPageHandler = new Handler() {//定义一个Handler，用于处理下载线程与UI间通讯
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					loadProgress=0;
					// Setting canLoadMore to 0 stops further scroll-to-bottom events from starting
					// a second request while this one runs.
					canLoadMore=0;
					// 后台线程等待结果，完成后发送 1
					new Thread() {
						public void run() {
							PageRequestThread pageRequest=new PageRequestThread();
							pageRequest.start();
							while(loadProgress!=10){               	    //循环判断进度是否等于10
								if(loadResult!=null)
									break;
							}
							nextPageHandler.sendEmptyMessage(1);
						}
					}.start();
					image.setVisibility(View.VISIBLE);
					break;
				}
				case 1: {
					// Three outcomes: rows received (append and advance the page), success with no
					// rows (stop paging until a class is chosen again) or no result (allow a retry
					// by scrolling).
					if(loadResult!=null){
						if(leaveReasonList!=null&&leaveReasonList.size()>0){
							canLoadMore=1;
							// Created on the main thread, so appendPage runs on the main thread
							// after the current message.
							Handler handler = new Handler();
					        // 将要执行的操作写在线程对象的run方法当中
							handler.postDelayed(appendPage, 0);
							loadResult= null;
							pageIndex++;
							image.setVisibility(View.GONE);
						}else{                    // 无更多请假
							canLoadMore=0;
							showNoNewLeave();                // 提示无新请假
							image.setVisibility(View.GONE);
						}
					}else{    // 加载失败
						canLoadMore=1;
						showConnectionFailed();
						image.setVisibility(View.GONE);
					}
					break;
				}
			}
		}
	};
	// 添加 元素
	Runnable appendPage = new Runnable() {
		// Merges the new page onto the parallel arrays and rebuilds every group and child from the
		// full set, because day grouping is recomputed over all records. Must run after
		// firstPageHandler has built the base arrays.
		public void run() {
			groupData.clear();
			currentChildren.clear();
			childData.clear();
			// The page is merged only when the name, reason and start-time lists are present.
			if(studentNameList!=null&&leaveReasonList!=null&&startTimeList!=null){
				// 添加 姓名 内容
				mergedStudentNames= new String[studentNameList.size()+studentNames.length];
				for (int ii=0;ii<studentNames.length;ii++) {
					mergedStudentNames[ii]=studentNames[ii];
				}
				for (int ii=studentNames.length,mm=studentNameList.size(),mj=0;ii<mm+studentNames.length;ii++,mj++) {
					mergedStudentNames[ii]=studentNameList.get(mj);
				}
				// 添加 理由内容
				mergedLeaveReasons= new String[leaveReasonList.size()+leaveReasons.length];
				for (int ii=0;ii<leaveReasons.length;ii++) {
					mergedLeaveReasons[ii]=leaveReasons[ii];
				}
				for (int ii=leaveReasons.length,mm=leaveReasonList.size(),mj=0;ii<mm+leaveReasons.length;ii++,mj++) {
					mergedLeaveReasons[ii]=leaveReasonList.get(mj);
				}
				// 添加 起始日期 内容
				mergedStartTimes= new String[startTimeList.size()+leaveStartTimes.length];
				for (int ii=0;ii<leaveStartTimes.length;ii++) {
					mergedStartTimes[ii]=leaveStartTimes[ii];
				}
				for (int ii=leaveStartTimes.length,mm=startTimeList.size(),mj=0;ii<mm+leaveStartTimes.length;ii++,mj++) {
					mergedStartTimes[ii]=startTimeList.get(mj);
				}
				// 添加 结束 日期 内容
				mergedEndTimes= new String[endTimeList.size()+leaveEndTimes.length];
				for (int ii=0;ii<leaveEndTimes.length;ii++) {
					mergedEndTimes[ii]=leaveEndTimes[ii];
				}
				for (int ii=leaveEndTimes.length,mm=startTimeList.size(),mj=0;ii<mm+leaveEndTimes.length;ii++,mj++) {
					mergedEndTimes[ii]=endTimeList.get(mj);
				}
				// 添加 状态 内容
				mergedStatuses= new String[statusList.size()+leaveStatuses.length];
				for (int ii=0;ii<leaveStatuses.length;ii++) {
					mergedStatuses[ii]=leaveStatuses[ii];
				}
				for (int ii=leaveStatuses.length,mm=startTimeList.size(),mj=0;ii<mm+leaveStatuses.length;ii++,mj++) {
					mergedStatuses[ii]=statusList.get(mj);
				}
				// 添加 回复 内容
				mergedReplies= new String[replyList.size()+replies.length];
				for (int ii=0;ii<replies.length;ii++) {
					mergedReplies[ii]=replies[ii];
				}
				for (int ii=replies.length,mm=replyList.size(),mj=0;ii<mm+replies.length;ii++,mj++) {
					mergedReplies[ii]=replyList.get(mj);
				}
				// 添加 回复时间 内容
				mergedReplyTimes= new String[replyTimeList.size()+replyTimes.length];
				for (int ii=0;ii<replyTimes.length;ii++) {
					mergedReplyTimes[ii]=replyTimes[ii];
				}
				for (int ii=replyTimes.length,mm=replyTimeList.size(),mj=0;ii<mm+replyTimes.length;ii++,mj++) {
					mergedReplyTimes[ii]=replyTimeList.get(mj);
				}
				// 合并 请假ID 内容
				mergedRecordIds= new String[recordIdList.size()+recordIds.length];
				for (int ii=0;ii<recordIds.length;ii++) {
					mergedRecordIds[ii]=recordIds[ii];
				}
				for (int ii=recordIds.length,mm=recordIdList.size(),mj=0;ii<mm+recordIds.length;ii++,mj++) {
					mergedRecordIds[ii]=recordIdList.get(mj);
				}
				// 合并 提交 内容
				mergedSubmitTimes= new String[submitTimeList.size()+submitTimes.length];
				for (int ii=0;ii<submitTimes.length;ii++) {
					mergedSubmitTimes[ii]=submitTimes[ii];
				}
				for (int ii=submitTimes.length,mm=submitTimeList.size(),mj=0;ii<mm+submitTimes.length;ii++,mj++) {
					mergedSubmitTimes[ii]=submitTimeList.get(mj);
				}

				// Assigned back so the next page is appended to the complete set.
				studentNames=mergedStudentNames;                 // 学生姓名
				leaveReasons=mergedLeaveReasons;                 // 请假理由
				leaveStartTimes=mergedStartTimes;                // 请假 起始日期
				leaveEndTimes=mergedEndTimes;                    // 请假 结束日期
				leaveStatuses=mergedStatuses;                    // 请假 状态
				replies=mergedReplies;                            //教师 回复
				replyTimes=mergedReplyTimes;                     // 教师 回复时间
				recordIds=mergedRecordIds;                       // 请假 ID
				submitTimes=mergedSubmitTimes;                   // 请假 日期
				int lengh=leaveReasons.length;
				previousDay=null;currentDay=null;
				groupCount=0;groupIndex=0;childCount=0;        // 重新分组前清零
				SimpleDateFormat dformat1;Format format2;
				// First pass: a new group header is added each time a record's formatted day
				// differs from the one before it. Only neighbouring records are compared, so days
				// A, A, B, A give three groups: A, B, A.
				for(int i=0;i<lengh;i++){
					// If a submit time fails to parse, date keeps its previous value and the
					// record falls into the previous record's day.
					dformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 定义格式，不显示毫秒
					// "E" adds the day-of-week name in the default locale to each header.
					format2 = new SimpleDateFormat("yyyy-MM-dd  E");
					try {
						date=dformat1.parse(submitTimes[i]);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					currentDay=format2.format(date);
					if(!currentDay.equals(previousDay)){
						Map<String, String> map = new HashMap<String, String>();
						map.put("xm", "\n"+currentDay+"\n");
						groupCount++;
						groupData.add(map);
					}
					previousDay=currentDay;
				}


				// Both passes must find the same day boundaries, or groupSizes and childData would
				// not line up with groupData.
				groupSizes=new int[groupCount];
				dformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 定义格式，不显示毫秒
				format2 = new SimpleDateFormat("yyyy-MM-dd  E");
				try {
					// Seeded with the day of record 0; each iteration compares the day of record
					// i+1 (currentDay) with record i (previousDay), so a group closes right after
					// the last record of its day is added.
					date=dformat1.parse(submitTimes[0]);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				previousDay=format2.format(date);
				for(int i=0;i<lengh;i++){
					// For the last record currentDay keeps its earlier value, equal to
					// previousDay, so the i == lengh-1 block closes the final group instead. Days
					// A, A, B give groupSizes {2, 1}: the group closes at i=1 when record 2's day
					// B differs, and the last record ends the second group.
					if(i<lengh-1){
						try {
							date=dformat1.parse(submitTimes[i+1]);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						currentDay=format2.format(date);
					}
					// 添加 每条请假信息
					Map<String, String> map1 = new HashMap<String, String>();
					// Child text: name and start-end period under "xm", and the reply or a
					// not-yet-answered note under "xh".
					map1.put("xm", "学生姓名:"+studentNames[i]+"\t\n"+"请假时间:"+leaveStartTimes[i]+"-"+leaveEndTimes[i]);
					if(replies[i]!=null)
						map1.put("xh", "答复:"+replies[i]);
					else
						map1.put("xh", "答复"+":"+"未答复");
					childCount++;
					currentChildren.add(map1);
					if(!currentDay.equals(previousDay)){
						groupSizes[groupIndex]=childCount;
						List<Map<String, String>> nextChildren = new ArrayList<Map<String, String>>();
						// The filled child list goes into childData, and currentChildren is replaced with a
						// fresh list, so the next group never shares entries with this one.
						List<Map<String, String>> groupChildren = currentChildren;
						childData.add(groupChildren);
						currentChildren = nextChildren;
						groupIndex++;
						childCount=0;
					}
					previousDay=currentDay;
					if(i==lengh-1){
						List<Map<String, String>> nextChildren = new ArrayList<Map<String, String>>();
						List<Map<String, String>> groupChildren = currentChildren;
						childData.add(groupChildren);
						currentChildren = nextChildren;
						groupSizes[groupIndex]=childCount;
						groupIndex++;
						childCount=0;
					}
				}
				submitTimeList= null;
				// The adapter reads groupData and childData in place, so notifying it is enough;
				// every group is then expanded.
				mAdapter.notifyDataSetChanged();
				for(int i=0;i<leaveList.getExpandableListAdapter().getGroupCount();i++){
					leaveList.expandGroup(i);
				}
				// Releases the consumed page lists; the next request assigns new ones.
				leaveReasonList=null;
				startTimeList=null;
				studentNameList=null;
				endTimeList= null;
				statusList= null;
				replyList= null;
			}

		}
	};
	/**
	 * First load for a class. Runs PageRequestThread, waits for it, then posts 0 to firstPageHandler to build the
	 * list, or 1 to report a connection failure.
	 */
	class FirstPageThread extends Thread {

		public void run() {
			PageRequestThread pageRequest=new PageRequestThread();
			pageRequest.start();
			// Spins without sleeping on the two volatile fields until the request succeeds or
			// gives up.
			while(loadProgress!=10){               	    //循环判断进度是否等于10
				if(loadResult!=null)
					break;
			}
			if(loadResult!=null){
				firstPageHandler.sendEmptyMessage(0);
			}else{
				firstPageHandler.sendEmptyMessage(1);
			}
		}
	}
	@SuppressLint("HandlerLeak")
	private Handler firstPageHandler = new Handler() {//定义一个Handler，用于处理下载线程与UI间通讯
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					image.setVisibility(View.GONE);
					// Rows are built only when the name, reason and start-time lists are
					// non-empty; otherwise the empty-result toast is shown, but the adapter and
					// listeners below are still installed.
					if(studentNameList!=null&&leaveReasonList!=null&&startTimeList!=null
							&&studentNameList.size()>0&&leaveReasonList.size()>0&&startTimeList.size()>0){
						System.out.println("加载数据库引擎失败");
						// Enables loading more pages by scrolling.
						canLoadMore=1;
						groupData.clear();
						currentChildren.clear();
						childData.clear();
						// These arrays become the base that later pages are appended to in appendPage.
						studentNames = new String[studentNameList.size()];        // 学生姓名
						for (int ii=0,mm=studentNameList.size();ii<mm;ii++) {
							studentNames[ii]=studentNameList.get(ii);
						}
						leaveReasons = new String[leaveReasonList.size()];        // 请假理由
						for (int ii=0,mm=leaveReasonList.size();ii<mm;ii++) {
							leaveReasons[ii]=leaveReasonList.get(ii);
						}
						leaveStartTimes = new String[startTimeList.size()];       // 请假开始时间
						for (int ii=0,mm=startTimeList.size();ii<mm;ii++) {
							leaveStartTimes[ii]=startTimeList.get(ii);
						}
						leaveEndTimes = new String[endTimeList.size()];           // 请假结束时间
						for (int ii=0,mm=endTimeList.size();ii<mm;ii++) {
							leaveEndTimes[ii]=endTimeList.get(ii);
						}
						leaveStatuses = new String[statusList.size()];           // 请假状态
						for (int ii=0,mm=statusList.size();ii<mm;ii++) {
							leaveStatuses[ii]=statusList.get(ii);
						}
						replies = new String[replyList.size()];                    //  教师 回复
						for (int ii=0,mm=replyList.size();ii<mm;ii++) {
							replies[ii]=replyList.get(ii);
						}
						replyTimes = new String[replyTimeList.size()];            //  教师 回复时间
						for (int ii=0,mm=replyTimeList.size();ii<mm;ii++) {
							replyTimes[ii]=replyTimeList.get(ii);
						}
						recordIds = new String[recordIdList.size()];              // 请假 ID
						for (int ii=0,mm=recordIdList.size();ii<mm;ii++) {
							recordIds[ii]=recordIdList.get(ii);
						}
						submitTimes = new String[submitTimeList.size()];       // 请假 日期
						for (int ii=0,mm=submitTimeList.size();ii<mm;ii++) {
							submitTimes[ii]=submitTimeList.get(ii);
						}

						// Same two-pass day grouping as appendPage, here over the first page only.
						int lengh=leaveReasons.length;
						previousDay=null;currentDay=null;
						groupCount=0;groupIndex=0;childCount=0;        // 重新分组前清零
						SimpleDateFormat dformat1;Format format2;
						for(int i=0;i<lengh;i++){
							dformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 定义格式，不显示毫秒
							format2 = new SimpleDateFormat("yyyy-MM-dd  E");
							try {
								date=dformat1.parse(submitTimes[i]);
							} catch (ParseException e) {
								e.printStackTrace();
							}
							currentDay=format2.format(date);
							if(!currentDay.equals(previousDay)){
								Map<String, String> map = new HashMap<String, String>();
								map.put("xm", "\n"+currentDay+"\n");
								groupCount++;
								groupData.add(map);
							}
							previousDay=currentDay;
						}


						groupSizes=new int[groupCount];
						dformat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 定义格式，不显示毫秒
						format2 = new SimpleDateFormat("yyyy-MM-dd  E");
						try {
							date=dformat1.parse(submitTimes[0]);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						previousDay=format2.format(date);
						for(int i=0;i<lengh;i++){
							if(i<lengh-1){
								try {
									date=dformat1.parse(submitTimes[i+1]);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								currentDay=format2.format(date);
							}
							// 添加 每条请假信息
							Map<String, String> map1 = new HashMap<String, String>();
							map1.put("xm", "学生姓名:"+studentNames[i]+"\t\n"+"请假时间:"+leaveStartTimes[i]+"-"+leaveEndTimes[i]);
							if(replies[i]!=null)
								map1.put("xh", "答复:"+replies[i]);
							else
								map1.put("xh", "答复:"+"未答复");
							childCount++;
							currentChildren.add(map1);
							if(!currentDay.equals(previousDay)){
								groupSizes[groupIndex]=childCount;
								List<Map<String, String>> nextChildren = new ArrayList<Map<String, String>>();
								List<Map<String, String>> groupChildren = currentChildren;
								childData.add(groupChildren);
								currentChildren = nextChildren;
								groupIndex++;
								childCount=0;
							}
							previousDay=currentDay;
							if(i==lengh-1){
								List<Map<String, String>> nextChildren = new ArrayList<Map<String, String>>();
								List<Map<String, String>> groupChildren = currentChildren;
								childData.add(groupChildren);
								currentChildren = nextChildren;
								groupSizes[groupIndex]=childCount;
								groupIndex++;
								childCount=0;
							}
						}
						submitTimeList= null;
						leaveReasonList=null;
						startTimeList=null;
						studentNameList=null;
						endTimeList= null;
						statusList= null;
						replyList= null;
						// Clearing loadResult and moving to page 1 prepares the state that
						// nextPageHandler's next request relies on.
						loadResult=null;
						pageIndex++;
					}else{                    // 无新请假
						showNoNewLeave();
					}

					// Attaches the adapter on each class load, then expands every group so all
					// records are visible.
					leaveList.setAdapter(mAdapter);
					for(int i=0;i<leaveList.getExpandableListAdapter().getGroupCount();i++){
						leaveList.expandGroup(i);
					}
					// 点击二级列表项，显示请假内容
					leaveList.setOnChildClickListener(new OnChildClickListener() {
						@SuppressLint("NewApi")
						@Override
						public boolean onChildClick(ExpandableListView parent,
													View v, int groupPosition, int childPosition, long id) {
							// Flat index = sum of groupSizes for the groups before the clicked
							// one, plus childPosition; with groupSizes {2, 3}, group 1 child 1
							// gives 2 + 1 = 3.
							int mm=0;
							if(groupPosition>0){
								for(int i=0;i<groupPosition;i++){
									mm=mm+groupSizes[i];
								}
								mm=mm+childPosition;
							}else{
								mm=mm+childPosition;
							}
							selectedStudentName = studentNames[mm];     // 学生姓名
							selectedReason = leaveReasons[mm];     // 请假理由
							selectedStartTime = leaveStartTimes[mm];  // 请假开始时间
							selectedEndTime = leaveEndTimes[mm];  // 请假结束时间
							selectedStatus = leaveStatuses[mm];  // 请假状态
							selectedReply = replies[mm];                     //  教师 回复
							selectedReplyTime = replyTimes[mm];                  //  教师 回复时间
							selectedRecordId = recordIds[mm];                    // 请假 ID

							// An answered request opens Qjck1 and keeps this screen; an unanswered
							// one opens Qjck and finishes this Activity. Returning false leaves
							// the click unconsumed.
							if(selectedReply!=null){
								Intent intent=new Intent();
								intent.setClass(Qj.this, Qjck1.class);
								Qj.this.startActivity(intent);
							}else{
								Intent intent=new Intent();
								intent.setClass(Qj.this, Qjck.class);
								Qj.this.startActivity(intent);

								finish();
							}
							return false;

						}
					}); // 点击二级列表项，显示请假内容
					// Uses the adapter position directly as the index into the parallel arrays,
					// with no groupSizes mapping, then chooses the screen the same way as the
					// child-click handler.
					leaveList.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
												View view, int position, long id) {
							selectedStudentName = studentNames[position];                  // 学生姓名
							selectedReason = leaveReasons[position];                  // 请假理由
							selectedStartTime = leaveStartTimes[position];               // 请假开始时间
							selectedEndTime = leaveEndTimes[position];               // 请假结束时间
							selectedStatus = leaveStatuses[position];               // 请假状态
							selectedReply = replies[position];                       //  教师 回复
							selectedReplyTime = replyTimes[position];                    //  教师 回复时间
							selectedRecordId = recordIds[position];                      // 请假 ID
							if(selectedReply!=null){

								Intent intent=new Intent();
								intent.setClass(Qj.this, Qjck1.class);
								Qj.this.startActivity(intent);
							}else{
								Intent intent=new Intent();
								intent.setClass(Qj.this, Qjck.class);
								Qj.this.startActivity(intent);
								finish();

							}
						}

					});
					// 一级列表滚动到底部，加载新数据
					leaveList.setOnScrollListener(new OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view,
														 int scrollState) {		// 滚动状态改变时调用方法
							if (lastItem == count&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
								if(canLoadMore==1){
									image.setVisibility(View.VISIBLE);
									nextPageHandler.sendEmptyMessage(0);

								}
							}
						}
						@Override
						public void onScroll(AbsListView view,
											 int firstVisibleItem, int visibleItemCount,
											 int totalItemCount) {		//滚动时一直回调，直到停止滚动时才停止回调。单击时回调一次。
							// With first visible row 10, 6 visible rows and 16 in total, lastItem
							// is 16 and equals count, which counts as being at the bottom.
							count = totalItemCount;
							lastItem = firstVisibleItem + visibleItemCount;
						}
					});
					break;
				}
				// Sent by FirstPageThread when no result arrived; the list keeps whatever adapter
				// it had.
				case 1: {					// 处理错误
					image.setVisibility(View.GONE);
					showConnectionFailed();
					break;
				}
			}
		}
	};
}
