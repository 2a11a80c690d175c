package com.example.teach.tool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * 异步下载图片：execute(图片地址, ImageView)，按屏幕宽高缩小后显示在控件上，get() 取得图片
 */
public class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {

	private ImageView imageView;
	private int displayWidth;
	private int displayHeight;

	public void setDisplayWidth(int width) {
		displayWidth = width;
	}

	public void setDisplayHeight(int height) {
		displayHeight = height;
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		String url = (String) params[0];
		imageView = (ImageView) params[1];
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4 * 1024];
			int len;
			try {
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			byte[] data = out.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sampleSize = 1;
			if (displayWidth > 0 && displayHeight > 0) {
				while (options.outWidth / (sampleSize * 2) >= displayWidth
						&& options.outHeight / (sampleSize * 2) >= displayHeight) {
					sampleSize *= 2;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null && imageView != null) {
			imageView.setImageBitmap(result);
		}
	}
}
