/*
 * Shows the notices for one selected class in an expandable list, with one group per notice headed
 * by its creation date. Choosing a class in the spinner clears the lists and starts a
 * NoticeThread. That thread sends a request through TCPNewSendAndReceive, parses the XML reply
 * with analysisNoticeData and posts the list to mHandler, tagged with its request number. mHandler
 * drops stale replies, sets a deadline state on each notice and appends the notices to groupList
 * and childList, which ExpandableListViewAdapter reads. Tapping a notice opens a dialog that can
 * pass its fields to NoticeModifyNoticeActivity.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.NoticeInforAnalytical;
import com.example.teach.model.NoticeInfo;
import com.example.teach.tool.MenuHelper;
import com.example.teach.tool.TCPNewSendAndReceive;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 公告
 */
@SuppressLint("HandlerLeak")
public class NoticeActivity extends Activity implements View.OnClickListener {
	private TextView tv_return;
	private Spinner spinner_class;
	private ImageButton ib_release_notice;
	ExpandableListView expan_notice;

	LinearLayout ll_loading;// 页面加载的progressbar
	Context ctx;

	// 发起数据提取次数
	int frequency;
	// Increases with each request; only the reply to the latest request is shown.
	int requestCount;

	boolean isRefresh = true;
	/**
	 * Spinner position of the selected class. NoticeThread uses it to index allClassID, which
	 * lines up position-for-position with the spinner's entries (allClassName).
	 */
	private int classPosition;
	/**
	 * Parallel lists built in initData: index i of allClassID is the ID of the class named at
	 * index i of allClassName. Either may end up being the same object as MainActivity's principal
	 * lists rather than a copy.
	 */
	private List<String> allClassID, allClassName;
	/**
	 * Group labels, one per notice, kept index-aligned with childList. Both lists are changed only
	 * by the spinner listener and mHandler, so only on the main thread.
	 */
	List<String> groupList = new ArrayList<String>();
	/**
	 * One single-notice list per notice, under a group labelled with its publish time in
	 * groupList. Children are read as childList.get(group).get(child), so every inner list holds
	 * exactly one element.
	 */
	List<List<NoticeInfo>> childList = new ArrayList<List<NoticeInfo>>();
	ExpandableListViewAdapter expanAdapter = new ExpandableListViewAdapter();

