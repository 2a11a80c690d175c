package com.example.teach.tool;

import java.io.File;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 小视频录制控件：预览摄像头，record() 开始录像到文件，stop() 结束。
 * (Compile-level skeleton; its behaviour is written later.)
 */
public class MovieRecorderView extends LinearLayout {

	/** 录制到最长时间时的回调 */
	public interface OnRecordFinishListener {
		void onRecordFinish();
	}

	private File mVecordFile;
	private int mTimeCount;

	public MovieRecorderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MovieRecorderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void record(OnRecordFinishListener onRecordFinishListener) {
	}

	public void stop() {
	}

	public int getTimeCount() {
		return mTimeCount;
	}

	public File getmVecordFile() {
		return mVecordFile;
	}
}
