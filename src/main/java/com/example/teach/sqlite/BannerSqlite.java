/*
 * Stores and reads banner rows in the Banner table through the shared helper. Each data method
 * opens the database, runs one statement and closes it before returning. The query method turns
 * every row into a Banner object, so callers get a plain list and never hold a cursor.
 */
package com.example.teach.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.teach.model.Banner;

import java.util.ArrayList;
import java.util.List;

public class BannerSqlite extends MySqliteHelper{
	
	/**
	 * These names must match the columns that MySqliteHelper creates for the Banner table, or
	 * getColumnIndex returns -1 for a missing one.
	 */
	static final String[] COLUMN_ARRAY = new String[] { 
		"_id","bannerFile","bannerUrl"
	};

	public BannerSqlite(Context context) {
		super(context);
	}
	
	public void insert(ContentValues values)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(MySqliteHelper.TB_Banner, null, values);
		db.close();
	}
	
	public List<Banner> query()
	{
		List<Banner> list = new ArrayList();
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query(TB_Banner, COLUMN_ARRAY, null, null, null, null,null);
		// On an empty table moveToFirst returns false, so the loop is skipped and an empty list is
		// returned, never null.
		for (boolean flag = c.moveToFirst(); flag; flag = c.moveToNext()) {
			Banner bannerInfo = new Banner();
		    int id_c = c.getColumnIndex("_id");
		    int bannerFile_c = c.getColumnIndex("bannerFile");
		    int bannerUrl_c = c.getColumnIndex("bannerUrl");
		    // The integer _id column is passed to setName.
		    bannerInfo.setName(c.getInt(id_c));
		    bannerInfo.setJgp(c.getString(bannerFile_c));
		    bannerInfo.setUrl(c.getString(bannerUrl_c));
		    
		    list.add(bannerInfo);
		}
		c.close();
		db.close();
		return list;
	}
	
	public void Delete()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		// With null selection arguments every row is removed, but the table itself stays.
		db.delete(TB_Banner, null, null);
		db.close();
	}

}
