/*
 * Defines the YOUNG_TEACH database schema and the table-name constants that every table class in
 * this package shares. Each subclass passes the same name and version to SQLiteOpenHelper, so all
 * of them work on one database file. Android calls onCreate the first time the file is opened, and
 * calls onUpgrade when the stored version is lower than DB_VERSION. An upgrade drops and recreates
 * every table, so all stored rows are lost whenever the version is raised.
 */
package com.example.teach.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySqliteHelper extends SQLiteOpenHelper {
	
	private final static String DB_NAME = "YOUNG_TEACH";// 数据库名称
	/**
	 * Raising this number makes onUpgrade run on devices that hold an older version, and that
	 * wipes all tables.
	 */
	private final static int DB_VERSION = 23;// 数据库版本
	public final static String TB_Banner = "Banner";// 表名称
	public final static String TB_PushPictureView = "PushPictureView";
	public final static String TB_TeacherMailList = "TeacherMailList";
	public final static String TB_StudentMailList = "StudentMailList";
	public final static String TB_ParentMailList = "ParentMailList";
	public final static String TB_ChatLog = "ChatLog";
	public final static String TB_GroupLog = "GroupLog";
	public final static String TB_MailList = "MailList";

	public MySqliteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * This runs only when the database file does not exist yet; later opens skip it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
		initData(db);
	}
	
	/**
	 * The oldVersion and newVersion values are ignored. Every upgrade path is a full drop followed
	 * by a recreate, with no migration of rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropTable(db);
		createTable(db);
		initData(db);
	}
	
	/**
	 * 删除表
	 * @param db
	 */
	private void dropTable(SQLiteDatabase db) {
		// "if exists" lets the drop succeed even for a table that an older schema never created.
		db.execSQL("drop table if exists "+TB_Banner);
		db.execSQL("drop table if exists "+TB_PushPictureView);
		db.execSQL("drop table if exists "+TB_TeacherMailList);
		db.execSQL("drop table if exists "+TB_StudentMailList);
		db.execSQL("drop table if exists "+TB_ChatLog);
		db.execSQL("drop table if exists "+TB_GroupLog);
		db.execSQL("drop table if exists "+TB_MailList);
		db.execSQL("drop table if exists "+TB_ParentMailList);
	}

	/**
	 * 创建表
	 * @param db
	 */
	private void createTable(SQLiteDatabase db) {
		// The _id column is an integer primary key, which SQLite makes an alias of rowid, so an
		// insert without _id gets a new id. The type name "string" carries no INT, CHAR, TEXT,
		// BLOB or REAL marker, so SQLite gives these columns NUMERIC affinity.
		String sql = "create table "+TB_Banner+" (_id integer primary key , bannerFile string not null, bannerUrl string not null)";
		db.execSQL(sql);
		sql = "create table "+TB_PushPictureView+" (_id integer primary key , xsxm string , url string , file string , msgid string , title string , Dicrption string , chatContent string , time string , isLook string , groupID string)";
		db.execSQL(sql);
		sql = "create table "+TB_StudentMailList+" (_id integer primary key , name string not null, phone string not null , username string not null, userid string not null)";
		db.execSQL(sql);
		sql = "create table "+TB_TeacherMailList+" (_id integer primary key , name string not null, phone string not null , userid string not null)";
		db.execSQL(sql);
		// These column names must stay in step with COLUMN_ARRAY in ChatLogSqlite. The type and
		// time columns are not null, so an insert that lacks them fails and db.insert returns -1.
		sql = "create table "+TB_ChatLog+" (_id integer primary key , type string not null, time string not null , nameinfo string , message string , voicePath string , photoPath string , videoPath string ,studentID string , sendID string , sendName string , receiveName string ,voiceTime integer, voiceIsPlay string , sendError string , photoUri string , isSendSuccess string)";
		db.execSQL(sql);
		// The groupID, userID and name columns are also not null here, so every GroupLog insert
		// must supply them.
		sql = "create table "+TB_GroupLog+" (_id integer primary key , type string not null, time string not null , groupID string not null , message string , voicePath string , photoPath string , videoPath string , userID string not null, name string not null , voiceTime integer , sendError string,voiceIsPlay string , photoUri string , isSendSuccess string)";
		db.execSQL(sql);
		sql = "create table "+TB_MailList+" (_id integer primary key , name string not null, phone string not null)";
		db.execSQL(sql);
		// ParentMailList has a username column, which ParentMailListSqlite filters on.
		sql = "create table "+TB_ParentMailList+" (_id integer primary key , name string not null, phone string not null , username string not null)";
		db.execSQL(sql);

	}

	/**
	 * 初始化数据
	 * @param db
	 */
	private void initData(SQLiteDatabase db) {
	}

}
