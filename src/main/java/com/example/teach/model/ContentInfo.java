/*
 * Serializable piece of content with a type, text and video path. The bitmap is transient, so Java
 * serialization skips it and it reads back as null. GrowthRingInfo keeps a list of these.
 */
package com.example.teach.model;

import android.graphics.Bitmap;
import java.io.Serializable;

public class ContentInfo implements Serializable {
	String type;
	String content;
	String videoPath;
	transient Bitmap bitmap;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getVideoPath() {
		return videoPath;
	}
	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
