/*
 * Address-book entry: name, phone stored as a long, userid, a role from jurisdictionenum, and a
 * select flag that starts false. Accessors store and return values as given.
 */
package com.example.teach.model;

public class MailListInfo {
	public enum jurisdictionenum {
		Main, Administrators, Common
	}

	String name;
	long phone;
	String userid;
	jurisdictionenum jurisd;// 群主/管理员/普通成员
	boolean select;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getPhone() {
		return phone;
	}
	public void setPhone(long phone) {
		this.phone = phone;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public jurisdictionenum getJurisd() {
		return jurisd;
	}
	public void setJurisd(jurisdictionenum jurisd) {
		this.jurisd = jurisd;
	}
	public boolean isSelect() {
		return select;
	}
	public void setSelect(boolean select) {
		this.select = select;
	}
}
