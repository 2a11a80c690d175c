/*
 * Record with msid (setter only), bt, author, jj, date and a list of ContentInfo; it is
 * Serializable, as ContentInfo is. It implements Comparator over its own type, so any instance can
 * be passed to a sort to order records by their date strings.
 */
package com.example.teach.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class GrowthRingInfo implements Comparator<GrowthRingInfo>, Serializable {
	String msid;
	String bt;
	String author;
	String jj;
	String date;
	List<ContentInfo> contentList;

	public void setMsid(String msid) {
		this.msid = msid;
	}
	public String getBt() {
		return bt;
	}
	public void setBt(String bt) {
		this.bt = bt;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getJj() {
		return jj;
	}
	public void setJj(String jj) {
		this.jj = jj;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public List<ContentInfo> getContentList() {
		return contentList;
	}
	public void setContentList(List<ContentInfo> contentList) {
		this.contentList = contentList;
	}
	// 按日期降序，最新的在前。
	public int compare(GrowthRingInfo lhs, GrowthRingInfo rhs) {
		// Compares the strings, not parsed dates, so it orders by time only for one fixed-width
		// format: "9" sorts after "10". A null date throws.
		return rhs.getDate().compareTo(lhs.getDate());
	}
}
