/*
 * A posted item: who published it and when, its text, an attachment url with its extension, local
 * photo and video paths, a decoded bitmap and a list of CommentInfo. It implements Comparator over
 * its own type, so any instance can serve as the comparator that sorts items newest first by
 * publishtime.
 */
package com.example.teach.model;

import android.graphics.Bitmap;
import java.util.Comparator;
import java.util.List;

public class ParentingInfo implements Comparator<ParentingInfo> {
	String publishID;
	/**
	 * Initialized here rather than left at 0, so an item whose type is never set does not fall in
	 * the 0 case.
	 */
	int publishtype = 1000;// 0图片 1视频 2不显示 其他只有文字；元素为空时解析器不设置，按只有文字显示
	String publishman;
	String publishmanID;
	String publishtime;
	String content;
	String url;
	String URLtype;// url的扩展名
	String photoPath;
	String videoPath;
	/**
	 * Not transient, and the class is not Serializable.
	 */
	Bitmap bitmap;
	List<CommentInfo> commentList;

	public String getPublishID() {
		return publishID;
	}
	public void setPublishID(String publishID) {
		this.publishID = publishID;
	}
	public int getPublishtype() {
		return publishtype;
	}
	public void setPublishtype(int publishtype) {
		this.publishtype = publishtype;
	}
	public String getPublishman() {
		return publishman;
	}
	public void setPublishman(String publishman) {
		this.publishman = publishman;
	}
	public String getPublishmanID() {
		return publishmanID;
	}
	public void setPublishmanID(String publishmanID) {
		this.publishmanID = publishmanID;
	}
	public String getPublishtime() {
		return publishtime;
	}
	public void setPublishtime(String publishtime) {
		this.publishtime = publishtime;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getURLtype() {
		return URLtype;
	}
	public void setURLtype(String URLtype) {
		this.URLtype = URLtype;
	}
	public String getPhotoPath() {
		return photoPath;
	}
	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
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
	public List<CommentInfo> getCommentList() {
		return commentList;
	}
	public void setCommentList(List<CommentInfo> commentList) {
		this.commentList = commentList;
	}
	// 按发布时间降序，最新的在前。
	public int compare(ParentingInfo lhs, ParentingInfo rhs) {
		// String comparison: equal times give 0 and a null publishtime throws. The order follows
		// time only when all values share one fixed-width format.
		return rhs.getPublishtime().compareTo(lhs.getPublishtime());
	}
}
