/*
 * Keeps the PushPictureView table of the database opened through MySqliteHelper, whose rows are
 * found by url, by groupID or by file path. Callers add rows with insert using ContentValues they
 * build themselves, read them all back as ParentsSchoolInfo objects with query, and change them in
 * place with the update and read-flag methods. The isLook column holds the strings "yes" and "no",
 * and query turns them back into a boolean. updateContent, isHaveChat and setLook look only at
 * rows for a url whose chatContent is non-empty, so a row without chat text is invisible to them.
 */
package com.example.teach.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.teach.model.ParentsSchoolInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页界面图片增删改查	
 */

public class PushPictureViewSqlite extends MySqliteHelper{
	/**
	 * Projection shared by every query here; updateContent and setLook read _id from it to address
	 * the single row they change, and query maps the other names onto ParentsSchoolInfo setters.
	 */
	static final String []COLUMN_ARRAY = {"_id", "xsxm", "url", "file", "msgid", "title", "Dicrption", "chatContent", "time", "isLook", "groupID"};
	public PushPictureViewSqlite(Context context) {
		super(context);
	}

	//增
	public  void insert(ContentValues values) {
		// The caller must supply the column names in values; the row id that insert returns is not
		// used.
		SQLiteDatabase db=getWritableDatabase();
		db.insert("PushPictureView", null, values);
		db.close();
	}

	//查
	public List<ParentsSchoolInfo> query(){
		List<ParentsSchoolInfo> list = new ArrayList<ParentsSchoolInfo>();
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.query("PushPictureView", COLUMN_ARRAY, null, null, null, null, null);
		// Walks rows in the order the table returns them; on an empty table moveToFirst leaves the
		// cursor after the last row, so the loop body never runs and an empty list is returned.
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			ParentsSchoolInfo infos = new ParentsSchoolInfo();
			int name = cursor.getColumnIndex("xsxm");
			int contentUrl = cursor.getColumnIndex("url");
			int file = cursor.getColumnIndex("file");
			int msgid = cursor.getColumnIndex("msgid");
			int title = cursor.getColumnIndex("title");
			int dicrption = cursor.getColumnIndex("Dicrption");
			int chatContent = cursor.getColumnIndex("chatContent");
			int time = cursor.getColumnIndex("time");
			int islook = cursor.getColumnIndex("isLook");

			int groupID = cursor.getColumnIndex("groupID");
			
			infos.setStudentName(cursor.getString(name));
			infos.setContentUrl(cursor.getString(contentUrl));
			infos.setFile(cursor.getString(file));
			infos.setMsgid(cursor.getString(msgid));
			infos.setTitle(cursor.getString(title));
			infos.setDicrption(cursor.getString(dicrption));
			infos.setChatContent(cursor.getString(chatContent));
			infos.setTime(cursor.getString(time));
			String isLook = cursor.getString(islook);
			// Only null and "no" read as unseen; "yes", as written by the update methods, and any
			// other stored text give true.
			if(isLook == null || isLook.equals("no"))
				infos.setLook(false);
			else
				infos.setLook(true);
			
			infos.setGroupID(cursor.getString(groupID));
			
			list.add(infos);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	//通过conentUrl查找名字
	public String checkNameAccordingToID(String conID){
		// Stays empty when no row has this url; if several rows match, the loop overwrites name
		// each time, so the last row's xsxm is returned.
		String name = "";
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.query("PushPictureView", COLUMN_ARRAY, "url = ?", new String[]{conID}, null, null, null);
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			int name_int = cursor.getColumnIndex("xsxm");
			name = cursor.getString(name_int);
		}
		cursor.close();
		db.close();
		return name;
	}
	
