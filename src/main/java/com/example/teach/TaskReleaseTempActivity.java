/*
 * Lets a teacher write a task (title, text and an optional photo), choose a course and tick
 * classes, then publishes it to a server over TCP, one request per class. Course names come from
 * MainActivity.curriculum, and the ticked classes come from MainActivity.teachClass at the same
 * index. With a photo, the release button first uploads the file through TcpUploadFile, and
 * ReturnListener starts ReleaseTaskThread only after a "result0" reply. ReleaseTaskThread marks
 * each class the server accepts, then posts 1001 to hintsHandler. The handler either opens
 * TaskSeeActivity or leaves only the failed classes, already ticked, for another press.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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

/*整个上传图片的流程：首先，发送一条带名字标记的的请求，告诉服务器要来了一张图片
 * 服务器收到信息之后，创建一个对应的路径文件，然后建立连接等待文件到来
 * 然后，接下来我们发送图片文件到服务器，服务器收到后保存传递过来的字节文件
 * 保存到指定位置之后，返回消息告诉我们，我们接到消息后判断结果是不是0
 * 如果是1就重新发送一次，如果是0就说明成功，然后发送数据库准备工作数据
 */
@SuppressLint("HandlerLeak")
public class TaskReleaseTempActivity extends Activity implements View.OnClickListener{

