/*
 * Persists one-to-one chat messages in the ChatLog table. Callers build the row as ContentValues
 * for insert. The query method rebuilds ChatMessage objects for one receiveName, and querySendInfo
 * pulls sender and receiver identity fields by nameinfo. The update and modify methods change
 * status columns, matched either by the time text or by _id. Status flags are stored as text and
 * read back as true when they are non-empty: modifyNotHear writes "yes" to voiceIsPlay, and query
 * later reports that row as played. The update and modify methods leave the database open, while
 * insert, query and Delete close it.
 */
package com.example.teach.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.teach.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatLogSqlite extends MySqliteHelper {
	
	/**
	 * Each name must match a ChatLog column created in MySqliteHelper; a missing name makes
	 * getColumnIndex return -1.
	 */
	static final String[] COLUMN_ARRAY = new String[] { 
		"_id","type","time","nameinfo","message","voicePath","photoPath","videoPath","studentID",
		"sendID","sendName","receiveName","voiceTime","sendError","photoUri",
		"voiceIsPlay","isSendSuccess"
	};

	public ChatLogSqlite(Context context) {
		super(context);
	}
	
	public void insert(ContentValues values)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(MySqliteHelper.TB_ChatLog, null, values);
		db.close();
	}
	
	public List<ChatMessage> query(String receiveName)
	{
		List<ChatMessage> list = new ArrayList();
		
		SQLiteDatabase db = this.getReadableDatabase();
		// No orderBy is given, so rows come back in whatever order SQLite returns them.
		Cursor c = db.query(TB_ChatLog, COLUMN_ARRAY, "receiveName = ?", new String[] { receiveName }, null, null,null);
		for (boolean flag = c.moveToFirst(); flag; flag = c.moveToNext()) {
			ChatMessage chatInfo = new ChatMessage();
		    int ID = c.getColumnIndex("_id");
		    int type = c.getColumnIndex("type");
		    int time = c.getColumnIndex("time");
		    int message = c.getColumnIndex("message");
		    int voicePath = c.getColumnIndex("voicePath");
		    int photoPath = c.getColumnIndex("photoPath");
		    int videoPath = c.getColumnIndex("videoPath");
		    int sendError = c.getColumnIndex("sendError");
		    int voiceTime = c.getColumnIndex("voiceTime");
		    int photoUri = c.getColumnIndex("photoUri");
		    int voiceIsPlay = c.getColumnIndex("voiceIsPlay");
		    int isSendSuccess = c.getColumnIndex("isSendSuccess");
		    
		    // The value "out" maps to OUTCOMING and "in" maps to INCOMING; any other text leaves
		    // the type unset on the message.
		    if(c.getString(type).equals("out"))
		    {
		    	chatInfo.setType(ChatMessage.Type.OUTCOMING);
		    }
		    else if(c.getString(type).equals("in"))
		    {
		    	chatInfo.setType(ChatMessage.Type.INCOMING);
		    }
		    chatInfo.setId(c.getInt(ID));
		    chatInfo.setDate(c.getString(time));
		    chatInfo.setMsg(c.getString(message));
		    chatInfo.setVoicePath(c.getString(voicePath));
		    chatInfo.setPhotoPath(c.getString(photoPath));
		    chatInfo.setVideoPath(c.getString(videoPath));
		    chatInfo.setSendError(c.getString(sendError));
		    chatInfo.setVoiceTime(c.getInt(voiceTime));
		    chatInfo.setPhotoUri(c.getString(photoUri));
		    // The row counts as played for any non-empty text, such as "yes" from modifyNotHear;
		    // null or "" gives false.
		    if(c.getString(voiceIsPlay) != null && !c.getString(voiceIsPlay).equals(""))
		    {
		    	chatInfo.setVoiceIsPlay(true);
		    }
		    else
		    {
		    	chatInfo.setVoiceIsPlay(false);
		    }
		    
		    // The value "Success" written by modifySendSuccessResult reads back as true here; a
		    // row never marked reads as false.
		    if(c.getString(isSendSuccess) != null && !c.getString(isSendSuccess).equals(""))
		    {
		    	chatInfo.setSendSuccess(true);
		    }
		    else
		    {
		    	chatInfo.setSendSuccess(false);
		    }
		    
		    list.add(chatInfo);
		}
		c.close();
		db.close();
		return list;
	}
	
	/**
	 * Fills only studentID, sendID, sendName and receiveName. If several rows share the same
	 * nameinfo, later rows overwrite earlier ones, so the last row wins. With no match, a fresh
	 * empty ChatMessage is returned rather than null.
	 */
	public ChatMessage querySendInfo(String nameInfo)
	{
		ChatMessage chatInfo = new ChatMessage();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(TB_ChatLog, COLUMN_ARRAY, "nameinfo = ?", new String[] { nameInfo }, null, null,null);
		for (boolean flag = c.moveToFirst(); flag; flag = c.moveToNext()) {
		    int studentID = c.getColumnIndex("studentID");
		    int sendID = c.getColumnIndex("sendID");
		    int sendName = c.getColumnIndex("sendName");
		    int receiveName = c.getColumnIndex("receiveName");
		    
		    chatInfo.setStudentID(c.getString(studentID));
		    chatInfo.setSendID(c.getString(sendID));
		    chatInfo.setSendName(c.getString(sendName));
		    chatInfo.setReveiceName(c.getString(receiveName));
		}
		c.close();
		db.close();
		return chatInfo;
	}
	
	/**
	 * Resets sendError to "" on every row whose time equals the argument, which reverses
	 * modifySendErrorResult.
	 */
	public void update(String time)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
	    ContentValues cv = new ContentValues();
	    cv.put("sendError", "");
	    
	    db.update(TB_ChatLog, cv, "time = ?", new String[] { time });
	}
	
	public void modifySendSuccessResult(String time,String filePath)
	{
		// If no row with this time has a photoPath equal to filePath, ID stays at -1 and the
		// update below is keyed on _id -1.
		int ID = -1;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(TB_ChatLog, COLUMN_ARRAY, "time = ?", new String[] { time }, null, null,null);
		for (boolean flag = c.moveToFirst(); flag; flag = c.moveToNext()) {
			int id_c = c.getColumnIndex("_id");
		    int photoPath = c.getColumnIndex("photoPath");
		    String photoPath_c = c.getString(photoPath);
		    // Among rows sharing the same time, only the first row whose photoPath equals filePath
		    // is chosen; break ends the scan there.
		    if(photoPath_c != null && photoPath_c.equals(filePath))
		    {
		    	ID = c.getInt(id_c);
		    	break;
		    }
		}
		
		c.close();
		// The row is found with a read cursor, which is closed first; the update then uses a
		// writable handle.
		db = this.getWritableDatabase();
	    ContentValues cv = new ContentValues();
	    cv.put("isSendSuccess", "Success");
	    db.update(TB_ChatLog, cv, "_id = ?", new String[] { ID+"" });
	}
	
	/**
	 * Every row with this time is marked failed, not just one, because the match is on time alone.
	 */
	public void modifySendErrorResult(String time)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
	    ContentValues cv = new ContentValues();
	    cv.put("sendError", "Error");
	    db.update(TB_ChatLog, cv, "time = ?", new String[] { time });
	}
	
	/**
	 * Writes "yes" to voiceIsPlay on a single row chosen by _id, so query reports that voice
	 * message as played.
	 */
	public void modifyNotHear(int ID)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
	    ContentValues cv = new ContentValues();
	    cv.put("voiceIsPlay", "yes");
	    db.update(TB_ChatLog, cv, "_id = ?", new String[] { ID+"" });
	}
	
	/**
	 * Clears all chat rows for every receiver while keeping the table.
	 */
	public void Delete()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete(TB_ChatLog, null, null);
		db.close();
	}

}
