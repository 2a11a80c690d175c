/*
 * Follows the same flow as KqActivity, but the query asks for early departures (cdzt 1), and the
 * count line, toasts and row time label refer to leaving. A spinner selection increments
 * mRequestId and starts a GetDataThread. That thread builds the request map, sends it through
 * TCPNewSendAndReceive, parses the XML reply in analysisBindingData and posts a list, or null on
 * any failure, to TaskHandler. TaskHandler ignores a message whose id is not the latest, then
 * replaces mList and rebinds AttendanceAdapter, which reads mList directly.
 */
package com.example.teach;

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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.LateInforAnalytical;
import com.example.teach.model.AttendanceInfo;
import com.example.teach.tool.MenuHelper;
import com.example.teach.tool.TCPNewSendAndReceive;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class KqztActivity extends Activity implements OnClickListener {
	private LinearLayout ll_loading;
	private Spinner spinner_class;
	private ListView lv_late;
	private TextView tv_hints;
	private TextView tv_return;
	private Context ctx;
	/**
	 * Touched only on the UI thread; it is replaced by TaskHandler with each current reply and
	 * becomes null after a failure.
	 */
	private List<AttendanceInfo> mList = new ArrayList<AttendanceInfo>();
	private AttendanceAdapter mAdapter = new AttendanceAdapter();
	/**
	 * Counts spinner selections; a reply is applied only if it carries the current value.
	 */
	private int mRequestId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Ee.getInstance().addActivity(this);
		// Reuses the kq layout, so the view ids below are the same ones KqActivity looks up.
		setContentView(R.layout.kq);
		new MenuHelper(this);
		ctx = this;
		initView();
		initData();
	}

	/**
	 * 加载数据
	 */
	private void initData() {
		
		// Without bound classes no listener is set and nothing is fetched.
		if(MainActivity.principalClass != null && MainActivity.principalClass.size() > 0)
		{
			ArrayAdapter<String> classAdapter = new ArrayAdapter<String>(ctx, R.layout.list_spinner_home,R.id.tv_home_spinner, MainActivity.principalClass);
			spinner_class.setAdapter(classAdapter);
			spinner_class.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Must come before the GetDataThread is constructed, because its requestId
					// field copies this value at that moment.
					mRequestId++;
					Thread thread = new Thread(new GetDataThread());
					thread.start();
					ll_loading.setVisibility(View.VISIBLE);
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});			
		}
		else
		{
			Toast.makeText(ctx, "你没有绑定的班级可操作", Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * 实例化组件
	 */
	private void initView() {
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		tv_hints = (TextView) findViewById(R.id.tv_hints);
		tv_return = (TextView) findViewById(R.id.tv_return);
		spinner_class = (Spinner) findViewById(R.id.spinner_class);
		lv_late = (ListView) findViewById(R.id.lv_late);
		tv_return.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_return:
				// Starts a fresh Kqgl rather than finishing, which leaves this screen on the back
				// stack.
				startActivity(new Intent(ctx, Kqgl.class));
				break;
			default:
				break;
		}
	}

	// 通过消息机制刷新数据
	Handler TaskHandler = new Handler() {
		// Runs on the UI thread, because the Handler was created there along with the activity.
		@Override
		public void handleMessage(Message msg) {
			// For example, selections X then Y give ids 1 and 2; X's late reply carries 1 and is
			// skipped, so it cannot overwrite Y's list.
			if (msg.arg1 != mRequestId) {
				return;
			}
			ll_loading.setVisibility(View.GONE);
			try {
				@SuppressWarnings("unchecked")
				List<AttendanceInfo> list = (List<AttendanceInfo>) msg.obj;
				mList = list;
				if (mList == null) {
					tv_hints.setText("");
					Toast.makeText(ctx, "网络不好，请重试", Toast.LENGTH_SHORT).show();
				}
				else if(mList.size() == 0)
				{
					tv_hints.setText("早退0人");
					Toast.makeText(ctx, "无早退学生", Toast.LENGTH_SHORT).show();
				}
				else {
					tv_hints.setText("早退" + mList.size() + "人");
				}
				// Rebinding after each accepted reply makes the ListView query getCount again;
				// after a failure that count is 0, so earlier rows disappear.
				lv_late.setAdapter(mAdapter);
			}
			catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(ctx, "网络不好，请重试", Toast.LENGTH_SHORT).show();	
			}
		}
	};

	/**
	 * 后台获取数据线程
	 */
	class GetDataThread implements Runnable {
		/**
		 * Captured when onItemSelected builds the Runnable, not when the thread starts.
		 */
		private final int requestId = mRequestId;
		@Override
		public void run() {
			Message msg = TaskHandler.obtainMessage();
			msg.arg1 = requestId;
			try {
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("mk", "8");                 //模块名称
				map.put("jsid", MainActivity.userID);    //老师ID
				map.put("bjid", Ee.getInstance().takePrincipalClassNameGetID(spinner_class.getSelectedItem().toString()));               //班级ID
				map.put("xq", MainActivity.semester);
				// This value is the only difference from KqActivity's request map; 1 selects early
				// departures.
				map.put("cdzt", "1");               //迟到状态0=迟到 1=早退
				map.put("xn", MainActivity.schoolYear);                 //当前学年
				map.put("bs", Ee.getDate());         //时间戳
				map.put("gx", "0");
				try {
						String result = TCPNewSendAndReceive.SendAndReceive(map);
						if (result != null) {
							List<AttendanceInfo> list = analysisBindingData(result);
							msg.obj = list;
						}
						else {
							msg.obj = null;
						}
				}
				catch (Exception e) {
					msg.obj = null;
					e.printStackTrace();
				}

			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
			// Reached after both caught-exception paths, so the loading view is hidden even when
			// the request fails.
			msg.sendToTarget();
		}
	}

	/**
	 * Returns null on any parser setup or parse exception; otherwise it returns the list collected
	 * by LateInforAnalytical.
	 */
	private List<AttendanceInfo> analysisBindingData(String XmlStr) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp;
		LateInforAnalytical mHandler = new LateInforAnalytical();
		try {
			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(mHandler);
			xr.parse(new InputSource(new StringReader(XmlStr)));
		}
		catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
			e.printStackTrace();
			return null;
		}
		return mHandler.getData();
	}
	
	class AttendanceAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// 加载失败时列表为空
			if (mList == null) {
				// Zero rows keep the ListView from calling getItem or getView on a null list.
				return 0;
			}
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reused rows keep their child views; only their texts are rewritten below.
			if(convertView == null){
				convertView = LayoutInflater.from(ctx).inflate(R.layout.item_attendance, null);
			}
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tv_xh = (TextView) convertView.findViewById(R.id.tv_xh);
			TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			AttendanceInfo dto = mList.get(position);
			tv_name.setText("姓名" + dto.getName());
			// A null student number shows the bare label instead of the text null.
			if(dto.getXh() == null){
				tv_xh.setText("学号：");
			}
			else{
				tv_xh.setText("学号：" + dto.getXh());
			}
			tv_time.setText("离校时间：" + dto.getTime());
			return convertView;
		}
	}
}
