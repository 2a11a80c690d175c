/*
 * Mutable holder of two package-private strings, sksj and kcmc, each with a getter and setter.
 */
package com.example.teach.model;

public class OneWeekActivityInfo {
	String sksj;
	String kcmc;
	public String getSksj() {
		return sksj;
	}
	public void setSksj(String sksj) {
		this.sksj = sksj;
	}
	public String getKcmc() {
		return kcmc;
	}
	public void setKcmc(String kcmc) {
		this.kcmc = kcmc;
	}

}
