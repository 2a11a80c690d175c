/*
 * Mutable holder of six string fields, described by their own comments, plus an Android Bitmap.
 * All fields are package-private and are read and written through plain getters and setters.
 */
package com.example.teach.model;

import android.graphics.Bitmap;

public class TaskInfo {
	String zyid;//作业编号
	String fbsj;//发布时间
	String zybt;//作业标题
	String zynr;//作业内容
	String fbdbj;//发布到班级
	String type;//作业类型
	/**
	 * The setter stores the reference it is given rather than a copy, so changes to that bitmap
	 * elsewhere also show through getBitMap.
	 */
	Bitmap bitMap;
	public Bitmap getBitMap() {
		return bitMap;
	}
	public void setBitMap(Bitmap bitMap) {
		this.bitMap = bitMap;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getFbdbj() {
		return fbdbj;
	}
	public void setFbdbj(String fbdbj) {
		this.fbdbj = fbdbj;
	}
	public String getZybt() {
		return zybt;
	}
	public void setZybt(String zybt) {
		this.zybt = zybt;
	}
	public String getZynr() {
		return zynr;
	}
	public void setZynr(String zynr) {
		this.zynr = zynr;
	}
	public String getFbsj() {
		return fbsj;
	}
	public void setFbsj(String fbsj) {
		this.fbsj = fbsj;
	}
	public String getZyid() {
		return zyid;
	}
	public void setZyid(String zyid) {
		this.zyid = zyid;
	}
}
