/*
 * Holds one group chat message as Fw.groupMessage reads it: in picks text, image, video or voice,
 * message holds the text, and url plus fileType name the file to download. time, groupID, userID
 * and name go into the group log row, and groupName into the conversation list and the
 * notification. Type reuses ChatMessage.Type.
 */
package com.example.teach.model;

import com.example.teach.model.ChatMessage.Type;

public class GroupLogInfo {
	int id;
	Type type;
	String time;
	String groupID;
	String groupName;
	String userID;
	String name;
	String message;
	String voicePath;
	String photoPath;
	String videoPath;
	int voiceTime;// 毫秒
	String sendError;
	boolean sendSuccess;
	boolean voiceIsPlay;
	String photoUri;
	String fileType;
	/**
	 * Also the base name of the saved file: download fetches FileAdress + url + "." + fileType,
	 * and a video's thumbnail is saved as url + ".png".
	 */
	String url;
	/**
	 * Fw.groupMessage treats any value other than 0, 1 and 2 as voice, not only 3; 0 is the value
	 * until set.
	 */
	int in;// 0文字 1图片 2视频 3语音

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Type getType() {
		return type;
	}
	public void setType(Type type) {
		this.type = type;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getVoicePath() {
		return voicePath;
	}
	public void setVoicePath(String voicePath) {
		this.voicePath = voicePath;
	}
	public String getPhotoPath() {
		return photoPath;
	}
	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
	public String getVideoPath() {
		return videoPath;
	}
	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}
	public int getVoiceTime() {
		return voiceTime;
	}
	public void setVoiceTime(int voiceTime) {
		this.voiceTime = voiceTime;
	}
	public String getSendError() {
		return sendError;
	}
	public void setSendError(String sendError) {
		this.sendError = sendError;
	}
	public boolean isSendSuccess() {
		return sendSuccess;
	}
	public void setSendSuccess(boolean sendSuccess) {
		this.sendSuccess = sendSuccess;
	}
	public boolean isVoiceIsPlay() {
		return voiceIsPlay;
	}
	public void setVoiceIsPlay(boolean voiceIsPlay) {
		this.voiceIsPlay = voiceIsPlay;
	}
	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setIn(int in) {
		this.in = in;
	}
	public String getGroupID() {
		return groupID;
	}
	public String getGroupName() {
		return groupName;
	}
	public String getUserID() {
		return userID;
	}
	public String getFileType() {
		return fileType;
	}
	public String getUrl() {
		return url;
	}
	public int getIn() {
		return in;
	}
}
