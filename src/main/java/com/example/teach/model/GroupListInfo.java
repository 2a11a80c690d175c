/*
 * Group entry with id, name, chatcontent, chatname, time, and a title that can only be set. Fw
 * fills it from invitation and dissolution pushes. There, groupID and groupName name the group and
 * chatname is put before the invitation text. chatcontent goes into the list row's msgid and
 * before the dissolution text.
 */
package com.example.teach.model;

public class GroupListInfo {
	String groupID;
	String groupName;
	String chatcontent;
	String chatname;
	String time;
	String title;

	public String getGroupID() {
		return groupID;
	}
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getChatcontent() {
		return chatcontent;
	}
	public void setChatcontent(String chatcontent) {
		this.chatcontent = chatcontent;
	}
	public String getChatname() {
		return chatname;
	}
	public void setChatname(String chatname) {
		this.chatname = chatname;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
