/*
 * Sign-in result: teacherID, teacherName, role, xn, xq and two ClassInfo lists, principalList and
 * teachList. Each is stored and returned as the same object, with no copy or check.
 */
package com.example.teach.model;

import java.util.List;

public class SignInInfo {
	String teacherID;
	String teacherName;
	String role;
	String xn;
	String xq;
	List<ClassInfo> principalList;
	List<ClassInfo> teachList;

	public String getTeacherID() {
		return teacherID;
	}
	public void setTeacherID(String teacherID) {
		this.teacherID = teacherID;
	}
	public String getTeacherName() {
		return teacherName;
	}
	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getXn() {
		return xn;
	}
	public void setXn(String xn) {
		this.xn = xn;
	}
	public String getXq() {
		return xq;
	}
	public void setXq(String xq) {
		this.xq = xq;
	}
	public List<ClassInfo> getPrincipalList() {
		return principalList;
	}
	public void setPrincipalList(List<ClassInfo> principalList) {
		this.principalList = principalList;
	}
	public List<ClassInfo> getTeachList() {
		return teachList;
	}
	public void setTeachList(List<ClassInfo> teachList) {
		this.teachList = teachList;
	}
}
