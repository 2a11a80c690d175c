/*
 * Plain holder for one attendance record (time, studentID, name, xh) with no checks; studentID can
 * be set but has no getter.
 */
package com.example.teach.model;

public class AttendanceInfo {
	String time;
	String studentID;
	String name;
	String xh;

	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setStudentID(String studentID) {
		this.studentID = studentID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getXh() {
		return xh;
	}
	public void setXh(String xh) {
		this.xh = xh;
	}
}
