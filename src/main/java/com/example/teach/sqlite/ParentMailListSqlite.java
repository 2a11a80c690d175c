/*
 * Stores parent contact rows in the ParentMailList table and returns the names that belong to one
 * username. Each method opens the database, runs one statement and closes it before returning.
 */
package com.example.teach.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.teach.model.MailListInfo;

import java.util.ArrayList;
import java.util.List;

public class ParentMailListSqlite extends MySqliteHelper{

	/**
	 * These names must match the ParentMailList columns created in MySqliteHelper.
	 */
	static final String[] COLUMN_ARRAY = new String[] { 
		"_id","name","phone","username"
	};
	
	public ParentMailListSqlite(Context context) {
		super(context);
	}
	
	public void insert(ContentValues values)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(MySqliteHelper.TB_ParentMailList, null, values);
		db.close();
	}
	
	/**
	 * Only rows whose username equals the argument are returned. Each MailListInfo gets just the
	 * name, and phone and username are not copied. No match gives an empty list.
	 */
	public List<MailListInfo> query(String username)
	{
		List<MailListInfo> list = new ArrayList();
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query(TB_ParentMailList, COLUMN_ARRAY, "username = ?", new String[] { username }, null, null,null);
		for (boolean flag = c.moveToFirst(); flag; flag = c.moveToNext()) {
			MailListInfo mailInfo = new MailListInfo();
		    
		    int name_c = c.getColumnIndex("name");
		    
		    mailInfo.setName(c.getString(name_c));
		    
		    list.add(mailInfo);
		}
		c.close();
		db.close();
		return list;
	}
	
	public void Delete()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Deletes the rows for all usernames, not only one; the table stays.
		db.delete(TB_ParentMailList, null, null);
		db.close();
	}
}
