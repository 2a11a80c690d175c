/*
 * Raw Comparator that orders ParentsSchoolInfo objects by ascending getTime(); an argument of any
 * other type throws ClassCastException.
 */
package com.example.teach.tool;

import com.example.teach.model.ParentsSchoolInfo;

import java.util.Comparator;

public class SortClass implements Comparator {
	public int compare(Object arg0, Object arg1) {
		ParentsSchoolInfo user0 = (ParentsSchoolInfo) arg0;
		ParentsSchoolInfo user1 = (ParentsSchoolInfo) arg1;
		// 按时间升序。
		int flag = user0.getTime().compareTo(user1.getTime());
		return flag;
	}
}
