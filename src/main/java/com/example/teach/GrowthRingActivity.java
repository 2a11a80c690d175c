/*
 * Lists articles fetched from the server and opens one on tap. onCreate reads the "choice" extra,
 * binds the views and the item click, and starts GrowthRing on a background thread. GrowthRing
 * requests mk "21" when choice is "SchoolStyle" and "26" otherwise, parses the XML reply into
 * GrowthRingInfo items through analysisBindingData, and posts the list to mHandler. The handler
 * sorts the list, swaps it into mList, which the adapter reads, and shows either the list or the
 * empty-state image. A tap passes the item and choice on to GrowthRingDetailedActivity.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.teach.analysis.GrowthRingInfoAnalytical;
import com.example.teach.model.GrowthRingInfo;
import com.example.teach.tool.TCPNewSendAndReceive;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class GrowthRingActivity extends Activity implements
		View.OnClickListener {

	private LinearLayout tabButtonOne, tabButtonTwo, tabButtonThree;
	private ListView lv_growth_ring;
	private TextView tv_return, tv_title;
	private ImageView iv_no_message;
	private Context ctx;
	private List<GrowthRingInfo> mList = new ArrayList<GrowthRingInfo>();
	private GrowthRingAdapter mAdapter = new GrowthRingAdapter();
	/**
	 * The "choice" intent extra, or null when it is absent; "SchoolStyle" switches the title, the
	 * request code and the row icon.
	 */
	private String choice = null;
	/**
	 * Forces setAdapter on the first result even when the list is already visible.
	 */
	private boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_growth_ring);
		Ee.getInstance().addActivity(this);
		choice = getIntent().getStringExtra("choice");
		ctx = this;
		initView();
		initData();
		Thread thread = new Thread(new GrowthRing());
		thread.start();

	}

	private void initData() {
		lv_growth_ring.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(ctx, GrowthRingDetailedActivity.class);
				intent.putExtra("choice", choice);
				// The position indexes mList directly, because the adapter's rows are mList in the
				// same order.
				intent.putExtra("Info", (Serializable) mList.get(arg2));
				startActivity(intent);
			}

		});
	}

	private void initView() {
		lv_growth_ring = (ListView) findViewById(R.id.lv_growth_ring);
		iv_no_message = (ImageView) findViewById(R.id.iv_no_message);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_return = (TextView) findViewById(R.id.tv_return);
		tabButtonOne = (LinearLayout) findViewById(R.id.btn1);
		tabButtonTwo = (LinearLayout) findViewById(R.id.btn2);
		tabButtonThree = (LinearLayout) findViewById(R.id.btn3);
		tv_return = (TextView) findViewById(R.id.tv_return);

		tabButtonOne.setOnClickListener(this);
		tabButtonTwo.setOnClickListener(this);
		tabButtonThree.setOnClickListener(this);
		tv_return.setOnClickListener(this);
		// equals is called on the literal so that a null choice simply keeps the layout title.
		if ("SchoolStyle".equals(choice)) {
			tv_title.setText("学校风采");
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_return:
			// Return leads to the same Xxzx screen as the first tab.
			startActivity(new Intent(ctx, Xxzx.class));
			break;
		case R.id.btn1:
			startActivity(new Intent(ctx, Xxzx.class));
			break;
		case R.id.btn2:
			startActivity(new Intent(ctx, Txl.class));
			break;
		case R.id.btn3:
			startActivity(new Intent(ctx, Fwzx.class));
			break;
		default:
			break;
		}

	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				if (msg.obj == null) {
					lv_growth_ring.setVisibility(View.GONE);
					iv_no_message.setVisibility(View.VISIBLE);
				} else {
					// Replacing the mList reference is enough because the adapter reads the field
					// on every call. The GrowthRingInfo instance doubles as the Comparator, so its
					// compare method sets the order.
					mList = (List<GrowthRingInfo>) msg.obj;
					GrowthRingInfo comparator = new GrowthRingInfo();
					Collections.sort(mList, comparator);

					if (mList.size() == 0) {
						lv_growth_ring.setVisibility(View.GONE);
						iv_no_message.setVisibility(View.VISIBLE);
					} else {
						// The adapter is attached when the list was hidden or on the first load,
						// and otherwise only notified. An empty first result leaves the list GONE,
						// so the next non-empty one still attaches the adapter.
						if (lv_growth_ring.getVisibility() == View.GONE
								|| isFirst) {
							iv_no_message.setVisibility(View.GONE);
							lv_growth_ring.setVisibility(View.VISIBLE);
							lv_growth_ring.setAdapter(mAdapter);
						} else {
							iv_no_message.setVisibility(View.GONE);
							lv_growth_ring.setVisibility(View.VISIBLE);
							mAdapter.notifyDataSetChanged();
						}
					}
				}
				isFirst = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	class GrowthRing implements Runnable {
		@SuppressWarnings("unchecked")
		public void run() {
			Message msg = mHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			if ("SchoolStyle".equals(choice)) {
				map.put("mk", "21");
			} else {
				map.put("mk", "26");
			}
			map.put("jsid", MainActivity.userID);
			map.put("bs", Ee.getDate());
			try {
				String data = TCPNewSendAndReceive.SendAndReceive(map);
				if (data != null) {
					// A parse failure also yields null, which the handler shows as the empty
					// state.
					msg.obj = analysisBindingData(data);
				} else {
					msg.obj = null;
				}
			} catch (Exception e) {
				msg.obj = null;
				e.printStackTrace();
			}
			msg.sendToTarget();
		}
	}

	/**
	 * 解析列表数据，出错时返回null
	 */
	private List<GrowthRingInfo> analysisBindingData(String XmlStr) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		GrowthRingInfoAnalytical analysis = new GrowthRingInfoAnalytical();
		try {
			SAXParser parser;
			parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			//不加载外部实体
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			reader.setContentHandler(analysis);
			reader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
			return null;
		}
		// The content handler builds this list while reader.parse runs, so it is complete once
		// parse returns.
		return analysis.getResult();
	}

	class GrowthRingAdapter extends BaseAdapter {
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
			View view = null;
			try {
				// Recycles the row view when the ListView passes one in, and inflates
				// item_growth_ring without a parent only when it does not.
				if (arg1 == null) {
					view = LayoutInflater.from(ctx).inflate(
							R.layout.item_growth_ring, null);
				} else {
					view = arg1;
				}
				GrowthRingInfo info = mList.get(arg0);
				ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
				TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
				tv_title.getPaint().setFakeBoldText(true);
				TextView tv_synopsis = (TextView) view
						.findViewById(R.id.tv_synopsis);
				TextView tv_author = (TextView) view
						.findViewById(R.id.tv_author);
				TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
				
				// null-checked here, like the checks in initView and GrowthRing.
				if (choice != null && choice.equals("SchoolStyle")) {
					iv_icon.setImageResource(R.drawable.school_icon);
				} else {
					iv_icon.setImageResource(R.drawable.media_icon);
				}
				tv_title.setText(info.getBt());
				// The VISIBLE branch is needed because a recycled row may still be hidden from an
				// earlier item that had no synopsis.
				if (info.getJj() == null) {
					tv_synopsis.setVisibility(View.GONE);
				} else {
					tv_synopsis.setVisibility(View.VISIBLE);
					tv_synopsis.setText(info.getJj());
				}
				// Puts a dash before the author, so a null author shows as the text "null" after
				// the dash.
				tv_author.setText("——" + info.getAuthor());
				tv_date.setText(info.getDate());
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

}
