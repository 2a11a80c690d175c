/*
 * Plays the video whose location arrives in the "PlayVideo" intent extra, using a MediaController
 * for playback controls.
 */
package com.example.teach;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * 播放传入路径的视频
 */
public class PlayVideoActivity extends Activity{
	private VideoView videoview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_video);
		
		//添加Activity到堆栈
		Ee.getInstance().addActivity(this);
		
		String path = getIntent().getStringExtra("PlayVideo");
		// initView must run before playVideo, because playVideo uses the VideoView that initView
		// assigns.
		initView();
		playVideo(path);
	}
	
	private void initView() {
		videoview = (VideoView) findViewById(R.id.id_videoview);
	}
	
	/**
	 *	播放视频
	 */
	private void playVideo(String path){
		//把一个视频源丢给一个控制器,MediaController：负责管理好一个视频的播放
		MediaController mc = new MediaController(this);
		
		//VideoView:管理好一个VideoView里面的所有方法
		videoview.setMediaController(mc);
		videoview.setVideoURI(Uri.parse(path));//把视频地址丢给videoview开始工作			
		// The source must be set before start() so that playback has a stream to open.
		videoview.start();
		videoview.requestFocus();//videoview拿到焦点
	}
}
