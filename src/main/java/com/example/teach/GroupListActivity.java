/*
 * Shows the signed-in teacher's chat groups, lets them create a new one, and opens a group's chat
 * when its row is tapped. QueryGroup and EstablishGroup run on background threads, send a
 * key/value request through TCPNewSendAndReceive, parse the XML reply with SAX, and post the
 * result to a Handler on the UI thread. The query handler replaces the shared groupList and
 * rebuilds the adapter, which reads that list directly. A successful create (return code 0) starts
 * another query, so the list is refreshed from the server and never edited locally.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.EstablishGroupResultAnalytical;
import com.example.teach.analysis.QueryGroupListAnalysis;
import com.example.teach.model.GroupListInfo;
import com.example.teach.tool.TCPNewSendAndReceive;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 功能描述：群列表Activity
 */
@SuppressLint("HandlerLeak")
public class GroupListActivity extends Activity implements OnClickListener {

	private TextView tv_top_return;
	private ImageView iv_add;
	private ListView lv_group;
	private TextView tv_refresh;

	private Context ctx = null;

	/**
	 * Replaced as a whole by mQueryGroupHandler on each successful load; the adapter, the
	 * duplicate-name check and the item click all read it at the moment they run.
	 */
	private List<GroupListInfo> groupList = new ArrayList<GroupListInfo>();// 存储群的item数据


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_chat_list);
		Ee.getInstance().addActivity(this);
		ctx = this;
		// The views must be bound before the query thread starts, because its handler writes to
		// lv_group and tv_refresh.
		initView();
		// 获取群列表信息
		Thread thread = new Thread(new QueryGroup());
		thread.start();
	}

	/**
	 * 功能描述：初始化组件
	 */
	private void initView() {
		tv_top_return = (TextView) findViewById(R.id.tv_top_return);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		lv_group = (ListView) findViewById(R.id.lv_group);
		tv_refresh = (TextView) findViewById(R.id.tv_refresh);
		tv_refresh.setOnClickListener(this);
		tv_top_return.setOnClickListener(this);
		iv_add.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_top_return:
			// The top return control does not call finish(); it starts Txl with choice set to
			// "通讯录", the same as the back key in onKeyDown.
			Intent intent = new Intent(ctx, Txl.class);
			intent.putExtra("choice", "通讯录");
			startActivity(intent);
			break;
		case R.id.iv_add:
			final EditText text = new EditText(ctx);
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage("请输入创建的群名：");
			builder.setTitle("创群");
			builder.setView(text);
			builder.setPositiveButton("创建",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 过滤群名的正确性（有效性）
							if (text.getText().toString() == null
										|| text.getText().toString().length() < 1) {
								Toast.makeText(ctx, "群名不能为空", Toast.LENGTH_SHORT).show();
								try {
									// Reflection looks up the private mShowing field on the
									// dialog's superclass, so this works only if that class
									// declares the field; any failure is caught and printed, and
									// the dialog is left as it is.
									Field field = dialog
											.getClass()
											.getSuperclass()
											.getDeclaredField(
													"mShowing");// 通过反射技术让dialog根据自己的需要进行关闭
									field.setAccessible(true);
									// 将mShowing变量设为false，表示对话框已关闭
									field.set(dialog, false);
									dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							// 其余不为空的判断是否存在已创建的群名
							} else {
								// The name is checked against the list from the last load, using
								// exact, case-sensitive equals, so a group created since then is
								// not seen until the list is reloaded.
								boolean isHave = false;
								for (int i = 0; i < groupList.size(); i++) {
									if (groupList.get(i).getGroupName()
											.equals(text.getText().toString())) {
										isHave = true;
									}
								}
								if (isHave) {// 已经存在该命名的群
									Toast.makeText(ctx, "您已经有这个名字的群了，再想一个名字吧。", Toast.LENGTH_SHORT)
											.show();
									// Returning here skips the mShowing write and dismiss that the
									// valid-name branch does.
									return;
								}
								// 创建群线程
								Thread thread = new Thread(
										new EstablishGroup(text.getText()
												.toString()));
								thread.start();
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, true);
									dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						// 取消，取消创群
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			break;
		case R.id.tv_refresh:
			// 重读群组列表
			Thread thread = new Thread(new QueryGroup());
			thread.start();
			break;
		}
	}

	/**
	 * 功能描述：设置Dialog的dismiss属性
	 * 
	 * @param dialog
	 */
	private void setDialogDismiss(DialogInterface dialog) {
		// Does the same as the reflection steps in the empty-name branch: it writes false to
		// mShowing, then calls dismiss.
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			// 将mShowing变量设为false，表示对话框已关闭
			field.setAccessible(true);
			field.set(dialog, false);
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 监听键盘
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only the first event of a held back key is handled, and returning true consumes it, so
		// the activity is not finished by the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(ctx, Txl.class);
			intent.putExtra("choice", "通讯录");
			startActivity(intent);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * 功能描述：创建群线程（内部类）
	 */
	class EstablishGroup implements Runnable {

		String name = null;
		
		public EstablishGroup(String name) {
			this.name = name;
		}

		@Override
		public void run() {
			// The message is bound to establishHandler, so sendToTarget delivers it on the UI
			// thread.
			Message msg = establishHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("bs", Ee.getDate());
			map.put("gname", name);
			map.put("jsxm", MainActivity.teacherName);
			map.put("jsid", MainActivity.userID);
			map.put("mk", "50");
			String data = null;
			try {
				data = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (data != null) {
				// Parsing happens on this worker thread, so the handler receives a HashMap that is
				// ready to read.
				msg.obj = analysisIsSuccess(data);
			} else
				msg.obj = 1000;
			msg.sendToTarget();
		}

	}

	// 生成群信息Handler
	final Handler establishHandler = new Handler() {

		public void handleMessage(Message msg) {
			HashMap<String, Object> map=null;
			try {
				map=(HashMap<String, Object>) msg.obj;
			} catch (Exception e) {
				map = null;
			}
			if (map == null || map.size() == 0) {
				Toast.makeText(ctx, "创建失败，请重试", Toast.LENGTH_SHORT).show();
			} else {
				// The reply map is expected to hold an Integer under "return"; a missing key fails
				// the unboxing, and no catch around this line handles it.
				int returnInt=(Integer)map.get("return");
				switch (returnInt) {
				// Only code 0 has a case; any other code leaves the screen unchanged with no
				// message.
				case 0:
					// 创群成功，重读群组
					Thread thread = new Thread(new QueryGroup());
					thread.start();
					break;
				}
			}
		}

	};

	/**
	 * 功能描述：得到群列表线程（内部类）
	 */
	class QueryGroup implements Runnable {

		@Override
		public void run() {
			Message msg = mQueryGroupHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("mk", "57");
			map.put("jsid", MainActivity.userID);
			map.put("bs", Ee.getDate());
			String data = null;
			try {
				data = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null reply posts a null obj, which the handler treats as a network failure and
			// answers by showing the refresh control.
			if (data != null)
				msg.obj = analysisQueryGroup(data);
			else {
				msg.obj = null;
			}
			msg.sendToTarget();
		}

	}

	/**
	 * 功能描述：得到群列表Handler
	 */
	Handler mQueryGroupHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg == null) {
				Toast.makeText(ctx, "网络不好，点击刷新获取", Toast.LENGTH_SHORT).show();
				tv_refresh.setVisibility(View.VISIBLE);
			} else {
				try {
					if (msg.obj == null) {
						Toast.makeText(ctx, "网络不好，点击刷新获取", Toast.LENGTH_SHORT).show();
						tv_refresh.setVisibility(View.VISIBLE);
					} else {
						// The cast is inside the try, so a wrong payload type falls to the catch
						// and shows the refresh prompt.
						groupList = (List<GroupListInfo>) msg.obj;
						// With an empty list the refresh control stays as it was and no item
						// listener is set, since there are no rows to tap.
						if (groupList.size() == 0) {
							lv_group.setAdapter(new GroupAdapter());
							Toast.makeText(ctx, "你还没有群，快去创建和加入吧！", Toast.LENGTH_SHORT).show();
						} else {
							lv_group.setAdapter(new GroupAdapter());
							lv_group.setOnItemClickListener(new GroupItemClick());
							tv_refresh.setVisibility(View.GONE);
							System.out
									.println("list.size::::::::::" + groupList.size());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ctx, "网络不好，点击刷新获取", Toast.LENGTH_SHORT).show();
					tv_refresh.setVisibility(View.VISIBLE);
				}
			}
		}

	};

	/**
	 * 功能描述：得到群列表 Adapter类（内部类）
	 */
	class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// All four adapter methods read the outer groupList field, so the handler assigns the
			// new list before it creates the adapter.
			return groupList.size();
		}

		@Override
		public Object getItem(int position) {
			return groupList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated only when no recycled view is supplied; recycled views are
				// reused and only their text is reset.
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.item_group_list, null);
			}
			TextView tv_group_list = (TextView) convertView
					.findViewById(R.id.tv_group_list);
			tv_group_list.setText(groupList.get(position).getGroupName());
			return convertView;
		}

	}

	/**
	 * 功能描述：群item点击事件
	 */
	class GroupItemClick implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// 进入群窗口
			Intent intent = new Intent(ctx, GroupChatActivity.class);
			// arg2 is the tapped row's position and is used as an index into groupList; the ID and
			// name are passed on, and choice names this screen as the caller.
			intent.putExtra("groupID", groupList.get(arg2).getGroupID());
			intent.putExtra("groupName", groupList.get(arg2).getGroupName());
			intent.putExtra("choice", "GroupListActivity");// 区分是哪个页面跳转的，并传递值
			startActivity(intent);
		}

	}

	// 解析群列表数据
	private List<GroupListInfo> analysisQueryGroup(String XmlStr) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		QueryGroupListAnalysis analysis = new QueryGroupListAnalysis();
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(analysis);
			// On a parse error, null is returned so the handler offers a refresh.
			xmlReader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
			return null;
		}
		// Whatever the content handler collected is returned, and an empty list here leads the
		// handler to the "no groups" message.
		return analysis.getListData();
	}

	// 判断是否成功
	private HashMap<String, Object> analysisIsSuccess(String XmlStr) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		EstablishGroupResultAnalytical analysis = new EstablishGroupResultAnalytical();
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(analysis);
			xmlReader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
		}
		// Unlike analysisQueryGroup, a parse error does not return null here; the handler's
		// partial result is returned, and a null or empty map ends in the failure toast.
		return analysis.getResult();
	}

}
