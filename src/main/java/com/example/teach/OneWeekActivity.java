/*
 * Shows one day's timetable for the signed-in user. A background thread fetches the data over TCP,
 * parses it with a SAX handler into OneWeekActivityInfo items, and posts a message to mHandler,
 * which fills eight period slots. The day labels share two fields: position, from 1 for Monday to
 * 7 for Sunday, and week, a letter from A to G for the same days. setBright sets week and setText
 * reads it. Today is highlighted before the fetch starts, so the first fill shows today, and
 * tapping another day moves the highlight and refills the slots from the list already held.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.OneWeekActivityAnalysis;
import com.example.teach.model.OneWeekActivityInfo;
import com.example.teach.tool.TCPNewSendAndReceive;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 一周课表界面
 */
public class OneWeekActivity extends Activity implements View.OnClickListener {
	
	private Context ctx;
	
	private TextView tv_mon, tv_tue, tv_wed, tv_thu, tv_fri, tv_sat, tv_sun;
	private TextView one_course, two_course, three_course, four_course, five_course;
	private TextView six_course, seven_course, eight_course, tv_return;
	
	private String username = null;
	private int darkColor, brightColor;
	/**
	 * Starts at 1000 until initDate runs; setBright and setDark treat 1000 like Monday.
	 */
	private int position = 1000;
	private String week = null;
	
