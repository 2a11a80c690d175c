/*
 * Keeps the TeacherMailList table of MySqliteHelper's database, where each row holds a name, a
 * phone and a userid. Unlike the student list it has no username column, so query returns every
 * row and Delete empties the whole table. The search treats text that parses as a number as part
 * of a phone and any other text as part of a name, and matches either as a substring.
 */
package com.example.teach.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.teach.model.MailListInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师通讯录增删改查	
 */

public class TeacherMailListSqlite extends MySqliteHelper{
	static final String []COLUMN_ARRAY = {"_id", "name", "phone", "userid"};

	public TeacherMailListSqlite(Context context) {
		super(context);
	}

	//增
	public  void insert(ContentValues values) {
		SQLiteDatabase db=getWritableDatabase();
		db.insert("TeacherMailList", null, values);
		db.close();
	}

	//查
	public List<MailListInfo> query(){
		List<MailListInfo> list = new ArrayList<MailListInfo>();
		SQLiteDatabase db=getWritableDatabase();
		// With no selection, every row in the table is returned.
		Cursor cursor=db.query("TeacherMailList", COLUMN_ARRAY, null, null, null, null, null);

		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			MailListInfo infos = new MailListInfo();
			int name = cursor.getColumnIndex("name");
			int phone = cursor.getColumnIndex("phone");
			int userid = cursor.getColumnIndex("userid");
		
			infos.setName(cursor.getString(name));
			// The phone is read with getLong, so a non-numeric value cannot keep its text form.
			infos.setPhone(cursor.getLong(phone));
			infos.setUserid(cursor.getString(userid));
			
			list.add(infos);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	//当按下名字或电话的模糊搜索时查询
	public List<MailListInfo> pressNameElsePhoneQuery(String content){
		List<MailListInfo> list = new ArrayList<MailListInfo>();
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor;
		try{
			// 能解析为数字时按电话搜索，否则按名字搜索
			Long.parseLong(content);
			cursor=db.query("TeacherMailList", COLUMN_ARRAY, "phone LIKE ?", 
					new String[]{"%" + content + "%"}, null, null, null);
		}catch(Exception e){
	    	// Wrapping content in % signs finds it anywhere in the name, so "an" matches any name
	    	// that contains it.
	    	cursor=db.query("TeacherMailList", COLUMN_ARRAY, "name LIKE ?", new String[]{"%" + content + "%"}, null, null, null);
		}
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			MailListInfo infos = new MailListInfo();
			int name = cursor.getColumnIndex("name");
			int phone = cursor.getColumnIndex("phone");
			int userid = cursor.getColumnIndex("userid");
		
			infos.setName(cursor.getString(name));
			infos.setPhone(cursor.getLong(phone));
			infos.setUserid(cursor.getString(userid));
			
			list.add(infos);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	//删
	public void Delete(){
		SQLiteDatabase db=getWritableDatabase();
		// Removes every teacher row, since this table has no per-user filter.
		db.delete("TeacherMailList", null, null);
		db.close();
	}
}
