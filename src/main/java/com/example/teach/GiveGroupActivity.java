/*
 * Lets the group owner hand the current group to another member. On create, GetMembers fetches the
 * member list over TCP (module 58) on a worker thread and parses the XML reply. mMembersHandler
 * then drops the owner from the list and binds it to the ListView, where a tap stores the row
 * index in clickItem and redraws. The transfer button asks for confirmation and then runs
 * GiveGroup, which sends module 51 with the chosen member's id and name. mHandler reads the
 * integer result and, on 0, opens GroupChatActivity; group id and name come from
 * GroupChatActivity's static fields.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.GroupMembersAnalysis;
import com.example.teach.model.MailListInfo;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.Tool;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 群聊转让
 */
@SuppressLint("HandlerLeak")
public class GiveGroupActivity extends Activity implements OnClickListener {

	private TextView tv_top_return, tv_complete;// 标题栏返回,转让按钮
	private ListView lv_group_members;// 成员列表
	private Context ctx;// 上下文
	/**
	 * The adapter reads the mList field directly, so reassigning mList in the handler is picked up
	 * on the next refresh.
	 */
	private GroupMembersAdapter membersAdapter = new GroupMembersAdapter();// 成员适配器
	private List<MailListInfo> mList = new ArrayList<MailListInfo>();// 成员列表数据
	/**
	 * 10000 means nothing is selected; a row tap replaces it with an index into the filtered
	 * mList.
	 */
	private int clickItem = 10000;// 列表项点击

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_give_group);
		Ee.getInstance().addActivity(this);// 添加进管理类
		ctx = this;// 获取上下文
		initView();// 初始化界面

		// 获取成员列表
		Thread thread = new Thread(new GetMembers());
		// The fetch runs off the UI thread, and its result comes back through mMembersHandler.
		thread.start();
	}

	/**
	 * Description:初始化界面
	 */
	private void initView() {
		tv_top_return = (TextView) findViewById(R.id.tv_top_return);
		tv_complete = (TextView) findViewById(R.id.tv_complete);
		lv_group_members = (ListView) findViewById(R.id.lv_group_members);

		tv_top_return.setOnClickListener(this);
		tv_complete.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.tv_top_return:
			// Return opens GroupSetingActivity instead of finishing this activity.
			startActivity(new Intent(ctx, GroupSetingActivity.class));
			break;

		// 转让
		case R.id.tv_complete:
			// 未选择，提示
			if (clickItem == 10000)
				Toast.makeText(ctx, "请选择群成员", Toast.LENGTH_SHORT).show();
			else {
				// 提示窗
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
				// Back and outside touches cannot dismiss the dialog, so only its two buttons
				// close it.
				alertDialog.setCancelable(false);
				alertDialog.setTitle("是否将" + GroupChatActivity.tempGroupName
						+ "群转让给" + mList.get(clickItem).getName() + "？"
						+ "您将不是群主。");
				alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						// 转让
						Thread thread = new Thread(new GiveGroup());
						// The transfer request is sent from a new thread; its outcome reaches
						// mHandler.
						thread.start();
					}
				});
				alertDialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {

					}
				});
				alertDialog.show();
			}
			break;
		}
	}

	// 转让
	class GiveGroup implements Runnable {
		@Override
		public void run() {
			Message msg = mHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mk", "51");
			map.put("jsid", MainActivity.userID);
			map.put("jsxm", MainActivity.teacherName);
			map.put("gname", GroupChatActivity.tempGroupName);
			map.put("gid", GroupChatActivity.tempGroupID);
			// clickItem is read when the thread runs and indexes the filtered mList shown in the
			// list.
			map.put("ujsid", mList.get(clickItem).getUserid());
			map.put("ujsxm", mList.get(clickItem).getName());
			map.put("type", "0");
			map.put("bs", Ee.getDate());
			String data = null;// socket交互获取的数据
			try {
				data = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 数据正常,解析数据
			if (data != null) {
				// mHandler reads this result as an Integer, where 0 means success.
				msg.obj = Tool.analysisData(data);
			} else {
				// 1000 marks a missing reply; mHandler treats any non-zero value as failure and
				// shows the error toast.
				msg.obj = 1000;
			}

			msg.sendToTarget();
		}
	}

	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(ctx, "返回数据为空，请重试", Toast.LENGTH_SHORT).show();
			} else {
				int r = (Integer) msg.obj;
				// 转让成功，返回群聊
				if (r == 0) {
					Toast.makeText(ctx, "转让成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(ctx, GroupChatActivity.class);
					// GroupChatActivity is started with the "return" extra set to true.
					intent.putExtra("return", true);
					startActivity(intent);
				} else
					Toast.makeText(ctx, "修改错误，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Description:解析获取群成员返回数据
	 * 
	 * @param XmlStr
	 * @return
	 */
	private List<MailListInfo> analysisMembersData(String XmlStr) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The SAX content handler collects the member entries as the reply is parsed.
		GroupMembersAnalysis analysis = new GroupMembersAnalysis();
		try {
			XMLReader reader = factory.newSAXParser().getXMLReader();
			// 不加载外部实体
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			reader.setContentHandler(analysis);
			reader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e) {
			// A broken reply gives null, never a partial list.
			System.out.println("解析数据错误：" + e.getMessage());
			return null;
		}
		return analysis.getListData();
	}

	/**
	 * Description:获取群成员
	 * 
	 */
	class GetMembers implements Runnable {
		@Override
		public void run() {
			Message msg = mMembersHandler.obtainMessage();

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mk", "58");
			map.put("jsid", MainActivity.userID);
			map.put("gid", GroupChatActivity.tempGroupID);
			map.put("bs", Ee.getDate());

			String data = null;// socket交互获取的数据
			try {
				data = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 数据正常,解析数据
			if (data != null) {
				// A failed parse yields null here as well, so the handler shows the same
				// empty-data toast as for no reply.
				msg.obj = analysisMembersData(data);
			} else {
				msg.obj = null;
			}
			msg.sendToTarget();
		}
	}

	final Handler mMembersHandler = new Handler() {
		// 接收子线程传来的值
		@Override
		public void handleMessage(Message msg) {

			// 返回数据为空
			if (msg.obj == null) {
				Toast.makeText(ctx, "返回数据为空，请重试", Toast.LENGTH_SHORT)
						.show();
			} else {
				try {

					mList = (List<MailListInfo>) msg.obj;
				
					 // 列表为空，提示重新进入
					 if (mList == null || mList.size() == 0) {
					 tv_complete.setVisibility(View.GONE);
					 Toast.makeText(ctx, "数据错误，请重新进入",
					 Toast.LENGTH_SHORT).show();
					 return;
					 }
					// Only the first owner entry is removed. The break is required because
					// removing inside a for-each would make the iterator throw
					// ConcurrentModificationException on its next step.
					for (MailListInfo mailInfo : mList) {//去掉群主自己本身
						if (mailInfo.getJurisd() == MailListInfo.jurisdictionenum.Main) {
							mList.remove(mailInfo);
							break;
						}
					}
					// The adapter is set after filtering, so row positions match the mList indexes
					// that clickItem stores.
					lv_group_members.setAdapter(membersAdapter);

					// 列表点击事件
					lv_group_members
							.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									// The tapped position becomes the selection, and the redraw
									// moves the highlight to it.
									clickItem = arg2;
									membersAdapter.notifyDataSetChanged();
								}
							});
				} catch (Exception e) {

				}
			}

		}
	};

	/**
	 * Description:成员列表适配器
	 * 
	 */
	class GroupMembersAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// A recycled row is reused and only a missing one is inflated.
			if (arg1 == null) {
				arg1 = LayoutInflater.from(ctx).inflate(
						R.layout.item_members_list, null);
			}
			
			TextView tv_name = (TextView) arg1.findViewById(R.id.tv_name);
			tv_name.setText(mList.get(arg0).getName());
			// The selected row turns red and all others are set back to white, because recycled
			// rows keep their previous colour.
			if (clickItem == arg0)
				tv_name.setBackgroundColor(Color.RED);
			else
				tv_name.setBackgroundColor(Color.WHITE);

			return arg1;
		}
	}

}
