package com.example.teach.tool;

import java.io.File;
import java.io.IOException;

import android.content.Context;
import android.content.res.TypedArray;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.example.teach.R;

/**
 * 小视频录制控件：预览摄像头，record() 开始录像到文件，stop() 结束。
 * 属性见 R.styleable.MovieRecorderView：is_open_camera 有预览界面时即打开摄像头，
 * record_max_time 最长录制秒数，width/height 视频尺寸。
 * 视频存放在 YoungTeach/SendVideo，每次录制一个新的 .mp4 文件；getTimeCount() 为已录制的秒数。
 */
public class MovieRecorderView extends LinearLayout implements MediaRecorder.OnErrorListener {

	/** 录制到最长时间时的回调 */
	public interface OnRecordFinishListener {
		void onRecordFinish();
	}

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private ProgressBar mProgressBar;			// 录制进度，单位秒
	private MediaRecorder mMediaRecorder;
	private Camera mCamera;
	private Handler mHandler = new Handler();	// 每秒计时
	private OnRecordFinishListener mOnRecordFinishListener;
	private int mWidth;						// 视频宽度
	private int mHeight;					// 视频高度
	private boolean isOpenCamera;			// 预览界面创建时是否打开摄像头
	private int mRecordMaxTime;				// 最长录制时间（秒）
	private File mVecordFile;
	private int mTimeCount;

	public MovieRecorderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MovieRecorderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MovieRecorderView, defStyle, 0);
		mWidth = a.getInteger(R.styleable.MovieRecorderView_width, 320);
		mHeight = a.getInteger(R.styleable.MovieRecorderView_height, 240);
		isOpenCamera = a.getBoolean(R.styleable.MovieRecorderView_is_open_camera, true);
		mRecordMaxTime = a.getInteger(R.styleable.MovieRecorderView_record_max_time, 10);
		a.recycle();

		LayoutInflater.from(context).inflate(R.layout.movie_recorder_view, this);
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceview);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mProgressBar.setMax(mRecordMaxTime);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(new CustomCallBack());
	}

	/** 预览界面创建时打开摄像头，销毁时释放 */
	private class CustomCallBack implements SurfaceHolder.Callback {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (isOpenCamera) {
				try {
					initCamera();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			stop();
		}
	}

	/** 打开摄像头并开始预览；解锁后交给 MediaRecorder 使用 */
	private void initCamera() throws IOException {
		freeCameraResource();
		mCamera = Camera.open();
		if (mCamera == null) {
			return;
		}
		mCamera.setDisplayOrientation(90);
		mCamera.setPreviewDisplay(mSurfaceHolder);
		mCamera.startPreview();
		mCamera.unlock();
	}

	private void freeCameraResource() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.lock();
			mCamera.release();
			mCamera = null;
		}
	}

	/** 在 YoungTeach/SendVideo 下新建本次录制的文件 */
	private void createRecordFile() throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory() + "/YoungTeach/SendVideo");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		mVecordFile = File.createTempFile("VID", ".mp4", dir);
	}

	private void initRecord() throws IOException {
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setCamera(mCamera);
		mMediaRecorder.setOnErrorListener(this);
		mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setVideoSize(mWidth, mHeight);
		mMediaRecorder.setVideoEncodingBitRate(1024 * 1024);
		mMediaRecorder.setOrientationHint(90);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setOutputFile(mVecordFile.getAbsolutePath());
		mMediaRecorder.prepare();
		mMediaRecorder.start();
	}

	/** 开始录制到新文件，每秒计时，到最长时间时停止并回调 */
	public void record(OnRecordFinishListener onRecordFinishListener) {
		mOnRecordFinishListener = onRecordFinishListener;
		stop();
		mVecordFile = null;
		try {
			createRecordFile();
			initCamera();
			initRecord();
			mTimeCount = 0;
			mHandler.postDelayed(mTimer, 1000);
		} catch (Exception e) {
			e.printStackTrace();
			stop();
			mTimeCount = 0;
			if (mVecordFile != null) {
				mVecordFile.delete();
				mVecordFile = null;
			}
		}
	}

	private Runnable mTimer = new Runnable() {
		@Override
		public void run() {
			mTimeCount++;
			mProgressBar.setProgress(mTimeCount);
			if (mTimeCount >= mRecordMaxTime) {
				stop();
				if (mOnRecordFinishListener != null) {
					mOnRecordFinishListener.onRecordFinish();
				}
			} else {
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	/** 停止录制，文件保留；没有在录制时也可调用 */
	public void stop() {
		mHandler.removeCallbacks(mTimer);
		mProgressBar.setProgress(0);
		if (mMediaRecorder != null) {
			mMediaRecorder.setOnErrorListener(null);
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		freeCameraResource();
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		try {
			if (mr != null) {
				mr.reset();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 当前（或上一次）录制的秒数 */
	public int getTimeCount() {
		return mTimeCount;
	}

	/** 当前（或上一次）录制的视频文件 */
	public File getmVecordFile() {
		return mVecordFile;
	}
}
