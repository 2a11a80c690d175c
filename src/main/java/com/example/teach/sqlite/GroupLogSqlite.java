/*
 * Persists group chat messages in the GroupLog table, keyed by groupID. It follows the same
 * pattern as the one-to-one log. The query method rebuilds GroupLogInfo objects for a single
 * group, reading the text status columns as true when they are non-empty. The update and modify
 * methods change sendError, voiceIsPlay or isSendSuccess, matched by _id or by the time text. Rows
 * can be removed for one group or for the whole table.
 */
package com.example.teach.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.teach.model.ChatMessage;
import com.example.teach.model.GroupLogInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupLogSqlite extends MySqliteHelper {
	
	/**
	 * The names must match the GroupLog columns in MySqliteHelper; a missing name makes
	 * getColumnIndex return -1.
	 */
	static final String[] COLUMN_ARRAY = new String[] { 
		"_id","type","time","groupID","message","voicePath","photoPath","videoPath","voiceTime",
		"userID","name","sendError","voiceIsPlay","photoUri","isSendSuccess"
	};
	
	public GroupLogSqlite(Context context) {
		super(context);
	}
	
	public void insert(ContentValues values)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(MySqliteHelper.TB_GroupLog, null, values);
		db.close();
	}
	
	public List<GroupLogInfo> query(String groupID)
	{
		List<GroupLogInfo> list = new ArrayList();
		
		SQLiteDatabase db = this.getReadableDatabase();
		// Only rows whose groupID equals the argument are returned, with no orderBy, so the order
		// is whatever SQLite gives.
		Cursor c = db.query(TB_GroupLog, COLUMN_ARRAY, "groupID = ?", new String[] { groupID }, null, null,null);
		for (boolean flag = c.moveToFirst(); flag; flag = c.moveToNext()) {
			GroupLogInfo logInfo = new GroupLogInfo();
			
		    int id_c = c.getColumnIndex("_id");
		    int type_c = c.getColumnIndex("type");
		    int time_c = c.getColumnIndex("time");
		    int groupID_c = c.getColumnIndex("groupID");
		    int message_c = c.getColumnIndex("message");
		    int voicePath_c = c.getColumnIndex("voicePath");
		    int photoPath_c = c.getColumnIndex("photoPath");
		    int userID_c = c.getColumnIndex("userID");
		    int name_c = c.getColumnIndex("name");
		    int sendError_c = c.getColumnIndex("sendError");
		    int videoPath_c = c.getColumnIndex("videoPath");
		    int voiceTime_c = c.getColumnIndex("voiceTime");
		    int voiceIsPlay_c = c.getColumnIndex("voiceIsPlay");
		    int photoUri_c = c.getColumnIndex("photoUri");
		    int isSendSuccess_c = c.getColumnIndex("isSendSuccess");
		    
		    logInfo.setId(c.getInt(id_c));
		    
		    // GroupLogInfo reuses ChatMessage.Type. The text "out" maps to OUTCOMING and "in" maps
		    // to INCOMING, and other values leave the type unset.
		    if(c.getString(type_c).equals("out"))
		    {
		    	logInfo.setType(ChatMessage.Type.OUTCOMING);
		    }
		    else if(c.getString(type_c).equals("in"))
		    {
		    	logInfo.setType(ChatMessage.Type.INCOMING);
		    }
		    
		    logInfo.setTime(c.getString(time_c));
		    logInfo.setGroupID(c.getString(groupID_c));
		    logInfo.setMessage(c.getString(message_c));
		    logInfo.setVoicePath(c.getString(voicePath_c));
		    logInfo.setPhotoPath(c.getString(photoPath_c));
		    logInfo.setUserID(c.getString(userID_c));
		    logInfo.setName(c.getString(name_c));
		    logInfo.setSendError(c.getString(sendError_c));
		    logInfo.setVideoPath(c.getString(videoPath_c));
		    logInfo.setVoiceTime(c.getInt(voiceTime_c));
		    // Any non-empty text, for example "yes" from modifyNotHear, means played; null or ""
		    // means not played.
		    String voiceIsPlay = c.getString(voiceIsPlay_c);
		    if(voiceIsPlay != null && !voiceIsPlay.equals(""))
		    {
		    	logInfo.setVoiceIsPlay(true);
		    }
		    else
		    {
		    	logInfo.setVoiceIsPlay(false);
		    }
		    
		    // Only a non-empty value such as "Success" from modifySendSuccessResult makes the
		    // message count as sent.
		    if(c.getString(isSendSuccess_c) != null && !c.getString(isSendSuccess_c).equals(""))
		    {
		    	logInfo.setSendSuccess(true);
		    }
		    else
		    {
		    	logInfo.setSendSuccess(false);
		    }
		    logInfo.setPhotoUri(c.getString(photoUri_c));
		    list.add(logInfo);
		}
		c.close();
		db.close();
		return list;
	}
	
	/**
	 * The parameter is used as the row's _id, not as a list index. Writing "" makes sendError
	 * empty again for that row.
	 */
	public void updateError(int position)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
	    ContentValues cv = new ContentValues();
	    cv.put("sendError", "");
	    db.update(TB_GroupLog, cv, "_id = ?", new String[] { position+"" });
	}
	
	/**
	 * Marks one voice message as played by writing "yes" into voiceIsPlay for the given _id.
	 */
	public void modifyNotHear(int ID)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
	    ContentValues cv = new ContentValues();
	    cv.put("voiceIsPlay", "yes");
	    db.update(TB_GroupLog, cv, "_id = ?", new String[] { ID+"" });
	}
	
	public void modifySendSuccessResult(String time,String filePath)
	{
		// This stays -1 when no row with this time has a matching photoPath, so the update is then
		// keyed on _id -1.
		int ID = -1;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(TB_GroupLog, COLUMN_ARRAY, "time = ?", new String[] { time }, null, null,null);
		for (boolean flag = c.moveToFirst(); flag; flag = c.moveToNext()) {
			int id_c = c.getColumnIndex("_id");
		    int photoPath = c.getColumnIndex("photoPath");
		    String photoPath_c = c.getString(photoPath);
		    // Only the first row with equal time and photoPath is picked; a null photoPath is
		    // skipped rather than compared.
		    if(photoPath_c != null && photoPath_c.equals(filePath))
		    {
		    	ID = c.getInt(id_c);
		    	break;
		    }
		}
		
		c.close();
		// The read cursor is closed before a writable handle is taken for the update.
		db = this.getWritableDatabase();
	    ContentValues cv = new ContentValues();
	    cv.put("isSendSuccess", "Success");
	    db.update(TB_GroupLog, cv, "_id = ?", new String[] { ID+"" });
	}
	
	/**
	 * Every GroupLog row whose time matches is marked "Error", across all groups.
	 */
	public void modifySendErrorResult(String time)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
	    ContentValues cv = new ContentValues();
	    cv.put("sendError", "Error");
	    db.update(TB_GroupLog, cv, "time = ?", new String[] { time });
	}
	
	public void deleteGroup(String groupID)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes only the messages of this one group; the other groups are kept.
		db.delete(TB_GroupLog, "groupID = ?", new String[] { groupID });
		db.close();
	}
	
	public void Delete()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete(TB_GroupLog, null, null);
		db.close();
	}

}
