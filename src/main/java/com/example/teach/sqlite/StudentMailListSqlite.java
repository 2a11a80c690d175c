/*
 * Keeps the StudentMailList table of MySqliteHelper's database, where each row holds a name, a
 * phone and a userid, tagged with a username. The read methods and choiceDelete filter on that
 * username, so one table holds a separate list for each username, while Delete clears all of them.
 * Both read methods build MailListInfo objects the same way and close the cursor and the
 * connection before they return.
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
 * 家长通讯录增删改查	
 */

public class StudentMailListSqlite  extends MySqliteHelper{
	static final String []COLUMN_ARRAY = {"_id", "name", "phone", "username", "userid"};

	public StudentMailListSqlite(Context context) {
		super(context);
	}

	//增
	public  void insert(ContentValues values) {
		SQLiteDatabase db=getWritableDatabase();
		db.insert("StudentMailList", null, values);
		db.close();
	}

	//查
	public List<MailListInfo> query(String userName){
		List<MailListInfo> list = new ArrayList<MailListInfo>();
		SQLiteDatabase db=getWritableDatabase();
		// Only rows whose username equals userName exactly are returned; no match gives an empty
		// list.
		Cursor cursor=db.query("StudentMailList", COLUMN_ARRAY, "username = ?", new String[]{userName}, null, null, null);

		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			MailListInfo infos = new MailListInfo();
			int name = cursor.getColumnIndex("name");
			int phone = cursor.getColumnIndex("phone");
			int userid = cursor.getColumnIndex("userid");
		
			infos.setName(cursor.getString(name));
			// The phone is read with getLong, so it comes back as a number rather than the stored
			// text.
			infos.setPhone(cursor.getLong(phone));
			infos.setUserid(cursor.getString(userid));
			
			list.add(infos);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	//当按下名字或电话的模糊搜索时查询
	public List<MailListInfo> pressNameElsePhoneQuery(String content, String userName){
		List<MailListInfo> list = new ArrayList<MailListInfo>();
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor;
		try{
			// 能解析为数字时按电话搜索，否则按名字搜索
			Long.parseLong(content);
			// The surrounding % signs make this a substring match, so "380" finds 13800001111; the
			// username filter still applies.
			cursor=db.query("StudentMailList", COLUMN_ARRAY, "phone LIKE ? and username = ?", 
					new String[]{"%" + content + "%", userName}, null, null, null);
		}catch(Exception e){
	    	cursor=db.query("StudentMailList", COLUMN_ARRAY, "name LIKE ? and username = ?",
	    			new String[]{"%" + content + "%", userName}, null, null, null);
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
		// Deletes the rows of every username, unlike choiceDelete.
		db.delete("StudentMailList", null, null);
		db.close();
	}

	//删除某一用户名对应的信息
	public void choiceDelete(String userName){
		SQLiteDatabase db = getWritableDatabase();
		// Only rows whose username equals userName are removed.
		db.delete("StudentMailList", "username = ?", new String[]{userName});
		db.close();
	}
}