	@SuppressLint("SimpleDateFormat")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// A reply whose number differs from requestCount belongs to an earlier selection. For
			// example, selecting class A (request 1) and then B (request 2) makes A's late reply
			// arrive with arg1 = 1; it is dropped, and the loading view stays up until B's reply
			// arrives.
			if (msg.arg1 != requestCount) {
				return;
			}
			// The loading view is hidden before the data checks, so a null or empty result still
			// removes it.
			ll_loading.setVisibility(View.GONE);
			// A null result (send or parse failure) and an empty list both leave the
			// already-cleared list empty, and no message is shown.
			if (msg.obj == null) {
			} else {
				List<NoticeInfo> list = (List<NoticeInfo>) msg.obj;
				if (list == null || list.size() <= 0) {
				} else {
					List<NoticeInfo> temp;
					// Dates are parsed as yyyy-MM-dd. A notice whose date fails to parse skips
					// setDeadline and the loop moves on to the next one.
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd");
					String state = "未知";
					for (int nz = 0; nz < list.size(); nz++) {
						try {
							Date publishDate = formatter.parse(list.get(nz)
									.getCreateDate());

							state = AppManager.timeWhetherBeforeOrAfterCurrent(
									publishDate, 30);
							list.get(nz).setDeadline(state);
						} catch (Exception e) {
							continue;
						}
					}

					// The lists were emptied when the class was selected, so they hold only this
					// class's notices.
					for (int m = 0; m < list.size(); m++) {
						// Each notice gets its own group, so two notices with the same date appear
						// as two groups with the same label.
						temp = new ArrayList<NoticeInfo>();
						temp.add(list.get(m));
						groupList.add(list.get(m).getCreateDate());
						childList.add(temp);
					}

					// Called after both lists have grown, so the adapter's counts match what the
					// list view draws.
					expanAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	class NoticeThread implements Runnable {
		/**
		 * The request number and class position are captured when the Runnable is constructed on
		 * the main thread, not when run() starts. A later selection therefore cannot change what
		 * this request asks for or how its reply is tagged.
		 */
		private final int request = ++requestCount;
		private final int position = classPosition;

		@Override
		public void run() {
			// obtainMessage binds the message to mHandler, so sendToTarget delivers it on the main
			// thread.
			Message msg = mHandler.obtainMessage();
			msg.arg1 = request;

			// The outer catch covers building the request. For example, a classPosition past the
			// end of allClassID throws here and still leads to sendToTarget.
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mk", "12");
				map.put("bs", AppManager.getDate());
				map.put("bjid", allClassID.get(position));
				map.put("cxfb", "0");
				map.put("jsid", MainActivity.userID);

				try {
					String result = TCPNewSendAndReceive.SendAndReceive(map);

					if (result != null) {
						// analysisNoticeData returns null on a parse error, so obj can be null
						// here as well.
						msg.obj = analysisNoticeData(result);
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

			// Reached after success and after either catch, so mHandler can still hide the loading
			// view for the latest request.
			msg.sendToTarget();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);

		AppManager.getInstance().addActivity(this);
		MenuHelper menuHelper = new MenuHelper(this);
		ctx = this;
		// initView must run first, because initData uses tv_return, spinner_class and
		// expan_notice, which it looks up.
		initView();
		initData();
	}

	private void initData() {
		if (MainActivity.pupil != null
				&& MainActivity.pupil.equals("MIDDlE")) {
			tv_return.setText("学校公告");
		}

		// The teaching classes are copied into new lists, so principal classes can be appended
		// without changing MainActivity.teachClassID or teachClass.
		allClassID = new LinkedList<String>();
		allClassName = new LinkedList<String>();
		allClassID.addAll(MainActivity.teachClassID);// 任课的班级ID
		allClassName.addAll(MainActivity.teachClass);// 任课的班级名字

		// With no teaching classes, the principal lists are used directly. Otherwise each
		// principal ID not already present is appended together with its name: teaching IDs [a, b]
		// and principal IDs [b, c] give [a, b, c].
		if (allClassID.size() == 0 || allClassName.size() == 0) {
			allClassID = MainActivity.principalClassID;// 班主任管理的班级ID
			allClassName = MainActivity.principalClass;
		} else {
			// principalClassID and principalClass are read at the same index, so they must match
			// in order and length.
			for (int i = 0; i < MainActivity.principalClassID.size(); i++) {
				boolean isHave = false;
				for (String allClassStr : allClassID) {
					if (allClassStr.equals(MainActivity.principalClassID.get(i))) {
						isHave = true;
					}
				}
				if (!isHave) {
					allClassID.add(MainActivity.principalClassID.get(i));
					allClassName.add(MainActivity.principalClass.get(i));
				}
			}
		}

		// The null check matters because allClassID may now be MainActivity.principalClassID
		// itself.
		if (allClassID != null && allClassID.size() > 0) {
			ArrayAdapter<String> classAdapter = new ArrayAdapter<String>(
					ctx, R.layout.list_spinner_home, R.id.tv_home_spinner,
					allClassName);

			// A spinner reports its initial selection through onItemSelected, so the first class
			// loads without user input.
			spinner_class.setAdapter(classAdapter);

			spinner_class.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The adapter is notified straight away, so the previous class's notices
					// disappear while the new request is loading.
					classPosition = arg2;
					groupList.clear();
					childList.clear();
					expanAdapter.notifyDataSetChanged();
					ll_loading.setVisibility(View.VISIBLE);
					isRefresh = true;
					frequency = 0;
					// A new thread starts for each selection. Earlier threads keep running, and
					// mHandler filters out their replies by request number.
					Thread thread = new Thread(new NoticeThread());
					thread.start();

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}

			});
		} else {
			Toast.makeText(ctx, "你没有绑定的班级可操作", Toast.LENGTH_SHORT).show();
		}

		// The adapter is set even when there are no classes, so the list simply shows nothing.
		expan_notice.setAdapter(expanAdapter);

		expan_notice.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView arg0, View arg1,
					int arg2, int arg3, long arg4) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				// arg2 and arg3 are the group and child positions; since every group holds one
				// notice, arg3 is 0.
				final NoticeInfo info = childList.get(arg2).get(arg3);
				builder.setMessage(info.getGgnr());

				builder.setTitle("公告内容");

				// The extra keys here are the ones NoticeModifyNoticeActivity's initDate reads.
				builder.setPositiveButton("修改公告",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 跳转到修改公告页面
								dialog.dismiss();
								Intent intent = new Intent(ctx,
										NoticeModifyNoticeActivity.class);
								intent.putExtra("title", info.getGgbt());
								intent.putExtra("content", info.getGgnr());
								intent.putExtra("introduction", info.getGgjj());
								intent.putExtra("NoticeID", info.getGgid());

								startActivity(intent);
							}
						});

				builder.setNegativeButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				return false;
			}
		});
	}

	private void initView() {
		tv_return = (TextView) findViewById(R.id.tv_return);
		spinner_class = (Spinner) findViewById(R.id.spinner_class);
		ib_release_notice = (ImageButton) findViewById(R.id.ib_release_notice);
		expan_notice = (ExpandableListView) findViewById(R.id.expan_notice);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		tv_return.setOnClickListener(this);
		ib_release_notice.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_return:
			Intent intent = new Intent(ctx, Xxzx.class);
			startActivity(intent);
			break;
		case R.id.ib_release_notice:
			// Releasing requires teaching classes, even though the spinner may also list principal
			// classes.
			if (MainActivity.teachClass != null
					&& MainActivity.teachClass.size() > 0) {
				Intent intent2 = new Intent(ctx, NoticeReleaseActivity.class);
				startActivity(intent2);
			} else {
				Toast.makeText(ctx, "你没有绑定的班级可操作", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * 
	 * @return 解析公告数据
	 */
	private List<NoticeInfo> analysisNoticeData(String XmlStr) {
		// 创建一个解析xml的工厂对象
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handler collects notices from SAX events; getData is read only after parse returns.
		NoticeInforAnalytical analysis = new NoticeInforAnalytical();
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(analysis);
			// 不加载外部实体
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			// 获得要解析的流
			InputSource is = new InputSource(new StringReader(XmlStr));
			reader.parse(is);
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
			e.printStackTrace();
			// A null return reaches mHandler as a null msg.obj, which it treats like an empty
			// result.
			return null;
		}
		// 得到XML解析后的数据
		List<NoticeInfo> array = analysis.getData();

		return array;
	}

	/**
	 * 公告信息的Adapter
	 * 
	 */
	class ExpandableListViewAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int arg0, int arg1) {
			return childList.get(arg0).get(arg1);
		}

		@Override
		public long getChildId(int arg0, int arg1) {
			// Child IDs are positions; because hasStableIds returns false, the list view does not
			// rely on them across data changes.
			return arg1;
		}

		@Override
		public View getChildView(int arg0, int arg1, boolean arg2, View arg3,
				ViewGroup arg4) {
			View view = arg3;
			if (view == null) {
				// A recycled view is reused when the list passes one; otherwise the child layout
				// is inflated without a parent.
				view = LayoutInflater.from(ctx).inflate(
						R.layout.item_notice_child, null);
			}

			NoticeInfo info = childList.get(arg0).get(arg1);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			TextView tv_introduction = (TextView) view
					.findViewById(R.id.tv_introduction);
			TextView tv_release_person = (TextView) view
					.findViewById(R.id.tv_release_person);

			tv_title.setText("标题：" + info.getGgbt());
			tv_introduction.setText("简介：" + info.getGgjj());
			tv_release_person.setText("发布人：" + info.getCreatePeople());

			return view;
		}

		@Override
		public int getChildrenCount(int arg0) {
			int childCount = 0;
			try {
				// For a group index outside childList, the exception is caught and 0 is returned.
				childCount = childList.get(arg0).size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return childCount;
		}

		@Override
		public Object getGroup(int arg0) {
			return groupList.get(arg0);
		}

		@Override
		public int getGroupCount() {
			return groupList.size();
		}

		@Override
		public long getGroupId(int arg0) {
			return arg0;
		}

		@Override
		public View getGroupView(int arg0, boolean arg1, View arg2,
				ViewGroup arg3) {
			View view = arg2;
			if (view == null) {
				view = LayoutInflater.from(ctx).inflate(
						R.layout.item_task_group, null);
			}

			TextView tv_groups = (TextView) view
					.findViewById(R.id.tv_group_date);
			tv_groups.setText(groupList.get(arg0));

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}

	}
}