	/**
	 * Written by the GetData thread and read on the UI thread when the handler message arrives or
	 * a day is tapped. It stays null until the fetch finishes.
	 */
	private List<OneWeekActivityInfo> list = null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_week);
		Ee.getInstance().addActivity(this);
		ctx = this;
		initView();
		initDate();
		
		Thread thread = new Thread(new GetData());	
		thread.start();
	}

	private void initDate() {
		if (MainActivity.pupil != null && MainActivity.pupil.equals("MIDDlE")) {
			tv_return.setText("课表查看");
		}
		darkColor = getResources().getColor(R.color.gray_text);
		brightColor = getResources().getColor(R.color.young_label);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0
		// to 6, and Sunday's 0 is remapped to 7. For example, a Wednesday gives 4 - 1 = 3, which
		// highlights tv_wed and sets week to "C".
		position = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (position == 0) {
			position = 7;
		}

		setBright();
	}
	
	
	//文字高亮
	private void setBright() {
		// This is the only place week is set, and setText matches time codes against it. A
		// position other than 1 to 7 or 1000 leaves both week and the highlight unchanged.
		switch (position) {
		case 1:
			tv_mon.setTextColor(brightColor);
			week = "A";
			break;
			
		case 2:
			tv_tue.setTextColor(brightColor);
			week = "B";
			break;
			
		case 3: 
			tv_wed.setTextColor(brightColor);
			week = "C";
			break;
			
		case 4:
			tv_thu.setTextColor(brightColor);
			week = "D";
			break;
			
		case 5:
			tv_fri.setTextColor(brightColor);
			week = "E";
			break;
			
		case 6:
			tv_sat.setTextColor(brightColor);
			week = "F";
			break;
			
		case 7:
			tv_sun.setTextColor(brightColor);
			week = "G";
			break;
			
		case 1000:
			tv_mon.setTextColor(brightColor);
			week = "A";
			break;

		default:
			break;
		}
	}

	//文字变为暗色
	private void setDark() {
		// Must run before position changes, since it dims the label of the day being left. Run
		// afterwards, it would dim the new day and leave the old one lit.
		switch (position) {
		case 1:
			tv_mon.setTextColor(darkColor);
			break;
			
		case 2:
			tv_tue.setTextColor(darkColor);
			break;
			
		case 3: 
			tv_wed.setTextColor(darkColor);
			break;
			
		case 4:
			tv_thu.setTextColor(darkColor);
			break;
			
		case 5:
			tv_fri.setTextColor(darkColor);
			break;
			
		case 6:
			tv_sat.setTextColor(darkColor);
			break;
			
		case 7:
			tv_sun.setTextColor(darkColor);
			break;
			
		case 1000:
			tv_mon.setTextColor(darkColor);
			break;

		default:
			break;
		}
	}
	
	private void initView() {
		tv_mon = (TextView) findViewById(R.id.tv_mon);
		tv_tue = (TextView) findViewById(R.id.tv_tue);
		tv_wed = (TextView) findViewById(R.id.tv_wed);
		tv_thu = (TextView) findViewById(R.id.tv_thu);
		tv_fri = (TextView) findViewById(R.id.tv_fri);
		tv_sat = (TextView) findViewById(R.id.tv_sat);
		tv_sun = (TextView) findViewById(R.id.tv_sun);
		
		one_course = (TextView) findViewById(R.id.one_course);
		two_course = (TextView) findViewById(R.id.two_course);
		three_course = (TextView) findViewById(R.id.three_course);
		four_course = (TextView) findViewById(R.id.four_course);
		five_course = (TextView) findViewById(R.id.five_course);
		six_course = (TextView) findViewById(R.id.six_course);
		seven_course = (TextView) findViewById(R.id.seven_course);
		eight_course = (TextView) findViewById(R.id.eight_course);
		
		tv_return = (TextView) findViewById(R.id.tv_return);
		
		tv_mon.setOnClickListener(this);
		tv_tue.setOnClickListener(this);
		tv_wed.setOnClickListener(this);
		tv_thu.setOnClickListener(this);
		tv_fri.setOnClickListener(this);
		tv_sat.setOnClickListener(this);
		tv_sun.setOnClickListener(this);
		
		tv_return.setOnClickListener(this);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_return:
			startActivity(new Intent(ctx, Xxzx.class));
			break;
			
		case R.id.tv_mon:
			setDark();
			position = 1;
			setBright();
			break;
			
		case R.id.tv_tue:
			setDark();
			position = 2;
			setBright();
			break;
			
		case R.id.tv_wed: 
			setDark();
			position = 3;
			setBright();
			break;
			
		case R.id.tv_thu:
			setDark();
			position = 4;
			setBright();
			break;
			
		case R.id.tv_fri:
			setDark();
			position = 5;
			setBright();
			break;
			
		case R.id.tv_sat:
			setDark();
			position = 6;
			setBright();
			break;
			
		case R.id.tv_sun:
			setDark();
			position = 7;
			setBright();
			break;

		default:
			break;
		}
		
		// Runs after every click, including the return label and a tap on the day already shown,
		// so the slots are redrawn from list. An exception shows a toast instead of crashing.
		try {
			setText();
		} catch (Exception e) {
			Toast.makeText(ctx, "数据错误，请重新进入", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	
	private void setText() {
		
		// Before the fetch finishes, or when it returned nothing, only a toast is shown and the
		// slots keep their previous text.
		if (list == null || list.size() == 0) {
			Toast.makeText(ctx, "无课表数据", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The slots are cleared first so periods from the previously shown day do not remain.
		one_course.setText("");
		two_course.setText("");
		three_course.setText("");
		four_course.setText("");
		five_course.setText("");
		six_course.setText("");
		seven_course.setText("");
		eight_course.setText("");
		
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSksj() != null) {
				String[] timeCodes = null;
				try {
					// Each getSksj value is split on "/" into codes made of a day letter plus a
					// period digit. For "A1/C3" with week "C", only "C3" matches and the getKcmc
					// value fills three_course. If two items share a code, the later one in list
					// wins.
					timeCodes = list.get(i).getSksj().split("\\/");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				for (int j = 0; j < timeCodes.length; j++) {
					String time = timeCodes[j];
					
					if (time.equals(week + "1")) {
						one_course.setText(list.get(i).getKcmc());
					} else if (time.equals(week + "2")) {
						two_course.setText(list.get(i).getKcmc());
					} else if (time.equals(week + "3")) {
						three_course.setText(list.get(i).getKcmc());
					} else if (time.equals(week + "4")) {
						four_course.setText(list.get(i).getKcmc());
					} else if (time.equals(week + "5")) {
						five_course.setText(list.get(i).getKcmc());
					} else if (time.equals(week + "6")) {
						six_course.setText(list.get(i).getKcmc());
					} else if (time.equals(week + "7")) {
						seven_course.setText(list.get(i).getKcmc());
					} else if (time.equals(week + "8")) {
						eight_course.setText(list.get(i).getKcmc());
					}
				}
			}
		}
	}

	
	private List<OneWeekActivityInfo> analysisData(String XmlStr) {	
		// Parses the reply with OneWeekActivityAnalysis as the SAX content handler, which collects
		// the items that getListData returns.
		SAXParserFactory factory = SAXParserFactory.newInstance();  
		OneWeekActivityAnalysis analysis = new OneWeekActivityAnalysis();
		XMLReader reader;	
		try {
			reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(analysis);
			reader.parse(new InputSource(new StringReader(XmlStr)));  
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
			return null;
		}  
		// Only a list from a fully parsed reply is returned; a failed parse yields null.
		return analysis.getListData();
	}
	
	
	
	/**
	 * Handler
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// GetData sends only 0 and 13. 0 means no usable data, and 13 means list holds items,
			// so the current week letter's slots are filled.
			switch(msg.what) {
			case 0:
				Toast.makeText(ctx, "数据为空", Toast.LENGTH_SHORT).show();
				break;
			case 13:
				try {
					setText();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
	
	
	/**
	 * 获取课表数据线程
	 *
	 */
	class GetData implements Runnable {
		
		public void run() {
			Message msg = mHandler.obtainMessage();			
			// The request carries the date from Ee.getDate, the user ID from MainActivity, and
			// "mk" set to "5".
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("bs", Ee.getDate());
			map.put("jsid", MainActivity.userID);
			map.put("mk", "5");
			
			String data = null;
			try {
				data = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//接收到返回信息
			if (data != null) {
				list = analysisData(data);
				if (list == null || list.size() == 0) {
					msg.what = 0;
				}else{
					msg.what = 13;
				}
			}else {
				msg.what = 0;
			}
			
			msg.sendToTarget();
		}
		
	}
	
}
