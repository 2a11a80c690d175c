/*
 * Shows a class's posts and lets a teacher publish a new one, switching one layout between a list
 * mode and a compose mode; the title text records the current mode. The list is loaded by
 * GetParentingInfortion on a worker thread, which sends request "81", parses the XML reply into
 * ParentingInfo objects and passes them to infortionHandler, which sorts them and binds
 * ParentingAdapter. Publishing goes through ReleaseInfortion and releaseHandler. With a photo or
 * video attached, the file is first sent by TcpUploadFile, and ReturnListener starts
 * ReleaseInfortion only after a "result0" reply. mList, the attachment paths, jurisdPosition and
 * the isDialog/isOpen flags are shared by the click handlers, the adapter and these callbacks.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.analysis.ParentingInfoAnalytical;
import com.example.teach.model.CommentInfo;
import com.example.teach.model.ParentingInfo;
import com.example.teach.tool.DataCleanManager;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.TcpUploadFile;
import com.example.teach.tool.Tool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The handlers below are anonymous inner subclasses, so they hold a reference to this activity;
 * the annotation silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class ClassAlbumActivity extends Activity implements OnClickListener {

	/**
	 * The activity itself, kept for toasts, dialogs, intents and layout inflation, including from
	 * inner classes.
	 */
	private Context ctx;
	private RelativeLayout ll_whole_layout;
	private TextView tv_return, tv_page_title, tv_release;
	private Spinner spinner_look_jurisdiction;
	private Button btn_cancel, btn_photo, btn_video, btn_send_comment;
	private ImageView iv_photo, iv_add_audio, iv_add_infortion;
	private ListView lv_parenting_infotion;
	private LinearLayout ll_menu, bottomTab1, bottomTab2, bottomTab3,
			ll_release_content, ll_not_click, ll_input_comment;
	private EditText et_text, et_comment;
	private ImageLoader mLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;
	/**
	 * Backing list of ParentingAdapter. infortionHandler replaces it whole, while getView, the
	 * comment sender and the delete dialog change its entries in place.
	 */
	private List<ParentingInfo> mList = new ArrayList<ParentingInfo>();
	private ParentingAdapter mAdapter = new ParentingAdapter();
	/**
	 * isDialog is true while the photo/video picker overlay is shown and blocks return, compose
	 * and publish. isOpen is true while the comment input bar is shown. isDismiss marks that the
	 * timeout already closed the progress dialog. isHaveTemporary makes onDestroy delete
	 * downloaded files.
	 */
	private boolean isDialog = false, isOpen = false, isDismiss = false,
			isHaveTemporary = false;
	/**
	 * jurisdPosition indexes both classNames and classIDs, and 1000 means no value in intent
	 * extras. itemPosition is the post being commented on and is set when a row's comment icon is
	 * tapped.
	 */
	private int jurisdPosition = 0, itemPosition = 1000;
	/**
	 * At most one of photoPath and videoPath is used per post; publishing prefers the photo when
	 * both are set. urlstr is only written by MyWebViewClient.
	 */
	private String edittext = null, photoPath = null, videoPath = null,
			urlstr = null;
	private InputMethodManager imm = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Parallel lists filled by initData: the entry at index i of classNames is the display name
	 * for the ID at index i of classIDs.
	 */
	private List<String> classNames = new ArrayList<String>();
	private List<String> classIDs = new ArrayList<String>();
	Handler dialogHandler = new Handler();
	/**
	 * Posted by dialogShow with a delay. If no publish result removes it first, it closes the
	 * progress dialog, shows a network error toast and sets isDismiss so releaseHandler does not
	 * close the dialog again.
	 */
	Runnable dialogTimeout = new Runnable() {

		@Override
		public void run() {
			progressDialog.dismiss();
			dialogHandler.removeCallbacks(dialogTimeout);
			Toast.makeText(ctx, "连接失败，请检查网络连接后重试", Toast.LENGTH_SHORT)
					.show();
			isDismiss = true;
		}
	};
	/**
	 * Runs on the main thread with the result of GetParentingInfortion; a null obj means the
	 * request or the XML parse failed, and the old list stays on screen.
	 */
	Handler infortionHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			if (msg.obj == null) {
				Toast.makeText(ctx, "网络不好，请重试。", Toast.LENGTH_SHORT).show();
			} else {
				mList = (List<ParentingInfo>) msg.obj;
				ParentingInfo pComparator = new ParentingInfo();
				// ParentingInfo acts as its own Comparator here, so the order of posts is whatever
				// its compare method defines.
				Collections.sort(mList, pComparator);
				if (mList == null || mList.size() == 0) {
					Toast.makeText(ctx, "没有动态，快去发布吧", Toast.LENGTH_SHORT).show();
				}
				// Setting the adapter again, even for an empty list, makes the ListView rebind
				// against the new mList.
				lv_parenting_infotion.setAdapter(mAdapter);
			}
		}
	};

	/**
	 * arg1 comes from ReleaseInfortion: 0 means published, 1000 means no reply was received and
	 * 1001 means the request could not be built. Any other code from Tool.analysisData shows no
	 * toast but still resets the form below.
	 */
	Handler releaseHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Cancel the pending timeout first, so it cannot fire after a result has arrived.
			dialogHandler.removeCallbacks(dialogTimeout);
			switch (msg.arg1) {
			case 0:
				Toast.makeText(ctx, "发布成功", Toast.LENGTH_SHORT).show();
				// After a successful post, return to list mode and fetch again so the new post
				// appears.
				infortionShow();
				Thread thread = new Thread(new GetParentingInfortion());
				thread.start();
				break;
			case 1000:
				Toast.makeText(ctx, "请求错误，请重试", Toast.LENGTH_SHORT).show();
				break;
			case 1001:
				Toast.makeText(ctx, "数据错误，请重试", Toast.LENGTH_SHORT).show();
				break;
			}
			// The reset runs for every outcome, failures included. The draft text, the attachment
			// and the class choice are cleared, and the class goes back to the first entry.
			jurisdPosition = 0;
			spinner_look_jurisdiction.setSelection(jurisdPosition);
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
			// isDismiss is true only if dialogTimeout already closed the dialog. It is cleared
			// afterwards so the next upload starts fresh.
			if (!isDismiss && progressDialog != null) {
				progressDialog.dismiss();
			}
			isDismiss = false;
			et_text.setText(null);
			iv_photo.setImageDrawable(null);
			photoPath = null;
			videoPath = null;
			iv_add_audio.setVisibility(View.VISIBLE);
			iv_photo.setVisibility(View.GONE);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_album);
		Ee.getInstance().addActivity(this);
		ctx = ClassAlbumActivity.this;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Sets up the shared ImageLoader with default settings before any row or preview calls
		// displayImage.
		mLoader.init(ImageLoaderConfiguration.createDefault(this));

		// Shows the launcher icon while loading, for an empty URI or on failure. Images are cached
		// in memory and on disk and decoded as RGB_565 to halve memory per pixel.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// initView must run first because initData uses the views. initData also reads photoPath
		// and videoPath from the intent, and the check below depends on them.
		initView();
		initData();

		// With an attachment in the intent the screen opens in compose mode, so the list is not
		// fetched yet; returning to the list fetches it if mList is still empty.
		if (photoPath == null && videoPath == null) {
			Thread thread = new Thread(new GetParentingInfortion());
			thread.start();
		}
		final RelativeLayout myLayout = (RelativeLayout) findViewById(R.id.ll_whole_layout);
		// Detects the soft keyboard by comparing the root view height with the visible window
		// frame. Example: a root of 1920 px with a visible frame from 75 to 1100 gives 1920 - 1025
		// = 895 > 100, so the keyboard counts as open and the bottom menu is hidden.
		myLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						myLayout.getWindowVisibleDisplayFrame(r);
						int screenHeight = myLayout.getRootView().getHeight();
						int heightDifference = screenHeight - (r.bottom - r.top);
						if (heightDifference > 100) {// 键盘弹出
							ll_menu.setVisibility(View.GONE);
							if (tv_page_title.getText().toString()
									.equals("发布动态")) {

							} else {

							}
						} else { // 键盘关闭
							// When the keyboard closes, the bottom menu comes back only in list
							// mode; in compose mode it stays hidden.
							if (tv_page_title.getText().toString()
									.equals("班级相册"))
								ll_menu.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * 数据初始化
	 */
	@SuppressWarnings("deprecation")
	private void initData() {
		// classIDs and classNames stay parallel, so a spinner index is also an index into classIDs
		// when posting.
		classIDs.addAll(MainActivity.teachClassID);
		classNames.addAll(MainActivity.teachClass);

		// 数据合并，排除重复项
		for (int i = 0; i < MainActivity.principalClassID.size(); i++) {
			// Adds principal classes after the teaching classes, skipping any ID already present;
			// classIDs grows as it goes, so repeats inside the principal list are skipped too.
			// Example: teaching IDs [A, B] and principal IDs [B, C] give [A, B, C], and C's name
			// is appended at the same index.
			boolean isHave = false;
			for (String classID : classIDs) {
				if (classID.equals(MainActivity.principalClassID.get(i))) {
					isHave = true;
				}
			}
			if (!isHave) {
				classIDs.add(MainActivity.principalClassID.get(i));
				classNames.add(MainActivity.principalClass.get(i));
			}
		}

		// The spinner lists classNames, and its selected index becomes jurisdPosition, which
		// ReleaseInfortion uses to pick the receiving class ID.
		ArrayAdapter<String> adapterJurisdiction = new ArrayAdapter<String>(
				ctx, R.layout.list_spinner_home, R.id.tv_home_spinner, classNames);
		spinner_look_jurisdiction.setAdapter(adapterJurisdiction);
		spinner_look_jurisdiction
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(
							AdapterView<?> parent, View view,
							int position, long id) {
						jurisdPosition = position;
					}

					@Override
					public void onNothingSelected(
							AdapterView<?> parent) {

					}
				});

		// Scrolling the list closes an open comment input bar.
		lv_parenting_infotion.setOnScrollListener(new ScrollListener());

		// These extras match what the photo and video buttons send out: the draft text and the
		// class index. When they are absent, the strings are null and jurisdPosition falls back to
		// 1000.
		photoPath = getIntent().getStringExtra("photoPath");
		videoPath = getIntent().getStringExtra("videoPath");
		edittext = getIntent().getStringExtra("edittext");
		// Any value other than the 1000 sentinel means a draft came back, so compose mode opens
		// and the spinner choice is restored.
		jurisdPosition = getIntent().getIntExtra("jurisdPosition", 1000);
		et_text.setText(edittext);
		if (jurisdPosition != 1000) {
			releaseShow();
			if (edittext != null) {
				// Puts the cursor at the end of the restored text.
				et_text.setSelection(edittext.length());
			}
			spinner_look_jurisdiction.setSelection(jurisdPosition);
		}
		// An attachment also forces compose mode and replaces the add button with the preview
		// image.
		if (photoPath != null || videoPath != null) {
			iv_photo.setVisibility(View.VISIBLE);
			iv_add_audio.setVisibility(View.GONE);
			releaseShow();
			if (edittext != null) {
				et_text.setSelection(edittext.length());
			}
			if (photoPath != null) {
				mLoader.displayImage("file://" + photoPath, iv_photo, mOptions);
			} else {
				try {
					// For a video, the preview is a frame taken with getFrameAtTime(). If that
					// fails, the exception is printed and the preview stays empty.
					MediaMetadataRetriever media = new MediaMetadataRetriever();
					media.setDataSource(videoPath);
					Bitmap bitmap = media.getFrameAtTime();
					media.release();
					iv_photo.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A long press on the preview offers to remove the attachment. Clearing both paths
			// makes publishing treat the post as text only.
			iv_photo.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle("是否移除");
					builder.setPositiveButton("是",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									iv_photo.setImageDrawable(null);
									photoPath = null;
									videoPath = null;
									iv_add_audio.setVisibility(View.VISIBLE);
									iv_photo.setVisibility(View.GONE);
								}
							});
					builder.setNegativeButton("否",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}
		// The watcher switches the send-comment button between its bright and dark backgrounds.
		et_comment.addTextChangedListener(new textChanged());
	}

	/**
	 * 抓取界面控件
	 */
	private void initView() {
		tv_return = (TextView) findViewById(R.id.tv_return);
		lv_parenting_infotion = (ListView) findViewById(R.id.lv_parenting_infotion);
		iv_add_infortion = (ImageView) findViewById(R.id.iv_add_infortion);
		tv_page_title = (TextView) findViewById(R.id.tv_page_title);
		tv_release = (TextView) findViewById(R.id.tv_release);
		ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
		ll_release_content = (LinearLayout) findViewById(R.id.ll_release_content);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		ll_whole_layout = (RelativeLayout) findViewById(R.id.ll_whole_layout);

		et_text = (EditText) findViewById(R.id.et_text);
		// Allows multi-line text in the post body; et_comment gets the same below.
		et_text.setSingleLine(false);
		iv_add_audio = (ImageView) findViewById(R.id.iv_add_audio);
		ll_not_click = (LinearLayout) findViewById(R.id.ll_not_click);
		btn_photo = (Button) findViewById(R.id.btn_photo);
		btn_video = (Button) findViewById(R.id.btn_video);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		spinner_look_jurisdiction = (Spinner) findViewById(R.id.spinner_look_jurisdiction);

		ll_input_comment = (LinearLayout) findViewById(R.id.ll_input_comment);
		btn_send_comment = (Button) findViewById(R.id.btn_send_comment);
		et_comment = (EditText) findViewById(R.id.et_comment);
		et_comment.setSingleLine(false);

		bottomTab1 = (LinearLayout) findViewById(R.id.btn1);
		bottomTab2 = (LinearLayout) findViewById(R.id.btn2);
		bottomTab3 = (LinearLayout) findViewById(R.id.btn3);

		// Every clickable view uses this activity as its listener, so all taps go through
		// onClick's switch on the view ID.
		tv_return.setOnClickListener(this);
		iv_add_infortion.setOnClickListener(this);
		tv_release.setOnClickListener(this);
		iv_add_audio.setOnClickListener(this);
		btn_photo.setOnClickListener(this);
		btn_video.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		btn_send_comment.setOnClickListener(this);

		bottomTab1.setOnClickListener(this);
		bottomTab2.setOnClickListener(this);
		bottomTab3.setOnClickListener(this);
	}

	/**
	 * 按键点击事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isBackEvent = false;
		// Only the first back press is handled; repeats from holding the key are not. While the
		// picker overlay is open, back is consumed and does nothing. In compose mode it returns to
		// the list and fetches only if nothing is loaded. In list mode it opens Txl and finishes
		// this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isBackEvent = true;
			if (!isDialog) {
				if (tv_page_title.getText().toString().equals("发布动态")) {
					infortionShow();
					if (mList.size() == 0) {
						Thread thread = new Thread(new GetParentingInfortion());
						thread.start();
					}
				} else {
					Intent intent = new Intent(ctx, Txl.class);
					intent.putExtra("choice", "通讯录");
					startActivity(intent);
					finish();
				}
			}
		}
		// Keys other than back go to the default handling.
		if (!isBackEvent) {
			isBackEvent = super.onKeyDown(keyCode, event);
		}
		return isBackEvent;
	}

	/**
	 * ONCLICK事件
	 */
	@Override
	public void onClick(View view) {
		// The return button follows the same rules as the back key in onKeyDown.
		switch (view.getId()) {
		// 返回按钮（切换界面）
		case R.id.tv_return:
			if (!isDialog) {
				if (tv_page_title.getText().toString().equals("发布动态")) {
					infortionShow();
					if (mList.size() == 0) {
						Thread thread = new Thread(new GetParentingInfortion());
						thread.start();
					}
				} else {
					Intent intent = new Intent(ctx, Txl.class);
					intent.putExtra("choice", "通讯录");
					startActivity(intent);
					finish();
				}
			}
			break;
		// 写动态按钮
		case R.id.iv_add_infortion:
			if (!isDialog) {
				releaseShow();
			}
			break;
		// 发布按钮
		case R.id.tv_release:
			if (!isDialog) {
				String text = et_text.getText().toString();
				// Handles three cases: no text and no attachment shows a toast; text only starts
				// ReleaseInfortion directly; with an attachment the file is uploaded first, and
				// ReturnListener starts publishing once the server accepts it.
				if (photoPath == null && videoPath == null && text.equals("")) {
					Toast.makeText(ctx, "内容为空，请添加内容再发布", Toast.LENGTH_SHORT)
							.show();
				} else if (photoPath == null && videoPath == null) {
					Thread thread = new Thread(new ReleaseInfortion());
					thread.start();
				} else {
					String path;
					if (photoPath == null) {
						path = videoPath;
					} else {
						path = photoPath;
					}
					// A progress dialog with a 20000 ms timeout covers the upload. Either
					// releaseHandler or dialogTimeout closes it.
					dialogShow("请稍等", "正在上传...", 20000);
					TcpUploadFile uploadFile = new TcpUploadFile();
					// The listener is set before clientSend so that the server's reply reaches
					// ReturnListener.
					uploadFile.setReturnListener(new ReturnListener());
					try {
						uploadFile.clientSend(MainActivity.tcpIP,
								MainActivity.uploadFilePort, new File(path));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		// 插入图片按钮
		case R.id.iv_add_audio:
			// This opens the in-layout picker overlay through showDialog, not a system dialog.
			showDialog();
			break;
		// 发送评论
		case R.id.btn_send_comment:
			try {
				if (et_comment.getText().toString() == null
						|| et_comment.getText().toString().length() == 0) {
					Toast.makeText(ctx, "请输入评论文字", Toast.LENGTH_SHORT).show();
				} else {
					// Builds request "83" for the post at itemPosition using the stored account
					// name. requestAndReturn runs inside the click handler; if it throws, result
					// stays 1000 and the failure toast is shown.
					SharedPreferences pref = getSharedPreferences("userInfo",
							Activity.MODE_PRIVATE);
					String accountName = pref.getString("USER_NAME", "");
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("mk", "83");
					map.put("jsid", MainActivity.userID);
					map.put("zh", accountName);
					map.put("publishid", mList.get(itemPosition).getPublishID());
					map.put("pinglunname", MainActivity.teacherName);
					map.put("pingluncontent", et_comment.getText().toString());
					map.put("bs", Ee.getDate());
					int result = 1000;
					try {
						result = new Tool().requestAndReturn(map, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// On success the new comment is added to the local post instead of refetching,
					// so the list keeps its position and shows the comment at once.
					if (result == 0) {
						Toast.makeText(ctx, "评论成功:", Toast.LENGTH_SHORT).show();
						ParentingInfo parentingInfo = mList.get(itemPosition);
						List<CommentInfo> commentList = parentingInfo
								.getCommentList();
						CommentInfo commentInfo = new CommentInfo();
						// The comment's pinglunid is set to the publish ID of the post it belongs
						// to.
						commentInfo.setPinglunid(mList.get(itemPosition)
								.getPublishID());
						commentInfo.setPinglunuserid(MainActivity.userID);
						commentInfo.setPinglunname(MainActivity.teacherName);
						commentInfo.setPinglunzh(accountName);
						commentInfo.setPingluntime(Ee.getDate());
						commentInfo.setPingluncontent(et_comment.getText()
								.toString());
						commentList.add(commentInfo);
						parentingInfo.setCommentList(commentList);
						mList.set(itemPosition, parentingInfo);
						mAdapter.notifyDataSetChanged();
						lv_parenting_infotion.setSelection(itemPosition);
						// Closes the comment bar and keyboard once the comment is sent.
						if (isOpen) {
							et_comment.clearFocus();
							imm.hideSoftInputFromWindow(
									et_comment.getWindowToken(), 0);
							ll_input_comment.setVisibility(View.GONE);
							isOpen = false;
						}
					} else {
						Toast.makeText(ctx, "评论失败，请重试", Toast.LENGTH_SHORT)
								.show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		// 拍摄照片按钮
		case R.id.btn_photo:
			// Closes the overlay and passes the draft text and class index to PhotoActivity, with
			// a "choice" extra naming this screen.
			cancelDialog();
			Intent intent = new Intent(ctx, PhotoActivity.class);
			intent.putExtra("choice", "ClassAlbumActivity");
			intent.putExtra("edittext", et_text.getText().toString());
			intent.putExtra("jurisdPosition", jurisdPosition);
			startActivity(intent);
			break;
		// 拍摄视频按钮
		case R.id.btn_video:
			cancelDialog();
			// Does the same as the photo button, but opens VideoActivity.
			Intent intents = new Intent(ctx, VideoActivity.class);
			intents.putExtra("choice", "ClassAlbumActivity");
			intents.putExtra("edittext", et_text.getText().toString());
			intents.putExtra("jurisdPosition", jurisdPosition);
			startActivity(intents);
			break;
		// 取消按钮
		case R.id.btn_cancel:
			cancelDialog();
			break;
		// 底部菜单第一个按钮
		case R.id.btn1:
			// The bottom tabs open other screens without finishing this one.
			startActivity(new Intent(ctx, Xxzx.class));
			break;
		// 底部菜单第二个按钮
		case R.id.btn2:
			startActivity(new Intent(ctx, Txl.class));
			break;
		// 底部菜单第三个按钮
		case R.id.btn3:
			startActivity(new Intent(ctx, Fwzx.class));
			break;
		}
	}

	/**
	 * 显示选择图片/视频的菜单
	 */
	private void showDialog() {
		// Shows the ll_not_click overlay and locks the text field; isDialog makes the other
		// buttons ignore taps until cancelDialog runs.
		ll_not_click.setVisibility(View.VISIBLE);
		iv_add_audio.setVisibility(View.GONE);
		isDialog = true;
		et_text.setEnabled(false);
	}

	/**
	 * 关闭选择图片/视频的菜单
	 */
	private void cancelDialog() {
		// Undoes showDialog: hides the overlay, brings back the add button and unlocks the text
		// field.
		ll_not_click.setVisibility(View.GONE);
		iv_add_audio.setVisibility(View.VISIBLE);
		isDialog = false;
		et_text.setEnabled(true);
	}

	/**
	 * 显示动态信息界面
	 */
	private void infortionShow() {
		// Switches to list mode. The title set here is the text that onKeyDown, onClick and the
		// keyboard listener compare against to tell the modes apart.
		tv_page_title.setText("班级相册");
		ll_whole_layout.setBackgroundColor(Color.WHITE);
		tv_release.setVisibility(View.GONE);
		iv_add_infortion.setVisibility(View.VISIBLE);
		lv_parenting_infotion.setVisibility(View.VISIBLE);
		ll_release_content.setVisibility(View.GONE);
		ll_menu.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示写发布内容界面
	 */
	private void releaseShow() {
		// Switches to compose mode and also closes any open comment bar and keyboard, so isOpen is
		// false afterwards.
		tv_page_title.setText("发布动态");
		ll_whole_layout.setBackgroundColor(0xFFEFECE7);
		iv_add_infortion.setVisibility(View.GONE);
		lv_parenting_infotion.setVisibility(View.GONE);
		ll_menu.setVisibility(View.GONE);
		tv_release.setVisibility(View.VISIBLE);
		ll_release_content.setVisibility(View.VISIBLE);
		et_comment.clearFocus();
		imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
		ll_input_comment.setVisibility(View.GONE);
		isOpen = false;
	}

	/**
	 * ProgressDialog销毁时间为outtime,(毫秒)
	 */
	private void dialogShow(String title, String dialog, int outtime) {
		// Each call posts dialogTimeout again; releaseHandler's removeCallbacks drops every
		// pending copy. isDismiss is reset so a new upload does not inherit an earlier timeout.
		progressDialog = ProgressDialog.show(ctx, title, dialog);
		isDismiss = false;
		dialogHandler.postDelayed(dialogTimeout, outtime);
	}

	/**
	 * 解析动态列表XML数据
	 * 
	 * @param XmlStr
	 *            XML字符串
	 */
	private List<ParentingInfo> analysisParentingData(String XmlStr) {
		// Parses with ParentingInfoAnalytical as the SAX content handler and returns its collected
		// list. Any parser or handler exception returns null, which infortionHandler reports as a
		// network problem.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		ParentingInfoAnalytical analysis = new ParentingInfoAnalytical();
		try {
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(analysis);
			reader.parse(new InputSource(new StringReader(XmlStr)));
		} catch (Exception e) {
			System.out.println("解析数据错误：" + e.getMessage());
			return null;
		}
		return analysis.getData();
	}

	/**
	 * Measures each row from the adapter with unconstrained specs and sets the list height to the
	 * sum of the rows plus count - 1 dividers. Example: 3 rows of 120 px with a 2 px divider give
	 * 360 + 2 * 2 = 364 px.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * Loads the URL in the same WebView and returns true to mark the load as handled.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	/**
	 * 动态信息适配器
	 * 
	 */
	class ParentingAdapter extends BaseAdapter {

		/**
		 * The row count follows mList, which infortionHandler replaces before binding the adapter
		 * again.
		 */
		@Override
		public int getCount() {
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

		/**
		 * Reuses recycled rows through ViewHolder. Every listener is created again on each bind,
		 * so it captures this row's position and info rather than a previous row's.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			try {
				final ParentingInfo info = mList.get(position);
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = LayoutInflater.from(ctx).inflate(
							R.layout.item_parenting_infortion, null);
					holder.ll_item_layout = (LinearLayout) convertView
							.findViewById(R.id.ll_item_layout);
					holder.iv_comment = (ImageView) convertView
							.findViewById(R.id.iv_comment);
					holder.ll_item = (LinearLayout) convertView
							.findViewById(R.id.ll_item);
					holder.mWebView = (WebView) convertView
							.findViewById(R.id.web_photo);
					holder.item_iv_photo = (ImageView) convertView
							.findViewById(R.id.iv_photo);
					holder.fl_photo = (FrameLayout) convertView
							.findViewById(R.id.fl_photo);
					holder.iv_play_icon = (ImageView) convertView
							.findViewById(R.id.iv_play_icon);
					holder.iv_delete = (ImageView) convertView
							.findViewById(R.id.iv_delete);
					holder.tv_name = (TextView) convertView
							.findViewById(R.id.tv_name);
					holder.tv_content = (TextView) convertView
							.findViewById(R.id.tv_content);
					holder.tv_date = (TextView) convertView
							.findViewById(R.id.tv_date);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				try {
					// The delete icon shows only on posts published by the current user's ID.
					if (info.getPublishmanID().equals(MainActivity.userID)) {
						holder.iv_delete.setVisibility(View.VISIBLE);
					} else {
						holder.iv_delete.setVisibility(View.GONE);
					}
					// Publish type 0 is a photo and 1 is a video with a play icon. Any type other
					// than 0, 1 and 2 hides all media views.
					if (info.getPublishtype() == 0) {
						holder.iv_play_icon.setVisibility(View.GONE);
						holder.fl_photo.setVisibility(View.VISIBLE);
						holder.mWebView.setVisibility(View.GONE);

						// The first bind of a photo post downloads the file into Temporary/Photo
						// on this thread. The local path is then stored on the ParentingInfo, so
						// later binds reuse it. The file name is built from
						// Ee.removeSymbol(Ee.getDate()) plus the item's URLtype.
						if (info.getPhotoPath() != null) {
							mLoader.displayImage(
									"file://" + info.getPhotoPath(),
									holder.item_iv_photo, mOptions);
						} else {
							// Remote address: Ee.FileAdress followed by the item's url, a dot and
							// its URLtype. Example: url "abc" with URLtype "jpg" gives the prefix
							// plus "abc.jpg".
							String url = Ee.FileAdress + info.getUrl()
									+ "." + info.getURLtype();
							try {
								// The flag is set before the download, so onDestroy clears the
								// Temporary folder even if this download fails.
								isHaveTemporary = true;
								String photoPath = new Tool().downloadFileSave(
										"Temporary/Photo", Ee
												.removeSymbol(Ee
														.getDate())
												+ "."
												+ info.getURLtype(), url);
								ParentingInfo parentingInfo = mList
										.get(position);
								parentingInfo.setPhotoPath(photoPath);
								mList.set(position, parentingInfo);
								mLoader.displayImage("file://" + photoPath,
										holder.item_iv_photo, mOptions);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					} else if (info.getPublishtype() == 1) {
						holder.fl_photo.setVisibility(View.VISIBLE);
						holder.mWebView.setVisibility(View.GONE);
						holder.iv_play_icon.setVisibility(View.VISIBLE);
						// Video files are always fetched with a .mp4 extension. After the first
						// download, the frame and the local path are stored on the ParentingInfo,
						// and info.getBitmap() skips the download on later binds.
						String url = Ee.FileAdress + info.getUrl()
								+ ".mp4";
						if (info.getBitmap() != null) {
							holder.item_iv_photo
									.setImageBitmap(info.getBitmap());
						} else {
							try {
								isHaveTemporary = true;
								String videoPath = new Tool().downloadFileSave(
										"Temporary/Video", Ee
												.removeSymbol(Ee
														.getDate()) + ".mp4",
										url);
								MediaMetadataRetriever media = new MediaMetadataRetriever();
								media.setDataSource(videoPath);
								Bitmap bitmap = media.getFrameAtTime();
								media.release();
								ParentingInfo parentingInfo = mList
										.get(position);
								parentingInfo.setVideoPath(videoPath);
								parentingInfo.setBitmap(bitmap);
								mList.set(position, parentingInfo);
								holder.item_iv_photo.setImageBitmap(bitmap);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if (info.getPublishtype() == 2) {

					} else {
						holder.iv_play_icon.setVisibility(View.GONE);
						holder.fl_photo.setVisibility(View.GONE);
						holder.mWebView.setVisibility(View.GONE);
					}
					holder.tv_name.setText(info.getPublishman());
					holder.tv_content.setText(info.getContent());
					// Posts with null content hide the text view, so recycled rows do not show
					// stale space.
					if (info.getContent() == null) {
						holder.tv_content.setVisibility(View.GONE);
					} else {
						holder.tv_content.setVisibility(View.VISIBLE);
					}
					holder.tv_date.setText(info.getPublishtime());
					// Comment rows are rebuilt from scratch on each bind. removeAllViews stops a
					// recycled row from keeping or duplicating another post's comments.
					if (info.getCommentList().size() == 0) {
						holder.ll_item_layout.setVisibility(View.GONE);
					} else {
						holder.ll_item_layout.setVisibility(View.VISIBLE);
						holder.ll_item_layout.removeAllViews();
						List<CommentInfo> commentList = info.getCommentList();
						for (CommentInfo commentInfo : commentList) {
							View itemView = LayoutInflater.from(ctx).inflate(
									R.layout.item_parenting_comment, null);
							TextView tv_comment_name = (TextView) itemView
									.findViewById(R.id.tv_comment_name);
							TextView tv_comment_content = (TextView) itemView
									.findViewById(R.id.tv_comment_content);
							tv_comment_name.setText(commentInfo.getPinglunname() + "：");
							tv_comment_content.setText(commentInfo
									.getPingluncontent());
							holder.ll_item_layout.addView(itemView);
						}
					}

					// A tap opens the magnifier for a photo or the player for a video, using the
					// local path stored during binding; that path is still null if the download
					// failed.
					holder.item_iv_photo.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (info.getPublishtype() == 0) {
								Intent intent = new Intent(ctx,
										ImageMagnificationActivity.class);
								intent.putExtra("choice", "ClassAlbumActivity");
								intent.putExtra("file", info.getPhotoPath());
								startActivity(intent);
							} else if (info.getPublishtype() == 1) {
								Intent intent = new Intent(ctx,
										PlayVideoActivity.class);
								intent.putExtra("PlayVideo",
										info.getVideoPath());
								startActivity(intent);
							}
						}
					});

					// Records which post is being commented on for the send button, hides the
					// bottom menu, shows the input bar and forces the keyboard open.
					holder.iv_comment.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							itemPosition = position;
							ll_menu.setVisibility(View.GONE);
							ll_input_comment.setVisibility(View.VISIBLE);
							et_comment.requestFocus();
							imm.showSoftInput(et_comment, InputMethodManager.SHOW_FORCED);
							isOpen = true;
						}
					});
					// A touch on the row closes an open comment bar. Returning false lets the
					// touch continue to the row's children and click handling.
					holder.ll_item.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								if (isOpen) {
									et_comment.clearFocus();
									imm.hideSoftInputFromWindow(
											v.getWindowToken(), 0);
									ll_input_comment.setVisibility(View.GONE);
									isOpen = false;
								}
							} else if (event.getAction() == MotionEvent.ACTION_UP) {

							} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

							}
							return false;
						}
					});
					// Delete asks for confirmation, then sends request "82" with the publisher ID
					// and publish ID. Only a result of 0 removes the post locally and scrolls to
					// the row before it.
					holder.iv_delete
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (isOpen) {
										et_comment.clearFocus();
										imm.hideSoftInputFromWindow(
												v.getWindowToken(), 0);
										ll_input_comment.setVisibility(View.GONE);
										isOpen = false;
									}
									AlertDialog.Builder builder = new AlertDialog.Builder(
											ctx);
									builder.setTitle("是否删除动态？");
									builder.setPositiveButton("是",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													HashMap<String, String> map = new HashMap<String, String>();
													map.put("mk", "82");
													map.put("jsid",
															info.getPublishmanID());
													map.put("publishid",
															info.getPublishID());
													map.put("bs", Ee
															.getDate());
													int result = 1000;
													try {
														result = new Tool()
																.requestAndReturn(map,
																		true);
													} catch (Exception e) {
														e.printStackTrace();
													}
													if (result == 0) {
														Toast.makeText(ctx,
																"删除成功:",
																Toast.LENGTH_SHORT)
																.show();
														mList.remove(position);
														mAdapter.notifyDataSetChanged();
														lv_parenting_infotion
																.invalidate();
														if (mList.size() != 0) {
															lv_parenting_infotion
																	.setSelection(position - 1);
														}
													} else {
														Toast.makeText(ctx,
																"删除失败，请重试",
																Toast.LENGTH_SHORT)
																.show();
													}
												}
											});
									builder.setNegativeButton("否",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									builder.create().show();
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Holds the looked-up child views of one row, stored as the row's tag. This file only ever
	 * hides mWebView.
	 */
	public class ViewHolder {
		public LinearLayout ll_item;
		public FrameLayout fl_photo;
		public ImageView iv_play_icon, iv_delete, item_iv_photo, iv_comment;
		public TextView tv_name, tv_content, tv_date;
		public LinearLayout ll_item_layout;
		public WebView mWebView;
	}

	/**
	 * 判断是否上传成功的监听类
	 * 
	 */
	class ReturnListener implements
			com.example.teach.tool.TcpUploadFile.ServiceReturnListener {
		@Override
		public void onReturn(String string) {
			// The reply must begin with "result" and continue with the code: "result0" starts
			// publishing. Any other reply starts nothing, so the progress dialog stays open until
			// dialogTimeout closes it.
			if (string.subSequence(0, 6).equals("result")) {
				if (string.substring(6).equals("0")) {
					Thread thread = new Thread(new ReleaseInfortion());
					thread.start();
				}
			}
		}
	}

	/**
	 * 上传动态
	 * 
	 */
	class ReleaseInfortion implements Runnable {

		/**
		 * Runs on a worker thread and builds request "80", posting a code to releaseHandler. A
		 * failure while building sends 1001; no reply sends 1000; otherwise Tool.analysisData's
		 * code is sent.
		 */
		@Override
		public void run() {
			android.os.Message msg = releaseHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			String fileName;
			String fileType;
			try {
				SharedPreferences pref = getSharedPreferences("userInfo",
						Activity.MODE_PRIVATE);
				String accountName = pref.getString("USER_NAME", "");
				fileName = "";
				fileType = "";
				map.put("mk", "80");
				map.put("zh", accountName);
				map.put("jsid", MainActivity.userID);
				map.put("publishman", MainActivity.teacherName);
				// Text-only posts send an empty publishtype, url and URLtype. For an attachment,
				// the file name and extension come from the path. Example: "/sdcard/DCIM/a1.jpg"
				// gives url "a1" and URLtype "jpg", and publishtype is "0" for a photo or "1" for
				// a video.
				if (photoPath == null && videoPath == null) {
					map.put("publishtype", "");
				} else if (videoPath == null) {
					map.put("publishtype", "0");
					fileName = photoPath.substring(photoPath.lastIndexOf("/") + 1,
							photoPath.lastIndexOf("."));
					fileType = photoPath.substring(photoPath.lastIndexOf(".") + 1,
							photoPath.length());
				} else if (photoPath == null) {
					map.put("publishtype", "1");
					fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1,
							videoPath.lastIndexOf("."));
					fileType = videoPath.substring(videoPath.lastIndexOf(".") + 1,
							videoPath.length());
				}
				if (et_text.getText().toString() == null) {
					map.put("content", "");
				} else {
					map.put("content", et_text.getText().toString());
				}
				map.put("url", fileName);
				map.put("URLtype", fileType);
				// jurisdPosition must be a valid index into classIDs here.
				map.put("reciveroleid", classIDs.get(jurisdPosition));
				map.put("bs", Ee.getDate());
			} catch (Exception e) {
				System.out.println("班级相册上传数据错误");
				e.printStackTrace();
				msg.arg1 = 1001;
				msg.sendToTarget();
				return;
			}
			String data = null;
			try {
				// A send exception leaves data null, which becomes code 1000 below.
				data = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (data != null) {
				msg.arg1 = Tool.analysisData(data);
			} else {
				msg.arg1 = 1000;
			}
			msg.sendToTarget();
		}

	}

	/**
	 * 获取动态列表
	 * 
	 */
	class GetParentingInfortion implements Runnable {

		/**
		 * Runs on a worker thread and sends request "81" with the user ID. The reply is parsed
		 * here, off the main thread. msg.obj ends up null if sending fails, no data comes back or
		 * parsing fails.
		 */
		@Override
		public void run() {
			String data;
			android.os.Message msg = infortionHandler.obtainMessage();
			HashMap<String, String> map = new HashMap<String, String>();
			try {
				map.put("mk", "81");
				map.put("jsid", MainActivity.userID);
				map.put("bs", Ee.getDate());
			} catch (Exception e) {
				msg.obj = null;
			}
			data = null;
			try {
				data = TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				msg.obj = null;
			}
			if (data != null) {
				msg.obj = analysisParentingData(data);
			} else {
				msg.obj = null;
			}
			msg.sendToTarget();
		}

	}

	/**
	 * 列表滚动时收起评论输入框
	 * 
	 */
	class ScrollListener implements OnScrollListener {

		/**
		 * Only changes of scroll state matter here; scroll positions are ignored.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any scroll state change, including the start of a scroll, closes an open comment bar
			// and its keyboard.
			if (isOpen) {
				et_comment.clearFocus();
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				ll_input_comment.setVisibility(View.GONE);
				isOpen = false;
			}
		}

	}

	/**
	 * 判断输入框是否为空
	 * 
	 */
	class textChanged implements TextWatcher {

		int touch_flag = 0;

		@Override
		public void afterTextChanged(Editable s) {
			// Sets adjust-resize after every edit so the window shrinks above the keyboard instead
			// of covering the input bar.
			getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// Every edit first turns the button bright in beforeTextChanged; it goes dark here
			// only when the text is empty. Example: deleting the last character makes it bright,
			// then dark.
			if (s == null || s.length() == 0) {
				btn_send_comment
						.setBackgroundResource(R.drawable.send_comment_button_dark);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int before) {
			btn_send_comment
					.setBackgroundResource(R.drawable.send_comment_button_bright);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}

	@Override
	protected void onDestroy() {
		// Removes the Temporary folder under Ee.path only if getView downloaded anything during
		// this activity's life, and does so before the superclass teardown.
		if (isHaveTemporary) {
			DataCleanManager.deleteFile(ctx,
					new File(Ee.path + "/Temporary"));
		}
		super.onDestroy();
	}

	private class MyWebViewClient extends WebViewClient {

		/**
		 * Stores the URL in urlstr and returns false so the WebView loads it itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			urlstr = url;
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Leaves error handling to the default WebViewClient behaviour.
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	class MyDownloadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads are handed to another app through ACTION_VIEW on the download URL.
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			startActivity(intent);
		}
	}
}