	//更新聊天内容
	public void updateContent(String conID, String chatContent, String time, boolean isLook, String photoURL){
		// -1 means no row qualified, and the check below then skips the update.
		int Id = -1;
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.query("PushPictureView", COLUMN_ARRAY, "url = ?", new String[]{conID}, null, null, null);
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			String content = cursor.getString(cursor.getColumnIndex("chatContent"));
			// Rows with null or empty chatContent are skipped and the first row with text supplies
			// _id. For example, with rows A (empty) and B ("hi") under one url, only B is changed.
			if(content == null || content.length() == 0) continue;
			Id = cursor.getInt(cursor.getColumnIndex("_id"));
			break;
		}
		cursor.close();
		// The cursor is closed first while db stays open, because the update below still needs the
		// connection.
		if(Id != -1){
			ContentValues values = new ContentValues();
			// A null photoURL stores an empty string, so a previous file path is cleared rather
			// than kept.
			if(photoURL != null)
			values.put("file", photoURL);
			else
				values.put("file", "");
			
			values.put("chatContent", chatContent);
			values.put("time", time);
			if(isLook)
				values.put("isLook", "yes");
			else
				values.put("isLook", "no");

			// Matching on _id rather than url changes only the chosen row, even when other rows
			// share the url.
			db.update("PushPictureView", values, "_id = ?", new String[]{Id + ""});
		}	
		db.close();
	}
	
	//判断是否有该contentid的聊天记录
	public boolean isHaveChat(String conID){
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.query("PushPictureView", COLUMN_ARRAY, "url = ?", new String[]{conID}, null, null, null);
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			String chatContent = cursor.getString(cursor.getColumnIndex("chatContent"));
			// Rows without chat text do not count. At the first row that has text, both the cursor
			// and db are closed before the early return.
			if(chatContent== null || chatContent.length() == 0) continue;
			cursor.close();
			db.close();
			return true;
		}
		cursor.close();
		db.close();
		return false;
	}
	
	//将某一项已查看
	public void setLook(String conID){
		int Id = -1;
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.query("PushPictureView", COLUMN_ARRAY, "url = ?", new String[]{conID}, null, null, null);
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			String content = cursor.getString(cursor.getColumnIndex("chatContent"));
			// Picks the row the same way updateContent does, so both methods act on the same row
			// for a given url.
			if(content == null || content.length() == 0) continue;
			Id = cursor.getInt(cursor.getColumnIndex("_id"));
			break;
		}
		cursor.close();
		if(Id != -1){
			ContentValues values = new ContentValues();
			values.put("isLook", "yes");
			db.update("PushPictureView", values, "_id = ?", new String[]{Id + ""});
		}
		db.close();
	}

	//按图片路径将对应项置为已读
	public void setPhotoLook(String photoURL){
		SQLiteDatabase db=getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("isLook", "yes");
		// Marks every row whose file equals photoURL as seen, however many there are.
		db.update("PushPictureView", values, "file = ?", new String[]{photoURL});
	}
	
	
	
	
	
	//群聊
	/*
	 * 将某个群ID下的消息置为已读
	 * */
	public void setGroupLook(String groupID){
		SQLiteDatabase db=getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("isLook", "yes");
		// Marks every row of the group as seen in one statement, not just the latest one.
		db.update("PushPictureView", values, "groupID = ?", new String[]{groupID});
	}
	//判断是否有当前会话
	public boolean isHaveGroupChat(String groupID){
		SQLiteDatabase db=getWritableDatabase();
		Cursor cursor=db.query("PushPictureView", COLUMN_ARRAY, "groupID = ?", new String[]{groupID}, null, null, null);
		// moveToFirst returns true exactly when at least one row carries this groupID, whatever
		// its chatContent holds.
		boolean have = cursor.moveToFirst();
		cursor.close();
		db.close();
		return have;
	}
	/*
	 * 更新某个群ID下的聊天内容
	 * */
	public void updateGroupContent(String groupID, String chatContent, String file, String time, boolean isLook){
		SQLiteDatabase db=getWritableDatabase();
			ContentValues values = new ContentValues();
			// A null file is stored as an empty string, as in updateContent.
			if(file != null)
				values.put("file", file);
			else
				values.put("file", "");
			
			values.put("chatContent", chatContent);
			values.put("time", time);
			if(isLook)
				values.put("isLook", "yes");
			else
				values.put("isLook", "no");
			// Every row with this groupID receives the same content, time and flag.
			db.update("PushPictureView", values, "groupID = ?", new String[]{groupID});
	}
	
	//更新群名
	public void updateGroupName(String groupID, String groupName){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// The group name goes into xsxm, the same column that query reads as the student name and
		// checkNameAccordingToID returns.
		values.put("xsxm", groupName);
		db.update("PushPictureView", values, "groupID = ?", new String[]{groupID});
	}
	
	//删除群聊会话
	public void deleteGroup(String groupID){
		SQLiteDatabase db=getWritableDatabase();
		// Removes all rows of the group, whatever their chat state.
		db.delete("PushPictureView", "groupID = ?", new String[]{groupID});
		db.close();
	}
	//删除所有数据
	public void deleteAll(){
		SQLiteDatabase db=getWritableDatabase();
		// Clears the whole table; there is no filter.
		db.delete("PushPictureView", null, null);
		db.close();
	}
}