	// 声明控件对象
	private TextView tv_return ;
	private EditText et_title ,et_content;
	private ImageView iv_photo ,iv_release;
	private Spinner spinner_curriculum;
	private ListView lv_class ;
	private LinearLayout ll_loading;
	private Context ctx;
	/**
	 * Only the value "yes" makes the first initData pass copy the title, content and photo extras
	 * into the views.
	 */
	private String isPhotoActivity = null;
	// 声明其他变量
	private String photoPath ;
	/**
	 * The loader is a process-wide singleton and is initialised in initData before the first
	 * displayImage call.
	 */
	private ImageLoader mLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions ;
	/**
	 * Holds the classes that teach the selected course and is read by ListViewAdapter through the
	 * field, so reassigning it changes what the list shows. After a partial failure it is replaced
	 * by the failed classes.
	 */
	private List<ClassInfo> classList = new ArrayList<ClassInfo>();
	/**
	 * Built fresh on each release press from the ticked entries of classList; its isSelected flags
	 * start false and are later set by ReleaseTaskThread.
	 */
	private List<ClassInfo> chosenClasses ;
	/**
	 * refreshCount counts spinner selections, and its parity decides whether onCreate is rerun.
	 * spinnerPosition restores the chosen course after that rerun.
	 */
	private int refreshCount = 0;private int spinnerPosition = 0;
	/**
	 * The rerun calls setContentView and creates new, empty views, so the typed text is kept here
	 * and written back by initData.
	 */
	private String thisTitle,thisContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_release_temp);
		
		AppManager.getInstance().addActivity(TaskReleaseTempActivity.this);
		ctx = TaskReleaseTempActivity.this;
		// initView must run first, because initData reads every view field it assigns.
		initView();
		initData();
	}
	/*初始化数据*/
	private void initData(){
		//初始化网络加载服务
		mLoader.init(ImageLoaderConfiguration.createDefault(this));
		//设置图片的显示效果
		mOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_launcher) // resource or drawable
			.showImageForEmptyUri(R.drawable.ic_launcher) // resource or drawable
			.showImageOnFail(R.drawable.ic_launcher) // resource or drawable
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		//从PhotoActivity页面返回，获取数据
		if(refreshCount == 0){
			String title = getIntent().getStringExtra("title");
			String content = getIntent().getStringExtra("content");
			// On a first creation photoPath is still null, so the path always comes from the
			// extras on this pass.
			if(photoPath == null)photoPath = getIntent().getStringExtra("photoPath");
			isPhotoActivity = getIntent().getStringExtra("isPhotoActivity");
			if(isPhotoActivity != null && isPhotoActivity.equals("yes")){
				try{
					et_title.setText(title); et_content.setText(content);
					if(photoPath != null)mLoader.displayImage("file://"+photoPath, iv_photo, mOptions);
				}catch(Exception e){e.printStackTrace();}
			}
		}
		// Only reached on a rerun from the spinner listener; it puts the saved text and photo back
		// into the freshly inflated views.
		if(refreshCount > 0){
			try{
				if(thisTitle != null)et_title.setText(thisTitle);
				if(thisContent != null)et_content.setText(thisContent);
				if(photoPath != null)mLoader.displayImage("file://"+photoPath, iv_photo, mOptions);
			}catch(Exception e){e.printStackTrace();}
		}
		//获取当前老师的教授课程列表
		final List<String> curriculumList = new ArrayList<String>();
		// allCurriculum.get(i) lists the courses of teachClass.get(i); the spinner listener relies
		// on this shared index.
		final List<List<String>> allCurriculum = MainActivity.curriculum;
		final List<String> teachClass = MainActivity.teachClass;
		// Collects distinct course names in order of first appearance, for example class A [math,
		// art] and class B [math] give [math, art].
		for(int i = 0 ; i < allCurriculum.size() ; i++){
			for(int j = 0 ; j < allCurriculum.get(i).size() ; j++){
				String curriculum = allCurriculum.get(i).get(j);
				boolean isNew = true;
				for(int a = 0; a < curriculumList.size(); a++){
					if(curriculumList.get(a).equals(curriculum)){
						isNew = false;break;
					}
				}
				//把不存在的，课程名字，加到课程列表里
				if(isNew || curriculumList.size() == 0)curriculumList.add(curriculum);
			}
		}
		//初始化课程列表
		ArrayAdapter<String> curriculumAdapter = new ArrayAdapter<String>(ctx, 
	    		R.layout.list_spinner_home,R.id.tv_home_spinner,curriculumList);
		//适配课程控件
		spinner_curriculum.setAdapter(curriculumAdapter);
		//使课程控件上的课程列表做出恰当的选择
		spinner_curriculum.setSelection(spinnerPosition);
		//设置课程控件上的监听方法，进行课程列表选定之后的事件处理
		spinner_curriculum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			//选中列表项的事件处理方法
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				//首先，找到选中列表项的文本内容
				classList.clear();classList = new ArrayList<ClassInfo>();
				// The selected course name is matched against each class's course list to rebuild
				// classList.
				String curriculum = parent.getItemAtPosition(position).toString();
				// Each class is added at most once, because the inner loop breaks on the first
				// match. With the example above, choosing math yields [A, B].
				for(int i = 0 ; i < teachClass.size() ; i++){
					List<String> classCurriculum = allCurriculum.get(i);
					for(int j = 0 ; j < classCurriculum.size(); j++){
						if(classCurriculum.get(j).equals(curriculum)){
							ClassInfo info = new ClassInfo();
							info.setClassName(teachClass.get(i));
							//符合所选课程的班级，才放到该课程对应的班级列表里
							classList.add(info);break;
						}
					}
				}
				// The position and text are saved before a possible onCreate rerun. The rerun
				// rebuilds the spinner, whose next selection callback makes the count even, so
				// that pass only refreshes the list.
				spinnerPosition = position;
				thisTitle = et_title.getText().toString();thisContent = et_content.getText().toString();
				refreshCount++;
				// onCreate reassigns lv_class, so the adapter below lands on the current list
				// view.
				if(refreshCount%2 != 0)onCreate(null);
				//适配班级列表
				lv_class.setAdapter(new ListViewAdapter());
			}
			//没有任何课程列表项被选择使，调用的方法
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		//设置对photo操作的事件处理—— 删除图片
		iv_photo.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				// Removing the photo is offered only when one is set; clearing photoPath makes a
				// release send text only, and then content becomes required.
				if(photoPath != null){
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle("是否去除图片？");
					builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							iv_photo.setImageResource(R.drawable.camera);
							photoPath = null;
						}
					});
					builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
					return true;
				}
				// Without a photo, returning false leaves the long press unconsumed, so lifting the finger also
				// delivers a normal click to onClick.
				return false;
			}
		});
		//设置软件盘不能影响txt的宽度
		et_content.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				// Past 255 characters only an error mark is shown; the text is not cut, so 256
				// characters still get sent.
				TaskReleaseTempActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				if(s.length() > 255){et_content.setError("已达输入最大限度");}
			}
		});
	}
	/*初始化界面*/
	private void initView() {
		tv_return = (TextView)findViewById(R.id.tv_return);
		et_title = (EditText)findViewById(R.id.et_title);
		et_content = (EditText)findViewById(R.id.et_content);
		iv_photo = (ImageView)findViewById(R.id.iv_photo);
		spinner_curriculum = (Spinner)findViewById(R.id.spinner_curriculum);
		lv_class = (ListView)findViewById(R.id.lv_class);
		iv_release = (ImageView)findViewById(R.id.iv_release);
		ll_loading = (LinearLayout)findViewById(R.id.ll_loading);
		
		//设置点击事件
		tv_return.setOnClickListener(this);
		// All three views share onClick, which dispatches by view id.
		iv_photo.setOnClickListener(this);
		iv_release.setOnClickListener(this);
	}
	/* (non-Javadoc)
	 * 设置点击事件的处理方法
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_return:
			startActivity(new Intent(ctx,TaskSeeActivity.class));
			break;
		case R.id.iv_photo:
			// The current title, content and path are passed along so PhotoActivity can hand them
			// back as the extras read at the top of initData.
			Intent intent = new Intent(ctx,PhotoActivity.class);
			intent.putExtra("choice", "TaskReleaseActivity");
			intent.putExtra("title", et_title.getText().toString()); intent.putExtra("content", et_content.getText().toString());
			intent.putExtra("photoPath", photoPath);
			startActivity(intent);
			break;
		case R.id.iv_release:
			// Only an empty title or one made of a single space is refused; two or more spaces
			// pass.
			if(et_title.getText().toString() == null || et_title.getText().toString().equals("")||
					et_title.getText().toString().equals(" ")){
				Toast.makeText(ctx, "标题不能为空", Toast.LENGTH_SHORT).show();
			}else{
				// A release needs either some content text or a photo.
				if(photoPath == null && 
					(et_content.getText().toString() == null || et_content.getText().toString().equals("") || 
					et_content.getText().toString().equals(" "))){
					Toast.makeText(ctx, "请输入内容或添加图片", Toast.LENGTH_SHORT).show();break;
				}
				//首先得找到下面listView控件中的班级
				chosenClasses = new ArrayList<ClassInfo>();
				for(int i = 0 ; i < classList.size(); i++){
					if(classList.get(i).isSelected){
						ClassInfo info = new ClassInfo();
						info.setClassName(classList.get(i).getClassName());
						chosenClasses.add(info);
					}
				}
				//如果没选要发送的班级，就提示
				if(chosenClasses.size() == 0){Toast.makeText(ctx, "请选择要发送的班级", Toast.LENGTH_SHORT).show();break;}
				//同时，显示加载对话框控件
				ll_loading.setVisibility(View.VISIBLE);
				//如果没选要发送的照片，就直接发送其他数据
				if(photoPath == null){Thread thread = new Thread(new ReleaseTaskThread());thread.start();}
				//如果有照片，就先发送照片
				else{
					// The ReturnListener built with true allows exactly one re-upload if the
					// server reports an incomplete file.
					TcpUploadFile uploadFile = new TcpUploadFile();
					uploadFile.setReturnListener(new ReturnListener(true));
					try {
						uploadFile.clientSend(MainActivity.tcpIP, 
								MainActivity.uploadFilePort,new File(photoPath));
					} catch (Exception e) {
						e.printStackTrace();
						// Message 1000 hides the loading view and shows a send failure.
						hintsHandler.sendEmptyMessage(1000);
					}
				}
			}
			break;
		}
	}
	
	//用于发布作业的线程
	class ReleaseTaskThread implements Runnable{
		@Override
		public void run() {
			// Classes are sent one after another on this worker thread, and the title, content and
			// course are read from the views on each pass.
			try{
				for(int i = 0 ; i < chosenClasses.size(); i++){
					ClassInfo info = chosenClasses.get(i);
					String name = info.getClassName();
					HashMap<String,String> map = new HashMap<String,String>();
					map.put("mk", "4");
					map.put("xn", MainActivity.schoolYear);
					map.put("xq", MainActivity.semester);
					map.put("bs", AppManager.getDate());
					map.put("xg", "1");
					map.put("cxfb", "0");
					// The server receives a class id that AppManager looks up from the class name.
					map.put("fbdbjid", AppManager.getInstance().takeClassNameGetID(name));
					map.put("kcmc", spinner_curriculum.getSelectedItem().toString());
					map.put("zybt", et_title.getText().toString());
					//如果只要发送文本部分，就直接发送文本部分
					if(photoPath == null){
						map.put("zynr", et_content.getText().toString());
					}
					//如果发送图片部分，就先处理图片，再发送数据
					else{
						//因为我用照片参数，如果发送的是带路径的字符串，要把字符串转换
						String photoName = photoPath.substring(photoPath.lastIndexOf("/")+1, photoPath.lastIndexOf("."));
						String suffix =  photoPath.substring(photoPath.lastIndexOf(".")+1);
						map.put("zynr", photoName);map.put("type", suffix);
					}
					map.put("jsid", MainActivity.userID);
					
					try{
						String result = TCPNewSendAndReceive.SendAndReceive(map);
						int index;String returnStr;
						//收到了返回结果
						if(result != null){
							// The answer is the text between the last "<jg>" and the last "</jg>";
							// the +4 skips the opening tag, so "...<jg>fbcg</jg>" yields "fbcg".
							index = result.lastIndexOf("<jg>");
							returnStr = result.substring(index+4, result.lastIndexOf("</jg>"));
							
							System.out.println("发布作业结果：“”“”“”“”“”“"+returnStr);
							// Only "fbcg" counts as success; any other answer gets one more send
							// of the same map.
							if(returnStr.equals("fbcg"))info.setSelected(true);
							//第一次发送失败，就重新发送
							else{
								try{
									String results = TCPNewSendAndReceive.SendAndReceive(map);
									if(results != null){
										String returnStrs = results.substring(results.lastIndexOf("<jg>")+4, results.lastIndexOf("</jg>"));
										System.out.println("发布作业结果：“”“”“”“”“”“"+returnStrs);
										if(returnStrs.equals("fbcg")){
											info.setSelected(true);
										}
									}
								}catch(Exception e){e.printStackTrace();}
							}
						}
						//第一次发送失败，就重新发送
						else{
							try{
								// A null reply is also retried once, and the class stays unmarked
								// if the retry fails too.
								String results = TCPNewSendAndReceive.SendAndReceive(map);
								if(results != null){
									index = results.lastIndexOf("<jg>");
									returnStr = results.substring(index+4, results.lastIndexOf("</jg>"));
									System.out.println("发布作业结果：“”“”“”“”“”“"+returnStr);
									if(returnStr.equals("fbcg")){
										info.setSelected(true);
									}
								}
							}catch(Exception e){e.printStackTrace();}
						}
					}catch(Exception e){e.printStackTrace();}
				}
			}catch (Exception e) {e.printStackTrace();}
			// Posted after the catch, so the UI is told the run ended even when a class threw.
			hintsHandler.sendEmptyMessage(1001);
		}
	}
	//服务器异步消息处理
	Handler hintsHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1000:
				ll_loading.setVisibility(View.GONE);
				Toast.makeText(ctx, "发送文件失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			case 1001:
				ll_loading.setVisibility(View.GONE);
				// The failed classes are those chosenClasses entries still false. Setting them
				// true makes them appear ticked when shown, so pressing release again resends
				// exactly them. For example, if A, B and C are sent and B fails, the list becomes
				// [B] and B is checked.
				List<ClassInfo> failedClasses = new ArrayList<ClassInfo>();
				//首先，找到没选中的班级
				for(int i = 0 ; i < chosenClasses.size(); i++){
					if(!chosenClasses.get(i).isSelected){
						chosenClasses.get(i).setSelected(true);
						failedClasses.add(chosenClasses.get(i));
					}
				}
				if(failedClasses.size() == 0){
					Toast.makeText(ctx, "发送成功", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ctx,TaskSeeActivity.class));
				}else{
					Toast.makeText(ctx, "部分班级发送失败，再次点击发送作业发送", Toast.LENGTH_LONG).show();
					classList = failedClasses;
					lv_class.setAdapter(new ListViewAdapter());
					// With the spinner hidden, no new course selection can replace the failed
					// list.
					spinner_curriculum.setVisibility(View.GONE);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	/*上传照片的反馈数据处理*/
	class ReturnListener implements TcpUploadFile.ServiceReturnListener{
		/**
		 * True only for the first upload; the retry listener gets false, so a file is uploaded at
		 * most twice.
		 */
		boolean isRepeat;
		public ReturnListener(boolean isRepeat){this.isRepeat = isRepeat;}
		//返回方法
		@Override
		public void onReturn(String data) {
			//如果返回的头六个字符是result，说明是返回的结果信息
			if(data.subSequence(0, 6).equals("result")){
				//如果返回来的结果是0，说明传递成功了
				if(data.substring(6).equals("0")){
					// The task data is sent only after the server has stored the file.
					Thread thread = new Thread(new ReleaseTaskThread());
					thread.start();
				}
				//如果结果是1，就说明回来的文件不完整，但是目前只能重试一次。暂时这么处理
				else{
					// The retry waits one second, then uploads the same photoPath again.
					if(isRepeat){
						//先，休息一秒生成一个线程
						try {Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						TcpUploadFile uploadFile = new TcpUploadFile();
						uploadFile.setReturnListener(new ReturnListener(false));
						try {
							uploadFile.clientSend(MainActivity.tcpIP, 
									MainActivity.uploadFilePort,new File(photoPath));
						} catch (Exception e) {
							e.printStackTrace();
							hintsHandler.sendEmptyMessage(1000);
						}
					}else{
						// A second incomplete upload ends the release with the failure message.
						hintsHandler.sendEmptyMessage(1000);
					}
				}
			}
			//返回的不是结果信息（如连接失败），按发送文件失败处理
			else{
				// Any reply not starting with "result" is treated like a failed upload.
				hintsHandler.sendEmptyMessage(1000);
			}
		}
	}
	/*作业发布班级列表项的跟适配器*/
	class ListViewAdapter extends BaseAdapter{
		//Adapter被绑定到控件上时调用，获取列表项个数
		@Override
		public int getCount() {
			// Reads the classList field on each call, so the adapter always shows the list that is
			// current.
			return classList.size();
		}
		@Override
		public Object getItem(int position) {
			return classList.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, since ClassInfo has no id of its own.
			return position;
		}
		//此方法，是Adapter非常重要的一个方法，对列表项布局进行控制
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call without reusing convertView; if inflation
			// throws, null is returned.
			View view = null;
			try{
				//获取指定index的ListView的列表项的数据，注意这数据的类型，应该与你用的是getItem()方法是一致的
				final ClassInfo info = classList.get(position);
				try{
					//装载列表项的xml文件
					view = LayoutInflater.from(ctx).inflate(R.layout.item_class_choice, null);
					final TextView tv_class_name = (TextView)view.findViewById(R.id.tv_class_name);
					final CheckBox cb_selected = (CheckBox)view.findViewById(R.id.cb_selected);
					try{
						tv_class_name.setText(info.getClassName());
						// The checkbox starts from the stored flag; the listener below writes each
						// tick back to the same ClassInfo, which the release button reads when it
						// collects the chosen classes.
						if(info.isSelected())cb_selected.setChecked(true);
						else cb_selected.setChecked(false);
						cb_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if(isChecked)info.setSelected(true);
								else info.setSelected(false);
							}
						});
					}catch(Exception e){e.printStackTrace();}
				}catch(Exception e){e.printStackTrace();}
			}catch(Exception e){e.printStackTrace();}
			return view;
		}
	}
	/*作业发布班级对象*/
	class ClassInfo{
		/**
		 * isSelected has two uses. In classList it is the checkbox state. In chosenClasses it means
		 * the server answered "fbcg" for that class.
		 */
		String className;boolean isSelected;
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
}
