/*
 * Stores contact rows in the MailList table and reads them back as MailListInfo objects. Each
 * method opens the database, runs one statement and closes it.
 */
package com.example.teach.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.teach.model.MailListInfo;

import java.util.ArrayList;
import java.util.List;

public class MailListSqlite extends MySqliteHelper {
	
	/**
	 * These names must match the MailList columns in MySqliteHelper.
	 */
	static final String[] COLUMN_ARRAY = new String[] { 
		"_id","name","phone"
	};

	public MailListSqlite(Context context) {
		super(context);
	}
	
	public void insert(ContentValues values)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(MySqliteHelper.TB_MailList, null, values);
		db.close();
	}
	
	/**
	 * Every row is returned, but only name is copied into each MailListInfo; phone is fetched and
	 * then left unused.
	 */
	public List<MailListInfo> query()
	{
		List<MailListInfo> list = new ArrayList();
		
		// A writable handle is opened even though the method only reads.
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query(TB_MailList, COLUMN_ARRAY, null, null, null, null,null);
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
		
		// Removes every contact row; the table remains for later inserts.
		db.delete(TB_MailList, null, null);
		db.close();
	}

}
