/*
 * Mutable holder of two ints, Verint and size, and four strings, each with a getter and setter;
 * both ints read 0 until they are set.
 */
package com.example.teach.model;

public class updateInfo {
	int Verint;
	String Vername;
	String vertype;
	String url;
	String jieshao;
	int size;
	public String getVername() {
		return Vername;
	}
	/**
	 * The parameter is lowercase vername while the field is capitalized Vername, so the plain
	 * assignment needs no this prefix.
	 */
	public void setVername(String vername) {
		Vername = vername;
	}
	public int getVerint() {
		return Verint;
	}
	public void setVerint(int verint) {
		Verint = verint;
	}
	public String getVertype() {
		return vertype;
	}
	public void setVertype(String vertype) {
		this.vertype = vertype;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getJieshao() {
		return jieshao;
	}
	public void setJieshao(String jieshao) {
		this.jieshao = jieshao;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	
	
}
