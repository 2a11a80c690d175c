/*
 * Mutable holder of eight package-private string fields with getters and setters. getCreateDate is
 * a second reader of fbsj, and deadline can be set but has no getter here.
 */
package com.example.teach.model;

public class NoticeInfo {
	String ggid;
	String ggbt;
	String ggjj;
	String ggnr;
	String fbsj;
	String createPeople;
	String createPeopleID;
	String deadline;

	public String getGgbt() {
		return ggbt;
	}

	public void setGgbt(String ggbt) {
		this.ggbt = ggbt;
	}

	public String getGgjj() {
		return ggjj;
	}

	public void setGgjj(String ggjj) {
		this.ggjj = ggjj;
	}

	public String getGgnr() {
		return ggnr;
	}

	public void setGgnr(String ggnr) {
		this.ggnr = ggnr;
	}

	public String getFbsj() {
		return fbsj;
	}

	public void setFbsj(String fbsj) {
		this.fbsj = fbsj;
	}

	/**
	 * Returns the same field as getFbsj, so a value passed to setFbsj changes what both methods
	 * return.
	 */
	public String getCreateDate() {
		return fbsj;
	}

	public String getGgid() {
		return ggid;
	}

	public void setGgid(String ggid) {
		this.ggid = ggid;
	}

	public String getCreatePeople() {
		return createPeople;
	}

	public void setCreatePeople(String createPeople) {
		this.createPeople = createPeople;
	}

	public String getCreatePeopleID() {
		return createPeopleID;
	}

	public void setCreatePeopleID(String createPeopleID) {
		this.createPeopleID = createPeopleID;
	}

	/**
	 * This is the only setter without a matching getter; the value stays reachable through the
	 * field from this package.
	 */
	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

}
