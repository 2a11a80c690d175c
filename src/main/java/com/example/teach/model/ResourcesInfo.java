/*
 * Holder whose fields id, name, mid, im, type and photo1 can all be set, but only photo1 can be
 * read back.
 */
package com.example.teach.model;

public class ResourcesInfo {
	String id;
	String name;
	String mid;
	int im;
	String type;
	String photo1;

	public void setId(String id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public void setIm(int im) {
		this.im = im;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getPhoto1() {
		return photo1;
	}
	public void setPhoto1(String photo1) {
		this.photo1 = photo1;
	}
}
