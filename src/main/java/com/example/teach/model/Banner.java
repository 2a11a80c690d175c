/*
 * Mutable holder of an int name and two strings, jgp and url, read and written through matching
 * getters and setters.
 */
package com.example.teach.model;

public class Banner {
	private String jgp;
	private int name;
	private String url;
	public int getName() {
		return name;
	}
	public void setName(int name) {
		this.name = name;
	}
	public String getJgp() {
		return jgp;
	}
	public void setJgp(String jgp) {
		this.jgp = jgp;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

}
