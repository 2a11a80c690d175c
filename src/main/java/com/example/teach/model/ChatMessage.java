/*
 * Holds one chat message: its direction as Type, text or local media paths, voice length, send
 * state, and the ids and names of both sides, all behind plain accessors without checks.
 * Fw.receiveInfo reads sendID, sendName, studentID, reveiceName, date and msg from each parsed
 * message.
 */
package com.example.teach.model;

public class ChatMessage {
	/**
	 * The direction of a message; the rows Fw writes store the string "in" rather than this enum.
	 */
	public enum Type {
		INCOMING, OUTCOMING
	}

	int id;
	Type type;
	String date;
	String msg;
	String voicePath;
	String photoPath;
	String videoPath;
	int voiceTime;// 毫秒
	String sendError;
	/**
	 * false until set, like voiceIsPlay.
	 */
	boolean sendSuccess;
	boolean voiceIsPlay;
	/**
	 * Can be set but has no getter.
	 */
	String photoUri;
	String studentID;
	String sendID;
	String sendName;
	/**
	 * Fw.receiveInfo stores this value in the "sendName" column and studentID in the "studentID"
	 * column.
	 */
	String reveiceName;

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
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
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
	public String getStudentID() {
		return studentID;
	}
	public void setStudentID(String studentID) {
		this.studentID = studentID;
	}
	public String getSendID() {
		return sendID;
	}
	public void setSendID(String sendID) {
		this.sendID = sendID;
	}
	public String getSendName() {
		return sendName;
	}
	public void setSendName(String sendName) {
		this.sendName = sendName;
	}
	public String getReveiceName() {
		return reveiceName;
	}
	public void setReveiceName(String reveiceName) {
		this.reveiceName = reveiceName;
	}
}
