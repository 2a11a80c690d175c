/*
 * Mutable holder of six package-private string fields, all prefixed pinglun, each paired with a
 * getter and setter. There is no logic, so every value, including null, is stored and returned
 * unchanged.
 */
package com.example.teach.model;

public class CommentInfo {
	/**
	 * These fields have no access modifier, so other classes in com.example.teach.model can read
	 * and write them directly and bypass the setters.
	 */
	String pinglunname;
	String pingluncontent;
	String pingluntime;
	String pinglunid;
	String pinglunuserid;
	String pinglunzh;
	public String getPinglunname() {
		return pinglunname;
	}
	public void setPinglunname(String pinglunname) {
		this.pinglunname = pinglunname;
	}
	public String getPingluncontent() {
		return pingluncontent;
	}
	public void setPingluncontent(String pingluncontent) {
		this.pingluncontent = pingluncontent;
	}
	public String getPingluntime() {
		return pingluntime;
	}
	public void setPingluntime(String pingluntime) {
		this.pingluntime = pingluntime;
	}
	public String getPinglunid() {
		return pinglunid;
	}
	public void setPinglunid(String pinglunid) {
		this.pinglunid = pinglunid;
	}
	public String getPinglunuserid() {
		return pinglunuserid;
	}
	public void setPinglunuserid(String pinglunuserid) {
		this.pinglunuserid = pinglunuserid;
	}
	public String getPinglunzh() {
		return pinglunzh;
	}
	public void setPinglunzh(String pinglunzh) {
		this.pinglunzh = pinglunzh;
	}

}
