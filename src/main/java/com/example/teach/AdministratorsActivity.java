/*
 * Lets a user choose up to three administrators for the group named by
 * GroupChatActivity.tempGroupID. On first creation a worker thread sends a request with mk 58 and
 * parses the XML reply. mHandler then runs on the main thread, sorts members into adminList and
 * commonList by jurisdiction, and fills the three admin slots. Deleting a slot moves that admin
 * back to commonList. Adding shows commonList, and tapping a member moves it into adminList.
 * Complete sends the current admins in a request with mk 51 from another thread, and
 * mReturnHandler reports the numeric result.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.GroupMembersAnalysis;
import com.example.teach.model.MailListInfo;
import com.example.teach.model.MailListInfo.jurisdictionenum;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.Tool;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 群管理员设置
 */
public class AdministratorsActivity extends Activity implements
		OnClickListener {

	private TextView tv_top_return, tv_complete, tv_admin_one, tv_admin_two,
			tv_admin_three, tv_admin_number, tv_add_admin;
	private ImageView iv_delete_one, iv_delete_two, iv_delete_three;
	private LinearLayout ll_one, ll_two, ll_three, ll_admin_list,
			ll_members_list;
	private ListView lv_common;
	/**
	 * The current admins in slot order: slot i shows adminList.get(i). The add button keeps the
	 * list at three or fewer.
	 */
	private List<MailListInfo> adminList = new ArrayList<MailListInfo>();
	/**
	 * Holds the whole parsed member list from the last fetch.
	 */
	private List<MailListInfo> listAllMembers = new ArrayList<MailListInfo>();
	private MembersAdapter membersAdapter = new MembersAdapter();
	/**
	 * Holds the members that are not admins. MembersAdapter reads it directly, so the list view
	 * follows its changes.
	 */
	private List<MailListInfo> commonList = new ArrayList<MailListInfo>();
	private Context ctx;
	/**
	 * Passed to membersListShow. While it is false, each call attaches the adapter and click
	 * listener again.
	 */
	private boolean isAdd = false;
	/**
	 * Set by the delete buttons so that the repeated onCreate call redraws from the lists instead
	 * of fetching again.
	 */
	private boolean isDetele = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_administrators);
		AppManager.getInstance().addActivity(this);
		ctx = this;
		initView();
		if (!isDetele) {
			Thread thread = new Thread(new GetMembers());
			thread.start();
		} else {
			tv_admin_number.setText("管理员（" + adminList.size() + "/3）");
			adminShow();
		}
	}

	private void initView() {
		tv_top_return = (TextView) findViewById(R.id.tv_top_return);
		tv_complete = (TextView) findViewById(R.id.tv_complete);
		tv_admin_one = (TextView) findViewById(R.id.tv_admin_one);
		tv_admin_two = (TextView) findViewById(R.id.tv_admin_two);
		tv_admin_three = (TextView) findViewById(R.id.tv_admin_three);
		tv_add_admin = (TextView) findViewById(R.id.tv_add_admin);

		iv_delete_one = (ImageView) findViewById(R.id.iv_one_delete);
		iv_delete_two = (ImageView) findViewById(R.id.iv_two_delete);
		iv_delete_three = (ImageView) findViewById(R.id.iv_three_delete);

		ll_one = (LinearLayout) findViewById(R.id.ll_one);
		ll_two = (LinearLayout) findViewById(R.id.ll_two);
		ll_three = (LinearLayout) findViewById(R.id.ll_three);
		tv_admin_number = (TextView) findViewById(R.id.tv_admin_number);
		ll_admin_list = (LinearLayout) findViewById(R.id.ll_admin_list);
		ll_members_list = (LinearLayout) findViewById(R.id.ll_members_list);
		lv_common = (ListView) findViewById(R.id.lv_members);

		tv_top_return.setOnClickListener(this);
		tv_complete.setOnClickListener(this);
		tv_add_admin.setOnClickListener(this);
		iv_delete_one.setOnClickListener(this);
		iv_delete_two.setOnClickListener(this);
		iv_delete_three.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
			case R.id.tv_top_return:
				startActivity(new Intent(ctx, GroupSetingActivity.class));
				break;
			case R.id.tv_complete:
				Thread thread = new Thread(new ModifyAdmin());
				thread.start();
				break;
			case R.id.iv_one_delete:
				// setList finds the admin by the slot's text, so it must run before that text is
				// cleared. It moves the admin from adminList back to commonList.
				setList(tv_admin_one);
				tv_admin_one.setText(null);
				isDetele = true;
				// Running onCreate again with isDetele set inflates the layout afresh and redraws
				// the remaining admins from adminList, without a second fetch.
				onCreate(null);
				break;
			case R.id.iv_two_delete:
				setList(tv_admin_two);
				tv_admin_two.setText(null);
				isDetele = true;
				onCreate(null);
				break;
			case R.id.iv_three_delete:
				setList(tv_admin_three);
				tv_admin_three.setText(null);
				isDetele = true;
				onCreate(null);
				break;
			case R.id.tv_add_admin:
				// Checked in order: no common members shows one toast, fewer than three admins
				// opens the member list, and three admins shows the "full" toast.
				if (this.commonList.size() == 0) {
					Toast.makeText(ctx, "已没有普通成员，请添加群成员", Toast.LENGTH_SHORT)
							.show();
				} else if (this.adminList.size() < 3) {
					ll_admin_list.setVisibility(View.GONE);
					ll_members_list.setVisibility(View.VISIBLE);
					tv_complete.setVisibility(View.GONE);
					membersListShow(isAdd);
				} else {
					Toast.makeText(ctx, "管理员已满，请删除管理员后添加", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Toast.makeText(ctx, "数据错误，请重新进入", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Finds the admin whose name matches the slot text; with duplicate names the last match wins.
	 * If nothing matches, position stays 10000 and get throws, and onClick's catch shows the
	 * data-error toast.
	 */
	private void setList(TextView v) {
		int position = 10000;
		for (int i = 0; i < adminList.size(); i++) {
			if (adminList.get(i).getName().equals(v.getText().toString()))
				position = i;
		}
		commonList.add(adminList.get(position));
		adminList.remove(position);
	}

	private void membersListShow(boolean isAdd) {
		if (isAdd) {
			membersAdapter.notifyDataSetChanged();
		} else {
			lv_common.setAdapter(membersAdapter);
			lv_common.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// arg2 indexes commonList directly because the adapter reads from that list.
					// The member is moved to adminList and the admin page is shown again.
					try {
						adminList.add(commonList.get(arg2));
						commonList.remove(arg2);
						ll_admin_list.setVisibility(View.VISIBLE);
						ll_members_list.setVisibility(View.GONE);
						tv_complete.setVisibility(View.VISIBLE);
						adminShow();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ctx, "数据错误，请重新进入管理员界面",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * Only fills and shows the slots that have an admin; slots beyond the list size keep their old
	 * state. The delete buttons inflate the layout again for that reason. For example, two admins
	 * show ll_one and ll_two and set the counter to 管理员（2/3）.
	 */
	private void adminShow() {
		for (int i = 0; i < adminList.size(); i++) {
			if (i == 0) {
				ll_one.setVisibility(View.VISIBLE);
				tv_admin_one.setText(adminList.get(i).getName());
			} else if (i == 1) {
				ll_two.setVisibility(View.VISIBLE);
				tv_admin_two.setText(adminList.get(i).getName());
			} else if (i == 2) {
				ll_three.setVisibility(View.VISIBLE);
				tv_admin_three.setText(adminList.get(i).getName());
			}
		}
		tv_admin_number.setText("管理员（" + adminList.size() + "/3）");
	}

	@SuppressLint("HandlerLeak")
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A null obj means the request failed or parsing threw. The lists are added to, not
			// cleared, so they depend on this running once per fresh activity.
			if (msg.obj == null) {
				Toast.makeText(ctx, "获取管理员失败，请重新进入", Toast.LENGTH_SHORT)
						.show();
			} else {
				listAllMembers = (List<MailListInfo>) msg.obj;
				if (listAllMembers == null || listAllMembers.size() == 0) {
					Toast.makeText(ctx, "无数据，请重新进入", Toast.LENGTH_SHORT).show();
				} else {
					for (MailListInfo ml : listAllMembers) {
						if (ml.getJurisd() == jurisdictionenum.Administrators) {
							adminList.add(ml);
						} else if (ml.getJurisd() == jurisdictionenum.Common) {
							commonList.add(ml);
						}
					}
					adminShow();
				}
			}
		};

	};

	@SuppressLint("HandlerLeak")
	final Handler mReturnHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(ctx, "修改失败，请重试", Toast.LENGTH_SHORT).show();
			} else {
				// 0 returns to group settings, 1000 means no reply arrived and 1001 means the
				// request could not be built. Any other code shows nothing.
				int n = (Integer) msg.obj;
				if (n == 0) {
					Toast.makeText(ctx, "修改管理员成功", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ctx, GroupSetingActivity.class));
				} else if (n == 1000) {
					Toast.makeText(ctx, "修改错误，请重试", Toast.LENGTH_SHORT).show();
				} else if (n == 1001) {
					Toast.makeText(ctx, "管理员数据错误，请重新进入", Toast.LENGTH_SHORT)
							.show();
				}
			}
		};

	};

	/**
	 * Every row is read live from commonList, and row views are reused through convertView.
	 */
	class MembersAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return commonList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return commonList.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.item_members_child, null);
			}
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			tv_name.setText(commonList.get(position).getName());
			return convertView;
		}

	}

	private List<MailListInfo> analysisData(String XmlStr) {
		// 定义工厂对象
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// 创建自定义的Handler对象
		GroupMembersAnalysis analysis = new GroupMembersAnalysis();

		try {
			// 创建解析器
			SAXParser saxParser = factory.newSAXParser();
			// 从解析器中获取一个xml解析器对象
			XMLReader xmlReader = saxParser.getXMLReader();
			// 不解析外部实体
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// 解析器不支持这些特性时保持默认
			}
			// 设置Handler
			xmlReader.setContentHandler(analysis);
			// 将流对象封装成InputSource
			InputSource inputSource = new InputSource(new StringReader(XmlStr));
			// 执行解析
			xmlReader.parse(inputSource);
		} catch (Exception e) {
			// Returning null here makes mHandler show the failure toast.
			System.out.println("解析数据错误：" + e.getMessage());
			return null;
		}
		// Returns null when parsing threw, so a broken reply is never taken as a complete list.
		return analysis.getListData();
	}

	/**
	 * Fetches the group's members: mk 58 with the user id, group id and AppManager.getDate() under
	 * bs. Any exception from the call leaves data null, so msg.obj is null.
	 */
	class GetMembers implements Runnable {

		@Override
		public void run() {
			Message msg = mHandler.obtainMessage();
			HashMap<String, String> parameter = new HashMap<String, String>();
			parameter.put("mk", "58");
			parameter.put("jsid", MainActivity.userID);
			parameter.put("gid", GroupChatActivity.tempGroupID);
			parameter.put("bs", AppManager.getDate());
			String data = null;
			try {
				data = TCPNewSendAndReceive.SendAndReceive(parameter);
			} catch (Exception e) {
			}

			if (data != null) {
				// 解析xml数据并返回list集合数据
				msg.obj = analysisData(data);
			} else {
				msg.obj = null;
			}
			msg.sendToTarget();
		}

	}

	/**
	 * Sends three name and id pairs, filling any missing pair with a single space. For example,
	 * one admin fills ujsxm1 and ujsid1 and sets pairs 2 and 3 to " ". An exception while building
	 * the request sends 1001 straight away.
	 */
	class ModifyAdmin implements Runnable {
		@Override
		public void run() {
			Message msg = mReturnHandler.obtainMessage();
			HashMap<String, String> parameter = new HashMap<String, String>();
			try {
				parameter.put("mk", "51");
				parameter.put("jsid", MainActivity.userID);
				parameter.put("gid", GroupChatActivity.tempGroupID);
				parameter.put("gname", GroupChatActivity.tempGroupName);
				if (adminList.size() >= 1) {
					parameter.put("ujsxm1", adminList.get(0).getName());
					parameter.put("ujsid1", adminList.get(0).getUserid());
				} else {
					parameter.put("ujsid1", " ");
					parameter.put("ujsxm1", " ");
				}
				if (adminList.size() >= 2) {
					parameter.put("ujsxm2", adminList.get(1).getName());
					parameter.put("ujsid2", adminList.get(1).getUserid());
				} else {
					parameter.put("ujsid2", " ");
					parameter.put("ujsxm2", " ");
				}
				if (adminList.size() >= 3) {
					parameter.put("ujsxm3", adminList.get(2).getName());
					parameter.put("ujsid3", adminList.get(2).getUserid());
				} else {
					parameter.put("ujsid3", " ");
					parameter.put("ujsxm3", " ");
				}
				parameter.put("type", "1");
				parameter.put("bs", AppManager.getDate());

			} catch (Exception e) {
				msg.obj = 1001;
				msg.sendToTarget();
				return;
			}
			String data = null;
			try {
				data = TCPNewSendAndReceive.SendAndReceive(parameter);
			} catch (Exception e) {
			}
			if (data != null) {
				// The parsed result must be an Integer, because mReturnHandler casts obj to
				// Integer.
				msg.obj = Tool.analysisData(data);
			} else {
				msg.obj = 1000;
			}
			msg.sendToTarget();
		}

	}

}
