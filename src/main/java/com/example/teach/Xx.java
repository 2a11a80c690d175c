package com.example.teach;

import android.app.Activity;

/**
 * 学生资料：选择班级和学生，打开该学生的资料页（WdzlActivity）。
 * (Compile-level skeleton; its behaviour is written later.)
 */
public class Xx extends Activity {

	/** 所选学生姓名 */
	public static String c;
	/** 所选学生学号 */
	public static String xh;
	/** 所选学生定位卡IMEI，没有时为"无" */
	public static String im;
}
