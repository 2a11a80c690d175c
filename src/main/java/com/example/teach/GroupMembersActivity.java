/*
 * Lists the members of the current group in an expandable list, with one section per role: owner,
 * administrators and ordinary members. GetMembers sends the request on a background thread for the
 * group held in GroupChatActivity.tempGroupID, parses the XML reply into MailListInfo objects, and
 * posts the list to mHandler. The handler counts each role, sizes the parallel name and ID arrays
 * and the section titles, fills them, then attaches MembersAdapter and expands every section. The
 * adapter reads only these arrays, so it must not be attached before the handler has built them.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.GroupMembersAnalysis;
import com.example.teach.model.MailListInfo;
import com.example.teach.model.MailListInfo.jurisdictionenum;
import com.example.teach.tool.TCPNewSendAndReceive;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 功能描述：群成员列表Activity
 */
@SuppressLint("HandlerLeak")
public class GroupMembersActivity extends Activity implements OnClickListener {

	private TextView tv_top_return;
	private ExpandableListView elv_members;

	/**
	 * Row 0 always holds exactly one slot for the owner; rows 1 and 2 hold administrators and
	 * members, and a role with no people gets no row, so later rows move up.
	 */
	private String[][] groupMembers;// 成员名字; 权限：群主，管理员，群成员
	/**
	 * Has the same shape as groupMembers, so [g][c] in this array is the user ID of the member
	 * named at [g][c] there.
	 */
	private String[][] membersID;// 成员ID
	/**
	 * Section titles, one per row of groupMembers and in the same order, each with its head count.
	 */
	private String[] groupJurisdictionName;

	private Context ctx;

