/*
 * Shows a teacher's submitted comments for a chosen class and subject as an expandable list
 * grouped by day, loading pages from a server over TCP and appending more when the list is
 * scrolled to the bottom. Choosing a subject starts FirstPageLoadThread, which runs
 * CommentRequestThread, waits for it and posts to loadHandler; scrolling to the end posts to
 * pollHandler, whose waiter thread posts back and, on a non-empty page, runs mergeRunnable to
 * append it. Both paths copy the reply lists into the parallel arrays names, numbers, contents and
 * times, split them into day groups in groupData and childrenData, and record each group's row
 * count in groupSizes. Comment values are laid into flowerLevels with the same group and row
 * shape, which the adapter and the edit dialog read.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.tool.TCPListSendAndReceive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DpckActivity extends Activity {
	private Spinner classSpinner;
	ExpandableListView expanList;
	private Spinner spinner_curriculum;
	private LinearLayout loadingImage;
	/**
	 * Set by onScroll to the index just past the last visible row; it equals totalCount exactly
	 * when the final row is on screen.
	 */
	private int lastItem;
	private int totalCount;
	private Intent intent;
	int tempFlag = 0;
	private ArrayAdapter teachClassAdapter;
	private ArrayAdapter<String> curriculumAdapter;
	private Context ctx;
	private ExpandableListViewAdapter mAdapter;
	/**
	 * Static fields filled from the clicked row before the dialog opens; selectedCurriculum is
	 * sent as "km" and selectedTime as "sj" by every request.
	 */
	static String selectedCurriculum = null;
	static String selectedName = null;
	static String selectedContent = null;
	static String selectedStudentId = null;
	/**
	 * Parallel arrays: index i in all four describes one comment row, in the order the server
	 * returned them, with later pages appended after earlier ones.
	 */
	String[] names;
	String[] numbers;
	String[] contents;
	String[] times;
	/**
	 * Scratch arrays used by mergeRunnable to build old rows followed by new ones before they
	 * replace names, numbers, contents and times.
	 */
	String[] allNames;
	String[] allNumbers;
	String[] allContents;
	String[] allTimes;

	/**
	 * 1 lets a scroll to the bottom start a request; pollHandler sets it to 0 while one runs so
	 * repeated scroll events do not start a second request.
	 */
	int canLoadMore = 0;
	/**
	 * Sent as "gx" so the server returns the next page; it grows by one after each page is copied
	 * in and is reset to 0 when a subject is chosen.
	 */
	int loadCount = 0;
	public static String selectedTime;
    /**
     * Row count of each day group, indexed like groupData; the child click listener sums it to
     * turn a group and row into a flat array index.
     */
    int[] groupSizes;
	// 更新编号，每次查询时自增
	private int updateCount = 0;
	Runnable runnable = null;

	// 查询结束标记
	private volatile String loadResult = null;
	// 存放得到的所有查询结果
	private List<String> nameList = new LinkedList<String>();
	/**
	 * One page's reply lists, read by the handlers and then set to null so a merge only ever sees
	 * the newest page.
	 */
	private List<String> studentIds = new LinkedList<String>();
	private List<String> flowerValues = new LinkedList<String>();
	private List<String> contents_ = new LinkedList<String>();
	private List<String> submitTimes = new LinkedList<String>();

	/**
	 * groupData holds one map per day whose "xm" is the header text; childrenData holds one list
	 * of row maps per day, and childData is the group still being filled.
	 */
	ArrayList<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	List<Map<String, String>> childData = new ArrayList<Map<String, String>>();
	List<List<Map<String, String>>> childrenData = new ArrayList<List<Map<String, String>>>();
    /**
     * Working state for the day grouping, shared by loadHandler and mergeRunnable and reset at the
     * start of each rebuild.
     */
    String currentDay = null, previousDay = null;
    Date date = null;
    int dayCount = 0;
    int itemInGroup = 0,groupIndex = 0;
	/**
	 * Comment value per row, indexed [group][row in group] to match childrenData; null until a
	 * page with values has been grouped.
	 */
	private int[][] flowerLevels;

	/**
	 * Backs curriculumAdapter; refilled from MainActivity.curriculum each time a class is chosen.
	 */
	private List<String> curriculumList = new ArrayList<String>();

	/**
	 * Runs on the main thread for the first page: message 0 means CommentRequestThread got a
	 * reply, 1 means both its attempts failed.
	 */
	private Handler loadHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				boolean isGetData = true;
				loadingImage.setVisibility(View.GONE);
				// Re-enables loading more on scroll now that the first query has ended.
				canLoadMore = 1;
				itemInGroup =0;
				groupIndex =0 ;
                currentDay = null;
                previousDay = null;
                groupData.clear();;
                childData.clear();;
				childrenData.clear();
				// Rows are built only when the page has names, student numbers and contents; an
				// empty page shows the "no new comments" toast instead.
				if (nameList != null && studentIds != null
						&& contents_ != null
						&& nameList.size() > 0
						&& studentIds.size() > 0
						&& contents_.size() > 0) {
					// Lists are copied into arrays so a later page can be appended by index in
					// mergeRunnable.
					names = new String[nameList.size()];
					for (int i = 0, j = nameList.size(); i < j; i++) {
						names[i] = nameList.get(i);
					}
					numbers = new String[studentIds.size()];
					for (int i = 0, j = studentIds.size(); i < j; i++) {
						numbers[i] = studentIds.get(i);
					}
					contents = new String[contents_.size()];
					for (int i = 0, j = contents_.size(); i < j; i++) {
						contents[i] = contents_.get(i);
					}
					times = new String[submitTimes.size()];
					for (int i = 0, j = submitTimes.size(); i < j; i++) {
						times[i] = submitTimes.get(i);
					}
					// First pass counts day headers: each time is parsed as date and time and
					// reformatted as date plus weekday, and a header is added whenever the day
					// differs from the previous row's. Rows for one day must arrive next to each
					// other, or that day gets more than one header.
					int dataLength = numbers.length;
					for (int i = 0; i < dataLength; i++) {
	                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//定义输入日期的格式
	                    SimpleDateFormat st = new SimpleDateFormat("yyyy-MM-dd  E");
	                    try {
	                        date = sdf.parse(times[i]);
	                    }
	                    catch(ParseException e){
	                            e.printStackTrace();
	                    }
	                    currentDay = st.format(date);
	                    if(!currentDay.equals(previousDay)){
	                    Map<String, String> group = new HashMap<String, String>();
	                    group.put("xm", "\n"+currentDay+"\n");
	                    dayCount++;
	                    groupData.add(group);
	                    }
	                    previousDay = currentDay;
					}
					
					// Second pass fills the groups, seeding previousDay with the first row's day
					// so the first row never closes a group on its own.
					groupSizes = new int[dayCount];
					 SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//定义输入日期的格式
		                SimpleDateFormat st = new SimpleDateFormat("yyyy-MM-dd  E");                       
		                try {
		                    date = sdf.parse(times[0]);
		                }
		                catch(ParseException e){
		                        e.printStackTrace();
		                }   
		                previousDay = st.format(date);  
					// Each row is compared with the day of the next row: when they differ this row
					// is the last of its group. For days A, A, B: row 0 stays open, row 1 closes
					// group 0 with size 2, and row 2 is closed by the last-row branch with size 1.
					for (int i = 0; i < dataLength; i++) {
						if(i<dataLength-1){
		                    
		                    try {
		                        date = sdf.parse(times[i+1]);
		                    }
		                    catch(ParseException e){
		                            e.printStackTrace();
		                    }
						currentDay = st.format(date);
						}
						Map<String, String> map = new HashMap<String, String>();
						// "xm" carries the name and student number, "xh" the comment text; the
						// adapter shows them in its two text views.
						map.put("xm", "姓名：" + names[i] + "\t\n学号："
								+ numbers[i]);
						map.put("xh", "内容：" + contents[i]);						
						itemInGroup++;
						childData.add(map);
	                    if(!currentDay.equals(previousDay)){
	                    groupSizes[groupIndex] =itemInGroup;
	                    childrenData.add(childData);
	                    childData = new ArrayList<Map<String, String>>();
	                    groupIndex++;
	                    itemInGroup = 0;
	                    }
	                    previousDay = currentDay;
	                    // The last row has no next row to compare with, so it always closes the
	                    // group still open.
	                    if(i==dataLength-1){
	                    	childrenData.add(childData);
		                    childData = new ArrayList<Map<String, String>>();
						groupSizes[groupIndex] = itemInGroup;
	                        groupIndex++;
		                    itemInGroup = 0;
	                    }

					}
					// Advances the page index and drops the page lists so the next reply is read
					// as new rows.
					loadCount++;
					studentIds = null;
					contents_ = null;
					nameList = null;
					submitTimes = null;
					loadResult = null;
					mAdapter.notifyDataSetChanged();
					
				} else {
					showToast1();
				}
				// The adapter is set even when nothing was added, and every group is expanded so
				// rows show without tapping the day headers.
				expanList.setAdapter(mAdapter);
		        for (int i = 0; i < expanList.getExpandableListAdapter().getGroupCount(); i++) {
                  //展开ExpandableListView中的所有group项  
                    expanList.expandGroup(i);  
                } 
		        // Turns the clicked group and row back into a flat array index by summing the
		        // sizes of earlier groups: with groupSizes {2, 3}, group 1 row 1 gives 2 + 1 = 3.
		        expanList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {  
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,  
                            int childPosition, long id) { 
                    		int row = 0;
                    		
                            if(groupPosition>0){
                            	for(int g =0;g<groupPosition;g++){
                            		row =row+groupSizes[g];
                            	}
                            	row =row+childPosition;
                            }else{
                            	row=row+childPosition;
                            }
                    		selectedContent = contents[row];
                    		System.out.println("2");
                    	    selectedStudentId = numbers[row];
                    	    selectedName = names[row];
                    	    selectedTime = times[row];
            				dialog(groupPosition, childPosition);
            				// Returning false leaves the list to do its default click handling
            				// after the dialog is shown.
            				return false; 		
                    
                    } });  
				// 为列表设置滚动条监听事件
				expanList.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						if (lastItem == totalCount
								&& scrollState == SCROLL_STATE_IDLE) {
							if (canLoadMore == 1) {
								loadingImage.setVisibility(View.VISIBLE);
								pollHandler.sendEmptyMessage(0);
							}
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						totalCount = totalItemCount;
						lastItem = firstVisibleItem + visibleItemCount;
					}
				});
				// Comment values are in flat row order, so tempIndex walks them while the loops
				// follow the group shape: for groups of 2 and 1, values 0, 1 and 2 go to [0][0],
				// [0][1] and [1][0]. An element that is not an Integer, or an index past the end,
				// throws and stores 0.
				if (flowerValues.size() != 0&& flowerValues.get(0)!= null && isGetData) {
					int tempIndex = 0;
					flowerLevels = new int[childrenData.size()][];
					for (int i = 0, j = childrenData.size(); i < j; i++) {
						// 创建一个内部列表
						flowerLevels[i] = new int[childrenData.get(i).size()];
						for (int k = 0, g = childrenData.get(i).size(); k < g; k++) {
							try {
								Object flowerValue = flowerValues.get(tempIndex);
								flowerLevels[i][k] = (Integer) flowerValue;
							} catch (Exception e) {
								flowerLevels[i][k] =0;
								e.printStackTrace();
							}
							tempIndex++;
						}
					}
				}
				
				break;
			case 1:
				// Both attempts failed: hide the loading view and show the connection-failure
				// toast.
				loadingImage.setVisibility(View.GONE);
				showToast();
				break;
		}
		}
	};
	// 列表滚到底部时加载更多数据
	private Handler pollHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				canLoadMore = 0;
				final CommentRequestThread requestThread = new CommentRequestThread();
				requestThread.start();
				// Waits off the main thread until CommentRequestThread has ended.
				new Thread() {
					@Override
					public void run() {
						try {
							requestThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						pollHandler.sendEmptyMessage(1);
					}
				}.start();
				break;
			case 1:
				// Mirrors FirstPageLoadThread's increment so the counter sent as "xx" keeps the
				// same step on both paths.
				updateCount++;
				// Three outcomes: a reply with rows is merged and loading stays enabled; a reply
				// with no rows shows "no new comments" and stops further loading; no reply shows a
				// connection failure and leaves loading enabled so a later scroll retries.
				if (loadResult != null) {
					if (studentIds != null && studentIds.size() > 0) {
						canLoadMore = 1;
						// This handler is created while the main thread handles the message, so
						// mergeRunnable runs on the main thread after the current message.
						Handler mHandler = new Handler();
				  		  mHandler.postDelayed(mergeRunnable, 0);
				  	
						loadResult = null;
						loadingImage.setVisibility(View.GONE);
					} else {
						canLoadMore = 0;
						showToast1();
						loadingImage.setVisibility(View.GONE);
					}
				} else {
					canLoadMore = 1;
					showToast();
					loadingImage.setVisibility(View.GONE);
				}
				break;

			}
		}
	};
	
	// 合并上次查询的结果和本次查询的结果
	 Runnable mergeRunnable = new Runnable(){

	  		  @Override
	  		public void run() {
	  			// Resets the shared grouping state, including dayCount, before regrouping from the
	  			// first row.
	  			boolean isGetData = true;
		          groupData.clear();;
		          childData.clear();;
	  			groupIndex =0 ;
                dayCount = 0;
				itemInGroup =0;
                groupIndex = 0;
                currentDay = null;
                previousDay = null;
				childrenData.clear();
				if (nameList != null && studentIds != null
						&& contents_ != null) {
					// Old rows keep indexes 0 to n - 1 and new rows follow: with 10 names shown
					// and 5 new, allNames has 15 entries and the new ones sit at 10 to 14. The
					// other three arrays are built the same way, so the indexes still line up.
					allNames = new String[nameList.size()+names.length];
					for (int i = 0, j =names.length; i < j; i++) {
						allNames[i] = names[i];
					}
					for (int i =names.length, j = nameList.size();i < j+names.length; i++) {
						allNames[i] = nameList.get(i-names.length);
					}
					
					allNumbers = new String[studentIds.size()+numbers.length];
					for (int i = 0, j = numbers.length; i < j; i++) {
						allNumbers[i] = numbers[i];
					}
					for (int i = numbers.length, j = studentIds.size(); i < j + numbers.length; i++) {
						allNumbers[i] = studentIds.get(i - numbers.length);
					}
					allContents = new String[contents_.size()+contents.length];
					for (int i = 0, j = contents.length; i < j; i++) {
						allContents[i] = contents[i];
					}
					for (int i = contents.length, j = contents_.size(); i < j + contents.length; i++) {
						allContents[i] = contents_.get(i - contents.length);
					}
					allTimes = new String[submitTimes.size()+times.length];
					for (int i = 0, j = times.length; i < j; i++) {
						allTimes[i] = times[i];
					}
					for (int i = times.length, j = submitTimes.size(); i < j + times.length; i++) {
						allTimes[i] = submitTimes.get(i - times.length);
					}
					// The merged arrays replace the shown ones, so the click listener and the next
					// merge read the combined rows.
					names = allNames;
					numbers = allNumbers;
					contents = allContents;
					times = allTimes;
					int dataLength = times.length;
					for (int i = 0; i < dataLength; i++) {
	                    // This pattern has only the date part; parse reads from the start of the
	                    // string and ignores the rest, so times with a clock part still give their
	                    // day.
	                    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");//定义输入日期的格式
	                    SimpleDateFormat st = new SimpleDateFormat("yyyy-MM-dd  E");
	                    try {
	                        date = sdf.parse(times[i]);
	                    }
	                    catch(ParseException e){
	                            e.printStackTrace();
	                    }
	                    currentDay = st.format(date);
	                    if(!currentDay.equals(previousDay)){
	                    Map<String, String> group = new HashMap<String, String>();
	                    group.put("xm", "\n"+currentDay+"\n");
	                    dayCount++;
	                    groupData.add(group);
	                    }
	                    previousDay = currentDay;
					}	
					// groupSizes is sized by the day count of the merged rows, then the same two
					// passes as in loadHandler run over all of them.
					groupSizes = new int[dayCount];
					System.out.println("kk="+dayCount);
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd ");//定义输入日期的格式
		                SimpleDateFormat st = new SimpleDateFormat("yyyy-MM-dd  E");                       
		                try {
		                    date = sdf.parse(times[0]);
		                }
		                catch(ParseException e){
		                        e.printStackTrace();
		                }   
		                previousDay = st.format(date);  
					for (int i = 0; i < dataLength; i++) {
						if(i<dataLength-1){
		                    
		                    try {
		                        date = sdf.parse(times[i+1]);
		                    }
		                    catch(ParseException e){
		                            e.printStackTrace();
		                    }
						currentDay = st.format(date);
						}
						Map<String, String> map = new HashMap<String, String>();
						map.put("xm", "姓名：" + names[i] + "\t\n学号："
								+ numbers[i]);
						map.put("xh", "内容：" + contents[i]);						
						itemInGroup++;
						childData.add(map);
	                    if(!currentDay.equals(previousDay)){
	                    	System.out.println(currentDay);
	                    	System.out.println(previousDay);
	                    groupSizes[groupIndex] =itemInGroup;
	                    childrenData.add(childData);
	                    childData = new ArrayList<Map<String, String>>();
	                    groupIndex++;
	                    itemInGroup = 0;
	                    }
	                    previousDay = currentDay;
	                    if(i==dataLength-1){
	                    	childrenData.add(childData);
		                    childData = new ArrayList<Map<String, String>>();
		                    System.out.println("qq="+groupIndex);
	                        groupSizes[groupIndex] =itemInGroup;
	                        groupIndex++;
		                    itemInGroup = 0;
	                    }

					}
	
				
					// The page lists are dropped and the page index advanced, as after the first
					// page.
					studentIds = null;
					contents_ = null;
					nameList = null;
					submitTimes = null;
					loadResult = null;
					mAdapter.notifyDataSetChanged();
					
					studentIds=null;
					contents_=null;
					submitTimes=null;
					nameList=null;
					loadCount++;
				}
				// flowerValues already holds earlier pages' values followed by this page's, so
				// walking it in flat order matches the merged rows.
				if (flowerValues != null && flowerValues.size() != 0 && isGetData) {
					
					int tempIndex = 0;
					
					flowerLevels = new int[childrenData.size()][];
					for (int i = 0, j = childrenData.size(); i < j; i++) {
						// 创建一个内部列表
						flowerLevels[i] = new int[childrenData.get(i).size()];
						for (int k = 0, g = childrenData.get(i).size(); k < g; k++) {
							try {
								Object flowerValue = flowerValues.get(tempIndex);
								flowerLevels[i][k] = (Integer) flowerValue;
							} catch (Exception e) {
								flowerLevels[i][k] =0;
							}
							tempIndex++;
						}
					}
							}
	  			}
	  		  };
	
	/**
	 * Runs the first query off the UI thread and reports to loadHandler. It sends 0 once
	 * CommentRequestThread has finished with a reply, and 1 when both attempts failed.
	 */
	class FirstPageLoadThread extends Thread {
		public void run() {
			CommentRequestThread requestThread = new CommentRequestThread();
			requestThread.start();
			try {
				requestThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Both this waiter and CommentRequestThread increment updateCount, so it advances by two
			// per query and requests carry 0, 2, 4 and so on.
			updateCount++;
			if (loadResult != null) {
				loadHandler.sendEmptyMessage(0);
			} else {
				loadHandler.sendEmptyMessage(1);
			}

		}
	}

	/**
	 * Sends one request map for the current teacher, year, semester, subject, page index and time,
	 * and retries once with the same request if the first attempt throws.
	 */
	class CommentRequestThread extends Thread {
		public void run() {
			tempFlag = 0;
			// Sent as "id"; "dd" and "rd" carry a fixed marker and MainActivity.userID.
			int typeId = 2;
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("xm", MainActivity.teacherName);
			map.put("xn", MainActivity.schoolYear);
			map.put("xq", MainActivity.semester);
			map.put("id", typeId);
			map.put("km", selectedCurriculum);
			map.put("gx", loadCount);
			map.put("sj", selectedTime);
			map.put("xx", updateCount);
			map.put("dd", "d");
			map.put("rd", MainActivity.userID);
			list.add(map);
			try {

				List<HashMap<String, Object>> reply = TCPListSendAndReceive
						.SendAndReceive(list);
				// The first map of the reply holds parallel lists: "xm" names, "xh" student
				// numbers, "sj" times, "rkjsdpnr" contents and "pingjia" comment values.
				if (reply != null && reply.size() != 0) {
					HashMap<String, Object> m = reply.get(0);
					// Comment values accumulate across pages, earlier values first and then this
					// page's, so their order follows the merged rows. Choosing a class or a
					// subject clears them, and onStop replaces them.
					List<String> tempflowerList = flowerValues;
					flowerValues = (List<String>) m.get("pingjia");
					List<String> flowerList = new LinkedList<String>();
					flowerList.addAll(tempflowerList);
					flowerList.addAll(flowerValues);
					flowerValues = flowerList;
					nameList = (List<String>) m.get("xm");
					studentIds = (List<String>) m.get("xh");
					submitTimes = (List<String>) m.get("sj");
					contents_ = (List<String>) m.get("rkjsdpnr");
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Second and last attempt with the same request list.
				try {

					List<HashMap<String, Object>> reply = TCPListSendAndReceive
							.SendAndReceive(list);
					if (reply != null && reply.size() != 0) {
						HashMap<String, Object> m = reply.get(0);
						List<String> tempflowerList = flowerValues;
						flowerValues = (List<String>) m.get("pingjia");
						List<String> flowerList = new LinkedList<String>();
						flowerList.addAll(tempflowerList);
						flowerList.addAll(flowerValues);
						flowerValues = flowerList;
						nameList = (List<String>) m.get("xm");
						studentIds = (List<String>) m.get("xh");
						submitTimes = (List<String>) m.get("sj");
						contents_ = (List<String>) m.get("rkjsdpnr");
					}

				} catch (Exception e2) {
					e2.printStackTrace();
					// Both attempts failed: the waiters see loadResult still null.
					return;
				}
			}
			// Set once a reply arrived, so it marks the end of a query, not success. Callers judge
			// success by the page lists being non-null and non-empty.
			loadResult = "aa";
			updateCount++;
		}
	}


	/**
	 * Registers the activity with Ee, wires the navigation buttons, and builds the spinners and
	 * list only when MainActivity has at least one class and one subject list; otherwise it shows
	 * a toast and leaves expanList and mAdapter unset.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dpck);
		ctx = this;
		this.updateCount = 0;
		Ee.getInstance().addActivity(this);
		loadResult = null;
		loadingImage = (LinearLayout) this.findViewById(R.id.ii);
		loadingImage.setVisibility(View.GONE);
		TextView tv_return = (TextView) findViewById(R.id.tv_return);
		tv_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The return label opens Xxzx, as the school button does.
				startActivity(new Intent(ctx, Xxzx.class));
			}
		});
		spinner_curriculum = (Spinner) this.findViewById(R.id.spinner_curriculum);
		ImageButton btnNewComment = (ImageButton) this.findViewById(R.id.right_btn);
		btnNewComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(DpckActivity.this, JsdpActivity.class);
				startActivity(intent);
				DpckActivity.this.overridePendingTransition(R.anim.alpha_in,
						R.anim.alpha_out);
			}
		});
		if (MainActivity.teachClass != null && MainActivity.teachClass.size() > 0
				&& MainActivity.curriculum != null && MainActivity.curriculum.size() > 0) {
			classSpinner = (Spinner) this.findViewById(R.id.Spinner01);
			expanList = (ExpandableListView) this.findViewById(R.id.ListView01);
			mAdapter = new ExpandableListViewAdapter();
			// Lists MainActivity.teachClass; the position picked here also selects the subject
			// list from MainActivity.curriculum.
			teachClassAdapter = new ArrayAdapter(this,
					R.layout.ts, MainActivity.teachClass);
			teachClassAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			curriculumAdapter = new ArrayAdapter<String>(ctx,
					R.layout.list_spinner_home, R.id.tv_home_spinner, curriculumList);
			classSpinner.setAdapter(teachClassAdapter);
			// 给列表设置选择条目的监听事件
			classSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							// MainActivity.curriculum must line up with teachClass by position, as
							// the chosen class index picks its subject list; the comment values
							// are cleared because they belonged to the previous class.
							curriculumList.clear();
							flowerValues.clear();
							for (String i : MainActivity.curriculum.get(arg2)) {
								curriculumList.add(i);
							}
							// The adapter and the subject listener are set again on each class
							// choice, so curriculumSelected always sees the refreshed
							// curriculumList.
							spinner_curriculum.setAdapter(curriculumAdapter);
							spinner_curriculum
									.setOnItemSelectedListener(new curriculumSelected());
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
			// Only this exact pupil value changes the return label.
			if (MainActivity.pupil != null && MainActivity.pupil.equals("MIDDlE")) {
				tv_return.setText("学生点评");
			}
			LinearLayout btnContacts = (LinearLayout) this.findViewById(R.id.btn2);
			btnContacts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					intent = new Intent();
					intent.setClass(DpckActivity.this, Txl.class);
					startActivity(intent);
					DpckActivity.this.overridePendingTransition(
							R.anim.alpha_in, R.anim.alpha_out);
				}
			});
			LinearLayout btnService = (LinearLayout) this.findViewById(R.id.btn3);
			btnService.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					intent = new Intent();
					intent.setClass(DpckActivity.this,
							Fwzx.class);
					startActivity(intent);
					DpckActivity.this.overridePendingTransition(
							R.anim.alpha_in, R.anim.alpha_out);
				}
			});
			LinearLayout btnSchool = (LinearLayout) this.findViewById(R.id.btn1);
			btnSchool.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					intent = new Intent();
					intent.setClass(DpckActivity.this, Xxzx.class);
					startActivity(intent);
					DpckActivity.this.overridePendingTransition(
							R.anim.alpha_in, R.anim.alpha_out);
				}
			});
		} else {
			Toast.makeText(ctx, "你没有绑定的班级可操作", Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void showToast1() {
		Toast toast = Toast.makeText(getApplicationContext(), "无新点评",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	public void showToast() {
		Toast toast = Toast.makeText(getApplicationContext(), "连接失败",
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Shows the selected row's content; the edit button opens DpxgActivity with that row's comment
	 * value, or 0 when no values were loaded, and then finishes this activity.
	 */
	protected void dialog(final int groupPosition, final int childPosition) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(selectedContent);
		builder.setTitle("点评内容内容");
		
		builder.setPositiveButton("修改点评",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						int fl;
						if(flowerLevels==null){
							fl=0;}else{
								// groupPosition and childPosition index flowerLevels directly,
								// since it has the same shape as childrenData.
								fl=flowerLevels[groupPosition][childPosition];
							}
						Intent intent = new Intent();
						intent.putExtra("flowerNumber", fl);
						intent.setClass(DpckActivity.this, DpxgActivity.class);
						startActivity(intent);
						DpckActivity.this.finish();
					}
				});
		// 为按钮设置监听
		builder.setNegativeButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	class curriculumSelected implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// A new subject restarts paging: loadCount, loadResult and the comment values
			// are reset before FirstPageLoadThread runs the first query.
			selectedCurriculum = spinner_curriculum
					.getSelectedItem().toString();
			flowerValues.clear();
			loadCount = 0;
			tempFlag = 0;
			loadResult = null;
			FirstPageLoadThread firstPageLoadThread = new FirstPageLoadThread();
			firstPageLoadThread.start();
			// The loading view stays visible until loadHandler hides it for either outcome.
			loadingImage.setVisibility(View.VISIBLE);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	/**
	 * Reads groupData, childrenData and flowerLevels directly, so it shows whatever the last
	 * rebuild produced once notifyDataSetChanged or setAdapter is called.
	 */
	class ExpandableListViewAdapter extends BaseExpandableListAdapter {

		// 获取指定组位置、指定子列表项处的子列表项数据
		public Object getChild(int groupPosition, int childPosition) {
			// Returns only the name and student number text, not the whole row map.
			return childrenData.get(groupPosition).get(childPosition).get("xm");
		}

		// 获取指定组位置、指定子列表项处的ID
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		// 该方法决定每个子选项的外观
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = null;
			TextView mailListName = null;
			TextView mailListContact = null;
			// A recycled view is reused, so every field set below must be set on each call to
			// avoid showing a previous row's values.
			if (convertView != null) {
				view = convertView;
			} else {
				view = LayoutInflater.from(ctx).inflate(R.layout.item_expan_dp,
						null);
			}
			mailListName = (TextView) view.findViewById(android.R.id.text1);
			mailListContact = (TextView) view.findViewById(android.R.id.text2);
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_dp);
			mailListName
					.setText(childrenData.get(groupPosition).get(childPosition).get("xm"));
			mailListContact.setText(childrenData.get(groupPosition).get(childPosition).get("xh"));
			int flowerNumber = 0;
			// Flower icons are set only when pupil is null or "YOUNG". Levels outside 0 to 10
			// leave flowerIcon at 0.
			if(MainActivity.pupil==null||MainActivity.pupil.equals("YOUNG")){
			
				if(flowerLevels==null || flowerLevels.length==0){
					flowerNumber=0;
				}else{
					// Uses the same group and row indexes as childrenData, relying on flowerLevels
					// having been built from that same grouping.
					flowerNumber = flowerLevels[groupPosition][childPosition];
					
				}
				int flowerIcon =0;
				if (flowerNumber==0) {
					flowerIcon = R.drawable.gray_flower;
				} else if (flowerNumber==1) {
					flowerIcon = R.drawable.one_flower;
				} else if (flowerNumber==2) {
					flowerIcon = R.drawable.two_flower;
				} else if (flowerNumber==3) {
					flowerIcon = R.drawable.three_flower;
				} else if (flowerNumber==4) {
					flowerIcon = R.drawable.four_flower;
				} else if (flowerNumber==5) {
					flowerIcon = R.drawable.five_flower;
				} else if (flowerNumber==6) {
					flowerIcon = R.drawable.six_flower;
				} else if (flowerNumber==7) {
					flowerIcon = R.drawable.seven_flower;
				} else if (flowerNumber==8) {
					flowerIcon = R.drawable.eight_flower;
				} else if (flowerNumber==9) {
					flowerIcon = R.drawable.nine_flower;
				} else if (flowerNumber==10) {
					flowerIcon = R.drawable.ten_flower;
				} 
				imageView.setImageResource(flowerIcon);
		}
			return view;
		}

		// 获取指定组位置处的子列表项个数
		public int getChildrenCount(int groupPosition) {
			return childrenData.get(groupPosition).size();
		}

		// 获取指定组位置处的组数据
		public Object getGroup(int groupPosition) {
			return groupData.get(groupPosition);
		}

		// 获取组列表项个数
		public int getGroupCount() {
			return groupData.size();
		}

		// 获取指定组位置处的组ID
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		// 该方法决定每个组选项的外观
		@SuppressLint("NewApi")
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view = null;
			// Any exception while filling the header is printed and the view is still returned, so
			// the list keeps drawing.
			try {
				if (convertView != null) {
					view = convertView;
				} else {
					view = LayoutInflater.from(ctx).inflate(
							R.layout.item_task_group, null);
				}
				TextView tv_groups = (TextView) view
						.findViewById(R.id.tv_group_date);
					tv_groups.setText(groupData.get(groupPosition).get("xm"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

		// 列表项的ID是否稳定
		public boolean hasStableIds() {
			// Ids are plain positions, which shift each time the groups are rebuilt from merged
			// rows.
			return false;
		}

		// 是否被选择
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable for the child click listener to open the dialog.
			return true;
		}

	}

	@Override
	protected void onStop() {
		// A new empty list replaces the old one, so the next request starts accumulating values
		// from nothing, while a request thread that already read the old reference keeps using it.
		flowerValues = new LinkedList<String>();
		super.onStop();
	}
}
