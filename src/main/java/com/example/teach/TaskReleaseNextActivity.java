/*
 * Second step of publishing a homework task: it shows the title passed in by intent, plus either
 * the text or a local photo. The teacher picks a course from a spinner, ticks the classes that
 * take it, and the task is then published to each ticked class. With a photo, the file is first
 * uploaded through TcpUploadFile, and ReturnListener starts ReleaseTaskThread only after the
 * server answers result0; without a photo the thread starts at once. The thread sends one request
 * per class, marks each success on its ClassInfo, then posts to hintsHandler. The handler either
 * moves on to TaskSeeActivity or reloads the list with only the failed classes, already ticked for
 * another try.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.TcpUploadFile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class TaskReleaseNextActivity extends Activity implements View.OnClickListener {
	
	private TextView tv_title;			//标题
	private TextView tv_content;		//内容
	private TextView tv_return;			//返回
	private Button btn_next;			//下一步


	private ListView lv_class;			//班级列表
	private List<ClassInfo> classList = new ArrayList<ClassInfo>(); //列表数据源
	private List<ClassInfo> chosenClasses;  //保存选项
	private Spinner spinner_curriculum;	//课程选项
	private LinearLayout ll_loading;	//加载动画

	private String title;				//接收传过来的标题
	private String content;				//接收传过来的内容
	private String photoPath;			//发布作业的时候传过来的图片路径
	
	private DisplayImageOptions mOptions;	//imageloader参数
	private ImageLoader mLoader = ImageLoader.getInstance();
	private ImageView iv_task_photo;		//显示图片内容的控件
	
	private Context ctx;

	/**
	 * Bound to the looper of the thread that constructs the activity, so the upload callback and
	 * the worker report here instead of touching views. 1000 means the upload failed; 1001 means
	 * ReleaseTaskThread has finished.
	 */
	Handler hintsHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				ll_loading.setVisibility(View.GONE);
				Toast.makeText(ctx, "发送文件失败，请重试", Toast.LENGTH_SHORT).show();
				break;

			case 1001:
				ll_loading.setVisibility(View.GONE);
				// By now isSelected on each chosen copy means published, not ticked. Entries still
				// false failed; they are ticked again so that pressing btn_next resends exactly
				// them. Example: A and C published and B did not, so the list becomes [B] with B
				// checked.
				List<ClassInfo> failedClasses = new ArrayList<ClassInfo>();
				for (int i = 0; i < chosenClasses.size(); i++) { //发送失败的班级，保存起来
					if (!chosenClasses.get(i).isSelected) {
						chosenClasses.get(i).setSelected(true);
						failedClasses.add(chosenClasses.get(i));
					}
				}
				if (failedClasses.size()==0) {
					Toast.makeText(ctx, "发送成功", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ctx, TaskSeeActivity.class)); //跳转到查看作业
				}else {
					Toast.makeText(ctx, "部分班级发送失败，再次点击发送作业发送", Toast.LENGTH_LONG).show();
					classList = failedClasses;
					lv_class.setAdapter(new ListViewAdapter());
					
					// Hidden so the course can't be changed; ReleaseTaskThread still reads the
					// spinner's kept selection when the failed classes are resent.
					spinner_curriculum.setVisibility(View.GONE);
				} 
				break;
			}
			super.handleMessage(msg);
		};
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_release_next);
		AppManager.getInstance().addActivity(this);
		
		ctx = this;
		initView();
		
		initData();
	}

	private void initData() {
		
		// photoPath decides the whole flow: null means a text task, anything else means an image
		// upload before publishing.
		title = getIntent().getStringExtra("title");		
		content = getIntent().getStringExtra("content");	
		photoPath = getIntent().getStringExtra("photoPath");	

		tv_title.setText("标题："+title);		
		if (photoPath == null) {
			tv_content.setText("内容："+content);	
		}else {
			tv_content.setVisibility(View.GONE);
			iv_task_photo.setVisibility(View.VISIBLE);
			mLoader.displayImage("file://"+photoPath, iv_task_photo, mOptions); //显示本地图片
		}
		
		List<String> curriculumList = new ArrayList<String>();
		// allCurriculum.get(i) holds the courses of teachClass.get(i); both lists are read as
		// parallel by index, here and in onItemSelected, so curriculum needs at least as many
		// entries as teachClass.
		final List<List<String>> allCurriculum = MainActivity.curriculum;//所有班级所有课程，首先循环获取所有课程
		final List<String> teachClass = MainActivity.teachClass;		//所有班级
		for (int i = 0; i < allCurriculum.size(); i++) {
			for (int j = 0; j < allCurriculum.get(i).size(); j++) {
				String curriculum = allCurriculum.get(i).get(j);
				boolean isNew = true;
				// isNew stays true only when the course is not yet in the list. The spinner
				// therefore shows each course once, in first-seen order.
				for (int a = 0; a < curriculumList.size(); a++) {  //循环获取无重复课程
					if (curriculumList.get(a).equals(curriculum)) {
						isNew = false;
						break;
					}
				}
				if (isNew || curriculumList.size() == 0) {
					curriculumList.add(curriculum);	
				}
			}
		}
		ArrayAdapter<String> curriculumAdapter = new ArrayAdapter<String>(ctx, 
				R.layout.list_spinner_home,R.id.tv_home_spinner,curriculumList);//spinner课程选择适配
		spinner_curriculum.setAdapter(curriculumAdapter);
		// The spinner also reports its initial selection, which is what first fills the class
		// list.
		spinner_curriculum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Each pick rebuilds the list with fresh, unticked entries, so ticks made under
				// another course are dropped.
				classList.clear();
				String curriculum = arg0.getItemAtPosition(arg2).toString();
				for (int i = 0; i < teachClass.size(); i++) {
					List<String> classCurriculum = allCurriculum.get(i);//当前班级
					for (int j = 0; j < classCurriculum.size(); j++) {
						if (classCurriculum.get(j).equals(curriculum)) {
							ClassInfo info = new ClassInfo();
							info.setClassName(teachClass.get(i));
							classList.add(info);  //保存选择了当前课程的班级
							// Stops at the first match, so a class is added once even if its
							// course list repeats the name.
							break;
						}
					}
				}
				lv_class.setAdapter(new ListViewAdapter()); //ListView班级列表适配
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
	}

	private void initView() {
		// Configures the shared ImageLoader before any displayImage call in initData; onCreate
		// runs initView first for that reason.
		mLoader.init(ImageLoaderConfiguration.createDefault(this));
		//初始化显示图片的配置参数
		mOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_launcher)
		.showImageForEmptyUri(R.drawable.ic_launcher)   //设置设置空路径的显示图片
		.showImageOnFail(R.drawable.ic_launcher)   	  // 设置加载失败的显示图片
		.cacheInMemory(true)						  //设置下载的图片是否缓存在内存中
		.cacheOnDisk(true)							 // 设置下载的图片是否缓存在SD卡中
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY) 	 //设置图片的缩放方式
		.bitmapConfig(Bitmap.Config.RGB_565)		//设置图片的解码类型
		.build();										//构建完成
		tv_return = (TextView) findViewById(R.id.tv_return);
		btn_next = (Button) findViewById(R.id.btn_next);
		lv_class = (ListView) findViewById(R.id.lv_class);
		spinner_curriculum = (Spinner) findViewById(R.id.spinner_curriculum);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_content = (TextView) findViewById(R.id.tv_content);
		iv_task_photo = (ImageView) findViewById(R.id.iv_task_photo);
		
		tv_return.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_return:  //返回
			// Hands title, content and photoPath back so the previous form can be refilled.
			Intent intent = new Intent(ctx, TaskReleaseTempActivity.class);//返回填写任务界面
			intent.putExtra("title", title);
			intent.putExtra("content", content);
			intent.putExtra("isPhotoActivity", "yes");
			intent.putExtra("photoPath", photoPath);
			startActivity(intent);
			break;
			
		case R.id.btn_next: //发布作业
			// The copies start unticked. From here on, isSelected on these copies is set only by
			// ReleaseTaskThread when a class is published, and the 1001 handler reads it.
			chosenClasses = new ArrayList<ClassInfo>();
			for (int i = 0; i < classList.size(); i++) { //获取选择的班级列表
				if (classList.get(i).isSelected) {
					ClassInfo info = new ClassInfo();
					info.setClassName(classList.get(i).getClassName());
					chosenClasses.add(info);
				}
			}
			if (chosenClasses.size() != 0) {
				// The loading view stays up until hintsHandler receives 1000 or 1001.
				ll_loading.setVisibility(View.VISIBLE);					
				if (photoPath == null) {
					Thread thread = new Thread(new ReleaseTaskThread());//发布作业
					thread.start();
				}else { 
					//连接服务器传送文件
					TcpUploadFile uploadFile = new TcpUploadFile();
					// true allows one more upload after an error reply.
					uploadFile.setReturnListener(new ReturnListener(true));//设置回调函数
					try {
						uploadFile.clientSend(MainActivity.tcpIP, MainActivity.uploadFilePort, new File(photoPath));
					} catch (Exception e) { 
						e.printStackTrace();
						// A send that throws is reported the same way as an error reply.
						hintsHandler.sendEmptyMessage(1000);
					}
				}
				
			}else{
				Toast.makeText(ctx, "请选择要发送的班级", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	
	//发送文件解析回调
	class ReturnListener implements TcpUploadFile.ServiceReturnListener{
		/**
		 * true on the first upload, false on the retry, so at most two uploads happen.
		 */
		boolean isRepeat; //是否重新连接
		public ReturnListener(boolean isRepeat) {
			this.isRepeat = isRepeat;
		}

		@Override
		public void onReturn(String str) {
			str.substring(0, 6);
			// The reply must start with result followed by a code. result0 means the file arrived
			// and publishing starts. Any other code triggers one retry after one second; a
			// non-result reply fails at once.
			if (str.subSequence(0, 6).equals("result")) {
				str = str.substring(6);
				if (str.equals("0")) {
					Thread thread = new Thread(new ReleaseTaskThread());//发布作业
					thread.start();
				}else { //返回错误信息
					if (isRepeat) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						TcpUploadFile uploadFile = new TcpUploadFile();
						uploadFile.setReturnListener(new ReturnListener(false));//设置回调函数
						try {
							uploadFile.clientSend(MainActivity.tcpIP, MainActivity.uploadFilePort, new File(photoPath));
						} catch (Exception e) {
							e.printStackTrace();
							hintsHandler.sendEmptyMessage(1000);
						}
					}else {
						hintsHandler.sendEmptyMessage(1000);
					}
				}
			} else {
				hintsHandler.sendEmptyMessage(1000);
			}
		}
		
	}
	
	//发布作业线程
	class ReleaseTaskThread implements Runnable{
		/**
		 * Publishes to every chosen class in turn on a background thread, marking each confirmed
		 * class with setSelected(true).
		 */
		@Override
		public void run() {
			try {
				for (int i = 0; i < chosenClasses.size(); i++) {
					ClassInfo info = chosenClasses.get(i);
					String name = info.getClassName();
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("mk", "4");
					params.put("xn", MainActivity.schoolYear); //学年
					params.put("xq", MainActivity.semester);//学期
					params.put("bs", AppManager.getDate());//时间
					params.put("xg", "1");
					params.put("cxfb", "0");
					// AppManager maps the displayed class name to the ID the server expects.
					params.put("fbdbjid", AppManager.getInstance().takeClassNameGetID(name));//获取班级ID
					// Read from the spinner at send time, so all classes in one run get the same
					// course.
					params.put("kcmc", spinner_curriculum.getSelectedItem().toString());//获取选择的课程
					params.put("zybt", title);
					
					if (photoPath == null) {
						params.put("zynr", content);
					}else {
						// For /sdcard/DCIM/a1.jpg the name is a1 and the suffix is jpg; the name
						// is sent in place of the text content.
						String photoName = photoPath.substring(photoPath.lastIndexOf("/")+1, photoPath.lastIndexOf("."));//获取图片名称
						String suffix = photoPath.substring(photoPath.lastIndexOf(".")+1);//获取图片格式
						params.put("zynr", photoName);
						params.put("type", suffix);
					}
					params.put("jsid", MainActivity.userID);
					try {
						String result = TCPNewSendAndReceive.SendAndReceive(params);
						if (result != null) {
							// Takes the text between the last <jg> and </jg>: for ...<jg>fbcg</jg>
							// the start is the index of <jg> plus 4, giving fbcg, which is the
							// only value counted as success.
							String returnStr = result.substring(result.lastIndexOf("<jg>")+4, result.lastIndexOf("</jg>"));
							System.out.println("发布作业结果：“”“”“”“”“”“”“"+returnStr);
							if (returnStr.equals("fbcg")) {
								info.setSelected(true);
							}else {
								// Any other answer gets one more send with the same params; if
								// that also fails, the class stays unmarked and is offered again.
								try {
									result = TCPNewSendAndReceive.SendAndReceive(params);
									if (result != null) {
										returnStr = result.substring(result.lastIndexOf("<jg>")+4, result.lastIndexOf("</jg>"));
										System.out.println("发布作业结果：“”“”“”“”“”“”“"+returnStr);
										if (returnStr.equals("fbcg")) {
											info.setSelected(true);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
						}else {
							// A null reply is treated like a failed answer and gets one resend.
							try {
								result = TCPNewSendAndReceive.SendAndReceive(params);
								if (result != null) {
									String returnStr = result.substring(result.lastIndexOf("<jg>")+4, result.lastIndexOf("</jg>"));
									System.out.println("发布作业结果：“”“”“”“”“”“”“"+returnStr);
									if (returnStr.equals("fbcg")) {
										info.setSelected(true);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent after the loop even when an exception cut it short, so the UI leaves the
			// loading state and shows the outcome.
			hintsHandler.sendEmptyMessage(1001);
		}
		
	}
	
	//班级列表数据源
	class ClassInfo{
		/**
		 * In classList, isSelected mirrors the row checkbox; in chosenClasses it marks a class as
		 * published.
		 */
		String className;//班级名字
		boolean isSelected;
		public String getClassName() {
			return className;
		}
		public void setClassName(String className) {
			this.className = className;
		}
		public boolean isSelected() {
			return isSelected;
		}
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		
	}
	
	
	class ListViewAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Always reads the current classList field, which the spinner handler and the 1001
			// handler change before setting a new adapter.
			return classList.size();
		}
		
		@Override
		public Object getItem(int arg0) {
			return classList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int arg0, View arg1, ViewGroup arg2) {
			try {
				final ClassInfo info = classList.get(arg0);		
				final ViewHolder viewHolder;
				if (arg1==null) {	
					viewHolder = new ViewHolder();
					arg1 = LayoutInflater.from(ctx).inflate(R.layout.item_class_choice, null);		
					viewHolder.tv_class_name=(TextView) arg1.findViewById(R.id.tv_class_name);
					viewHolder.cb_selected=(CheckBox) arg1.findViewById(R.id.cb_selected);
					arg1.setTag(viewHolder);
				}else {
					viewHolder = (ViewHolder) arg1.getTag();
				}
				
				try {
					viewHolder.tv_class_name.setText(info.getClassName());
					// The recycled checkbox may still carry a listener bound to another row's
					// ClassInfo; removing it first stops setChecked from changing that other
					// entry.
					viewHolder.cb_selected.setOnCheckedChangeListener(null);
					if (info.isSelected) {
						viewHolder.cb_selected.setChecked(true);								
					}else {
						viewHolder.cb_selected.setChecked(false);
					}
					
					// Binds the checkbox to this row's entry, so ticks are stored in classList and
					// survive scrolling.
					viewHolder.cb_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
							if (arg1) {//获取班级的选中状态
								info.setSelected(true);
							}else {
								info.setSelected(false);
							}					
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}catch (Exception e) {	
				e.printStackTrace();
			}
			return arg1;
		}
	}

	/**
	 * Cached on each row through setTag so getView avoids repeated findViewById calls.
	 */
	class ViewHolder{		
		CheckBox cb_selected;
		TextView tv_class_name;	
	}
}