	/**
	 * Created when the field is initialised but attached only in mHandler, once the arrays exist.
	 */
	private MembersAdapter membersAdapter = new MembersAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_members);
		Ee.getInstance().addActivity(this);
		ctx = this;
		initView();
		Thread thread = new Thread(new GetMembers());
		thread.start();
	}

	/**
	 * 功能描述：初始化组件
	 */
	private void initView() {
		tv_top_return = (TextView) findViewById(R.id.tv_top_return);
		elv_members = (ExpandableListView) findViewById(R.id.elv_members);
		tv_top_return.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_top_return:
			// Return always starts GroupSetingActivity instead of going back through the activity
			// stack.
			Intent intent = new Intent(ctx, GroupSetingActivity.class);
			startActivity(intent);
			break;
		}
	}

	// 解析群成员列表
	private List<MailListInfo> analysisData(String XmlStr) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		GroupMembersAnalysis analysis = new GroupMembersAnalysis();
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(analysis);
			xmlReader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
			// Returning null makes mHandler show the "返回数据为空" toast.
			return null;
		}
		return analysis.getListData();
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_jurisdiction;
	}

	/**
	 * 功能描述：群成员管理适配器
	 */
	class MembersAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			return groupMembers[groupPosition][childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {

			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// A new view is inflated on every call and convertView is ignored, so nothing is
			// recycled; the holder only groups the lookups for this one call.
			ViewHolder holder = new ViewHolder();
			View view = LayoutInflater.from(ctx).inflate(
					R.layout.item_members_child, null);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_name.setText(groupMembers[groupPosition][childPosition]);
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			return groupMembers[groupPosition].length;
		}

		@Override
		public Object getGroup(int groupPosition) {

			return groupMembers[groupPosition];
		}

		@Override
		public int getGroupCount() {

			return groupMembers.length;
		}

		@Override
		public long getGroupId(int groupPosition) {

			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			View view = LayoutInflater.from(ctx).inflate(
					R.layout.item_members_group, null);
			holder.tv_jurisdiction = (TextView) view
					.findViewById(R.id.tv_jurisdiction);
			// The title index matches the row index because both arrays are built in the same
			// branch of mHandler.
			holder.tv_jurisdiction.setText(groupJurisdictionName[groupPosition]);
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
	 * 功能描述：组成员ListView点击事件
	 */
	class ClickListView implements OnChildClickListener {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// Returning false leaves the click unconsumed, so the list's default handling still
			// runs.
			return false;
		}

	}

	/**
	 * 功能描述：获取群成员信息Handler
	 */
	final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(ctx, "返回数据为空，请重试", Toast.LENGTH_SHORT).show();
			} else {
				List<MailListInfo> list = (List<MailListInfo>) msg.obj;
				if (list == null || list.size() == 0) {
					Toast.makeText(ctx, "无数据，请重试", Toast.LENGTH_SHORT).show();
					return;
				}
				int administratorsLength = 0;// 管理员的个数
				int commonLength = 0;// 群成员的个数
				// Only Administrators and Common are counted; the owner always gets its single
				// slot without being counted.
				for (MailListInfo info : list) {// 获取每个组的个数
					if (info.getJurisd() == jurisdictionenum.Common) {
						commonLength++;
					}
					if (info.getJurisd() == jurisdictionenum.Administrators) {
						administratorsLength++;
					}
				}
				// For example, 0 administrators and 3 members gives 2 rows, [1] and [3], titled
				// "群主（1人）" and "群成员（3人）"; with neither role, only the owner row is made.
				if (administratorsLength == 0 || commonLength == 0) {
					if (administratorsLength == 0 && commonLength == 0) {// 只有群主
						groupMembers = new String[1][];
						membersID = new String[1][];
						groupMembers[0] = new String[1];// 只有群主，无管理员和群成员
						membersID[0] = new String[1];// 只有群主，无管理员和群成员
						groupJurisdictionName = new String[] { "群主（1人）" };
					} else if (administratorsLength == 0) {// 无管理员
						groupMembers = new String[2][];
						membersID = new String[2][];
						groupMembers[0] = new String[1];// 群主
						membersID[0] = new String[1];// 群主
						groupMembers[1] = new String[commonLength];// 无管理员，有群成员
						membersID[1] = new String[commonLength];// 无管理员，有群成员
						groupJurisdictionName = new String[] { "群主（1人）",
								"群成员（" + commonLength + "人）" };
					} else {// 无群成员
						groupMembers = new String[2][];
						membersID = new String[2][];
						groupMembers[0] = new String[1];// 群主
						membersID[0] = new String[1];// 群主
						groupMembers[1] = new String[administratorsLength];// 有管理员，无群成员
						membersID[1] = new String[administratorsLength];// 有管理员，无群成员
						groupJurisdictionName = new String[] { "群主（1人）",
								"管理员（" + administratorsLength + "人）" };
					}
				} else {
					groupMembers = new String[3][];
					membersID = new String[3][];
					groupMembers[0] = new String[1];// 群主
					membersID[0] = new String[1];// 群主
					groupMembers[1] = new String[administratorsLength];// 有管理员，有群成员
					membersID[1] = new String[administratorsLength];// 有管理员，有群成员
					groupMembers[2] = new String[commonLength];// 有管理员，有群成员
					membersID[2] = new String[commonLength];// 有管理员，有群成员
					groupJurisdictionName = new String[] { "群主（1人）",
							"管理员（" + administratorsLength + "人）",
							"群成员（" + commonLength + "人）" };
				}
				int administratorsI = 0;
				int commonI = 0;
				try {
					for (MailListInfo info : list) {
						try {
							// Each owner entry writes to [0][0], so if there are several, the last
							// one wins; if there is none, that slot stays null.
							if (info.getJurisd() == jurisdictionenum.Main) {
								groupMembers[0][0] = info.getName();// 群主
								membersID[0][0] = info.getUserid();// 群主ID
							} else if (info.getJurisd() == jurisdictionenum.Administrators) {
								groupMembers[1][administratorsI] = info
										.getName();// 管理员
								membersID[1][administratorsI] = info.getUserid();
								administratorsI++;
							} else {
								// Without administrators, the members' row is row 1 and not row 2,
								// matching the layout chosen above.
								if (administratorsLength == 0) {
									groupMembers[1][commonI] = info.getName();// 群成员
									membersID[1][commonI] = info.getUserid();// 群成员ID
								} else {
									groupMembers[2][commonI] = info.getName();// 群成员
									membersID[2][commonI] = info.getUserid();// 群成员ID
								}
								// Any entry that is neither Main nor Administrators takes a member
								// slot; if that runs past the counted length, the inner catch
								// skips just that entry.
								commonI++;
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {

				}
				elv_members.setAdapter(membersAdapter);
				// Every section is expanded right after the adapter is attached, so all members
				// show without a tap.
				for (int i = 0; i < elv_members.getExpandableListAdapter()
						.getGroupCount(); i++) {
					elv_members.expandGroup(i);
				}
				elv_members.setOnChildClickListener(new ClickListView());
			}
		}

	};

	/**
	 * 功能描述：获取群成员信息线程（内部类）
	 */
	class GetMembers implements Runnable {

		@Override
		public void run() {
			Message msg = mHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mk", "58");
			map.put("jsid", MainActivity.userID);
			// The group ID is read from a static field in GroupChatActivity, so it must be set
			// before this screen opens.
			map.put("gid", GroupChatActivity.tempGroupID);
			map.put("bs", Ee.getDate());
			String data = null;
			try {
				data = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (data != null) {
				// Parsing runs on this worker thread; the handler only turns the parsed list into
				// arrays and views.
				msg.obj = analysisData(data);
			} else
				msg.obj = null;
			msg.sendToTarget();
		}

	}

}
