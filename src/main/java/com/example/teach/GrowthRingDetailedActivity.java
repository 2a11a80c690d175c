/*
 * Shows one GrowthRingInfo item taken from the launching Intent: its title, author, date, an
 * optional synopsis, and a list of content entries drawn by the inner adapter. The "choice" extra
 * sets the heading, picks the folder that videos are downloaded into, and is passed back when the
 * return button opens GrowthRingActivity. Each row is drawn as text, as a jpg/png image fetched
 * over HTTP, or as an mp4 downloaded and shown by its first frame. Fetched bitmaps are stored on
 * the entry so later getView calls reuse them.
 */
package com.example.teach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.teach.model.ContentInfo;
import com.example.teach.model.GrowthRingInfo;
import com.example.teach.tool.Tool;

public class GrowthRingDetailedActivity extends Activity implements View.OnClickListener{
	private Context ctx;
	private TextView tv_activity_title,tv_return,tv_title,tv_author,tv_date,tv_synopsis;
	private ListView lv_addedService_listview;
	/**
	 * Replaced in initData by the Intent extra; the adapter reads this field on every call rather
	 * than keeping its own reference.
	 */
	private GrowthRingInfo mInfo = new GrowthRingInfo();
	/**
	 * Only "SchoolStyle" changes behaviour: the heading text and the video download folder.
	 */
	private String choice = null;
	private listViewAdapter mAdapter = new listViewAdapter();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_growth_ring_detailed);
		Ee.getInstance().addActivity(this);
		ctx = this;
		// Views must be found first because initData writes text into them.
		initView();
		initData();
	}
	/**   
	 * @Description: 初始化数据  
	 */
	private void initData() {
		choice = getIntent().getStringExtra("choice");
		// The "Info" extra must hold a GrowthRingInfo, or the cast fails.
		mInfo = (GrowthRingInfo) getIntent().getSerializableExtra("Info");
		tv_title.setText(mInfo.getBt());
		tv_author.setText(mInfo.getAuthor());
		tv_date.setText(mInfo.getDate());
		if ("SchoolStyle".equals(choice)) {
			tv_activity_title.setText("学校风采");
		}
		// The synopsis view is made visible only when there is text for it; otherwise it keeps its
		// layout visibility.
		if (mInfo.getJj() != null) {
			tv_synopsis.setVisibility(View.VISIBLE);
			tv_synopsis.setText(mInfo.getJj());
		}
		// Attached only after mInfo is replaced, so the row count comes from the passed item, not
		// the empty default.
		lv_addedService_listview.setAdapter(mAdapter);
	}
	/**   
	 * @Description: 初始化控件  
	 */
	private void initView() {
		tv_activity_title = (TextView)findViewById(R.id.tv_activity_title);
		tv_return = (TextView) findViewById(R.id.tv_return);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.getPaint().setFakeBoldText(true); // 加粗
		tv_author = (TextView)findViewById(R.id.tv_author);
		tv_date = (TextView)findViewById(R.id.tv_date);
		lv_addedService_listview = (ListView)findViewById(R.id.lv_addedService_listview);
		tv_synopsis = (TextView)findViewById(R.id.tv_synopsis);
		
		tv_return.setOnClickListener(this);
	}
	/** 
	 * 界面按钮设置 
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_return:
			Intent mIntent = new Intent(ctx,GrowthRingActivity.class);
			// Handing choice back lets the list screen reopen in the same mode.
			mIntent.putExtra("choice", choice);
			startActivity(mIntent);
			break;
		}
	}
	class listViewAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mInfo.getContentList().size();
		}
		@Override
		public Object getItem(int position) {
			return mInfo.getContentList().get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.item_listview_value_added_service, null);
			}
			// This local mInfo shadows the outer field; the outer item is reached through the
			// qualified name.
			final ContentInfo mInfo = GrowthRingDetailedActivity.this.mInfo.getContentList().get(position);
			TextView tv_content = (TextView)convertView.findViewById(R.id.tv_content);
			ImageView iv_content = (ImageView)convertView.findViewById(R.id.iv_content);
			String content = mInfo.getContent();
			// Takes the text after the last dot, e.g. "pics/a.b.png" gives "png"; with no dot,
			// lastIndexOf returns -1, so the whole string is used.
			final String suffix = content.substring(content.lastIndexOf(".") + 1, content.length());
			// The type is checked before the suffix, so a text entry ending in ".jpg" is still
			// shown as text.
			if (mInfo.getType().equals("text")) {
				iv_content.setVisibility(View.GONE);
				tv_content.setText(mInfo.getContent());
			}else if(suffix.equals("jpg")|| suffix.equals("png")){
				iv_content.setVisibility(View.VISIBLE);
				tv_content.setText("");
				if (mInfo.getBitmap() != null) {
					iv_content.setImageBitmap(mInfo.getBitmap());
				}else{
					try {
						if (!mInfo.getContent().contains("http://")) {
							mInfo.setContent("http://" + MainActivity.tcpIP + "/imagedata/schoolImages/"+mInfo.getContent());
						}
						Bitmap bitmap = new Tool().getHttpBitmap(mInfo.getContent());
						iv_content.setImageBitmap(bitmap);
						// Caching the bitmap on the entry avoids fetching it again when the row is
						// redrawn.
						mInfo.setBitmap(bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if(suffix.equals("mp4")){
				iv_content.setVisibility(View.VISIBLE);
				tv_content.setText("");
				if (mInfo.getBitmap() != null) {
					iv_content.setImageBitmap(mInfo.getBitmap());
				}else{
					try {
						String path = "TemporaryGrowthRing";
						if ("SchoolStyle".equals(choice)) {
							path = "TemporarySchoolStyle";
						}
						// The returned string is the local file path that the frame retriever
						// reads from.
						String uri =  new Tool().downloadFileSave(path, Ee.removeSymbol(Ee.getDate())+".mp4", mInfo.getContent());
						MediaMetadataRetriever media=new MediaMetadataRetriever();
						Bitmap bitmap;
						try {
							media.setDataSource(uri);
							bitmap= media.getFrameAtTime();
						} finally {
							media.release();
						}
						// This is the same list element as the local mInfo; storing the video path
						// here is what the click handler later reads.
						ContentInfo setInfo = GrowthRingDetailedActivity.this.mInfo.getContentList().get(position);
						setInfo.setVideoPath(uri);
						setInfo.setBitmap(bitmap);
						GrowthRingDetailedActivity.this.mInfo.getContentList().set(position, setInfo);
						iv_content.setImageBitmap(bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// A new listener replaces the old one on every bind; only mp4 rows react to a tap.
			iv_content.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (suffix.equals("mp4")) {
						Intent mIntent = new Intent(ctx,PlayVideoActivity.class);
						// The path is set only after a successful download, so it can be null if
						// that failed.
						mIntent.putExtra("PlayVideo",mInfo.getVideoPath());
						startActivity(mIntent);
					}
				}
			});
			return convertView;
		}
	}
}
