/*
 * Pairs a class name with its ID and a list of curriculum strings; the list is kept as the same
 * object it was set with, not copied. SignInInfo holds two lists of these.
 */
package com.example.teach.model;

import java.util.List;

public class ClassInfo {
	String className;
	String classID;
	List<String> curriculumList;

	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public String getClassID() {
		return classID;
	}
	public void setClassID(String classID) {
		this.classID = classID;
	}
	public List<String> getCurriculumList() {
		return curriculumList;
	}
	public void setCurriculumList(List<String> curriculumList) {
		this.curriculumList = curriculumList;
	}
}
