/*
 * Plain holder for one message-list entry: studentName, contentUrl, file, msgid, title, dicrption,
 * chatContent, time and groupID as strings, plus a look flag that starts false. Every accessor
 * stores or returns the value as given, with no checks or conversion.
 */
package com.example.teach.model;

public class ParentsSchoolInfo {
	String studentName;
	String contentUrl;
	String file;
	String msgid;
	String title;
	String dicrption;
	String chatContent;
	String time;
	String groupID;
	boolean look;

	public String getStudentName() {
		return studentName;
	}
	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}
	public String getContentUrl() {
		return contentUrl;
	}
	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public String getMsgid() {
		return msgid;
	}
	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDicrption() {
		return dicrption;
	}
	public void setDicrption(String dicrption) {
		this.dicrption = dicrption;
	}
	public String getChatContent() {
		return chatContent;
	}
	public void setChatContent(String chatContent) {
		this.chatContent = chatContent;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getGroupID() {
		return groupID;
	}
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	public boolean isLook() {
		return look;
	}
	public void setLook(boolean look) {
		this.look = look;
	}
}
