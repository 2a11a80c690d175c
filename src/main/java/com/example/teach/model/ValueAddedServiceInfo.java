/*
 * Holder for a service item: title, author, subtype and subcontent can be read, and sortcode can
 * only be set; values are kept as given.
 */
package com.example.teach.model;

public class ValueAddedServiceInfo {
	String title;
	String author;
	String sortcode;
	String subtype;
	String subcontent;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setSortcode(String sortcode) {
		this.sortcode = sortcode;
	}
	public String getSubtype() {
		return subtype;
	}
	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}
	public String getSubcontent() {
		return subcontent;
	}
	public void setSubcontent(String subcontent) {
		this.subcontent = subcontent;
	}
}
