/*
 * Fw.receivePhoto reads it. fileid and type, the extension ("amr" voice, "mp4" video, else image),
 * name the file to download. fid keys the conversation and fxm names the sender in the
 * notification. sid, sxm and sj go to studentID, sendName and time. photo can only be set.
 */
package com.example.teach.model;

public class ReceivePhototInfo {
	String sid;
	String fid;
	String sj;
	String fxm;
	String sxm;
	String photo;
	String fileid;
	String type;

	public void setSid(String sid) {
		this.sid = sid;
	}
	public void setFid(String fid) {
		this.fid = fid;
	}
	public void setSj(String sj) {
		this.sj = sj;
	}
	public void setFxm(String fxm) {
		this.fxm = fxm;
	}
	public void setSxm(String sxm) {
		this.sxm = sxm;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public void setFileid(String fileid) {
		this.fileid = fileid;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSid() {
		return sid;
	}
	public String getFid() {
		return fid;
	}
	public String getSj() {
		return sj;
	}
	public String getFxm() {
		return fxm;
	}
	public String getSxm() {
		return sxm;
	}
	public String getFileid() {
		return fileid;
	}
	public String getType() {
		return type;
	}
}
