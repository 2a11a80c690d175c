/*
 * Shows a group's settings screen and trims it to the user's role in GroupChatActivity.jurisd,
 * then acts on taps by opening other screens or confirmation dialogs. Confirming a delete or exit
 * starts DeleteGroup or ExitGroup on a background thread. That thread sends a request map through
 * TCPNewSendAndReceive and posts an Integer result to its Handler on the main thread. A result of
 * 0 makes the Handler clear the group's local picture and chat caches through deleteOrExitGroup
 * and open GroupListActivity. Every step reads the group from GroupChatActivity.tempGroupID and
 * tempGroupName.
 */
package com.example.teach;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.teach.model.MailListInfo;
import com.example.teach.sqlite.GroupLogSqlite;
import com.example.teach.sqlite.PushPictureViewSqlite;
import com.example.teach.tool.TCPNewSendAndReceive;
import com.example.teach.tool.Tool;

import java.util.HashMap;

//群组设置
public class GroupSetingActivity extends Activity implements View.OnClickListener{

	private Button btn_detele_group;
	private TextView tv_top_return,tv_group_members,tv_invitation,tv_administrators,
		tv_modified_group_name,tv_clear_chat_record,tv_give_group;
	//按权限隐藏的分隔view
	private View tv_invitation_view,tv_administrators_view,tv_modified_group_name_view,tv_give_group_view;
	
	private Context ctx;
	/**
	 * Local chat-log store; deleteOrExitGroup uses it to drop this group's history once the server
	 * reports success.
	 */
	private GroupLogSqlite logSqlite=new GroupLogSqlite(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_seting);
		Ee.getInstance().addActivity(this);
		// ctx is set before initView so the listeners, dialogs and handlers below can all use it
		// as their Context.
		ctx=this;
		initView();
	}

	
	private void initView() {
		tv_top_return=(TextView) findViewById(R.id.tv_top_return);
		tv_group_members=(TextView) findViewById(R.id.tv_group_members);
		tv_invitation=(TextView) findViewById(R.id.tv_invitation);
		tv_administrators=(TextView) findViewById(R.id.tv_administrators);
		tv_modified_group_name=(TextView) findViewById(R.id.tv_modified_group_name);
		tv_clear_chat_record=(TextView) findViewById(R.id.tv_clear_chat_record);
		btn_detele_group=(Button) findViewById(R.id.btn_detele_group);
		tv_give_group=(TextView) findViewById(R.id.tv_give_group);
		
		tv_invitation_view=findViewById(R.id.tv_invitation_view);
		tv_administrators_view=findViewById(R.id.tv_administrators_view);
		tv_modified_group_name_view=findViewById(R.id.tv_modified_group_name_view);
		tv_give_group_view=findViewById(R.id.tv_give_group_view);
		
		
		
		tv_top_return.setOnClickListener(this);
		tv_group_members.setOnClickListener(this);
		tv_invitation.setOnClickListener(this);
		tv_administrators.setOnClickListener(this);
		tv_modified_group_name.setOnClickListener(this);
		tv_clear_chat_record.setOnClickListener(this);
		btn_detele_group.setOnClickListener(this);
		tv_give_group.setOnClickListener(this);
		
		//权限控制（隐藏掉要隐藏的控件）
		if(GroupChatActivity.jurisd ==null){
			tv_invitation.setVisibility(View.GONE);
			tv_administrators.setVisibility(View.GONE);
			tv_modified_group_name.setVisibility(View.GONE);
			btn_detele_group.setText("退出群");
			tv_give_group.setVisibility(View.GONE);
			
			tv_invitation_view.setVisibility(View.GONE);
			tv_administrators_view.setVisibility(View.GONE);
			tv_modified_group_name_view.setVisibility(View.GONE);
			tv_give_group_view.setVisibility(View.GONE);
		}else if (GroupChatActivity.jurisd ==MailListInfo.jurisdictionenum.Common) {
			tv_invitation.setVisibility(View.GONE);
			tv_administrators.setVisibility(View.GONE);
			tv_modified_group_name.setVisibility(View.GONE);
			btn_detele_group.setText("退出群");
			tv_give_group.setVisibility(View.GONE);
			
			tv_invitation_view.setVisibility(View.GONE);
			tv_administrators_view.setVisibility(View.GONE);
			tv_modified_group_name_view.setVisibility(View.GONE);
			tv_give_group_view.setVisibility(View.GONE);
		}else if (GroupChatActivity.jurisd ==MailListInfo.jurisdictionenum.Administrators) {
			tv_administrators.setVisibility(View.GONE);
			btn_detele_group.setText("退出群");
			tv_give_group.setVisibility(View.GONE);
			
			tv_administrators_view.setVisibility(View.GONE);
			tv_give_group_view.setVisibility(View.GONE);
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_top_return:
			// Goes back by starting GroupChatActivity with the "return" extra set to true rather
			// than by finishing this screen.
			Intent intent=new Intent(ctx,GroupChatActivity.class);
			intent.putExtra("return", true);
			startActivity(intent);
			break;
		case R.id.tv_group_members://群成员
			startActivity(new Intent(ctx, GroupMembersActivity.class));
			break;
		case R.id.tv_invitation://邀请加入群
			Intent intents =new Intent(ctx, ChoiceMaillistActivity.class);
			// The "choice" extra tells ChoiceMaillistActivity which screen opened it.
			intents.putExtra("choice", "GroupSetingActivity");
			startActivity(intents);
			break;
		case R.id.tv_give_group://转让群组
			startActivity(new Intent(ctx, GiveGroupActivity.class));
			break;
		case R.id.tv_administrators://群管理员
			startActivity(new Intent(ctx, AdministratorsActivity.class));
			break;
		case R.id.tv_modified_group_name://修改群名
			startActivity(new Intent(ctx, ModifiedGroupNameActivity.class));
			break;
		case R.id.tv_clear_chat_record://清除聊天记录
			AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
			alertDialog.setCancelable(false);
			alertDialog.setTitle("确定清除本群所有聊天记录？");
			alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Removes only the local chat rows for tempGroupID; no request goes to the
					// server for this action.
					GroupLogSqlite logSqlite=new GroupLogSqlite(ctx);
					logSqlite.deleteGroup(GroupChatActivity.tempGroupID);
					Toast.makeText(ctx, "清除成功", Toast.LENGTH_SHORT).show();
				}
			});
			alertDialog.setNeutralButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					
				}
			});
			alertDialog.show();
			break;
		case R.id.btn_detele_group://删除群
			//如果是群主则是删除群，如果是其它则退出群
			if(GroupChatActivity.jurisd== MailListInfo.jurisdictionenum.Main){
				deleteGroup();
			}else{
				exitGroup();
			}
			break;
		default:
			break;
		}
	}
	
	
	//删除群组
	private void deleteGroup() {
		AlertDialog.Builder alertDialogs=new AlertDialog.Builder(this);
		alertDialogs.setCancelable(false);
		alertDialogs.setTitle("删除群后你将失去和群友的联系，是否删除群？");
		alertDialogs.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The request runs off the main thread because Android does not allow network
				// calls there; the outcome returns through mHandler.
				Thread thread=new Thread( new DeleteGroup());
				thread.start();
			}
		});
		alertDialogs.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		});
		alertDialogs.show();
		
	}
	
	//退出群
	private void exitGroup() {
		AlertDialog.Builder alertDialogs=new AlertDialog.Builder(this);
		alertDialogs.setCancelable(false);
		alertDialogs.setTitle("退出群后你将失去和群友的联系，是否退出群？");
		alertDialogs.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Thread thread =new Thread(new ExitGroup());
				thread.start();
			}
		});
		alertDialogs.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		alertDialogs.show();
	}
	
	
	
	
	/**
	 * Clears the cached pictures and chat log for tempGroupID. The handlers call it only after the
	 * server returns 0, so a failed request leaves the local data in place.
	 */
	private void deleteOrExitGroup(){
		//清空本地图片缓存
		PushPictureViewSqlite viewSqlite=new PushPictureViewSqlite(ctx);
		viewSqlite.deleteGroup(GroupChatActivity.tempGroupID);
		//清空本地聊天记录缓存
		logSqlite.deleteGroup(GroupChatActivity.tempGroupID); 
	}


	@SuppressLint("HandlerLeak")
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// obj can be null here only if Tool.analysisData returned null, because DeleteGroup
			// otherwise always stores either that result or 1000.
			if(msg.obj==null){
				Toast.makeText(ctx, "返回数据为空，请重试", Toast.LENGTH_SHORT).show();
			}else {
				// Any nonzero value, including the 1000 no-reply code, gets the same generic error
				// toast here, unlike in mExitGroupHandler.
				int r= (Integer) msg.obj;
				if(r==0){
					try {
						deleteOrExitGroup();
					} catch (Exception e) {
						deleteOrExitGroup();
					}
					Toast.makeText(ctx, "已删除", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ctx, GroupListActivity.class));
				}else{
					Toast.makeText(ctx, "错误，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		};
	};
	
	/**
	 * Builds the delete request (mk "52", plus teacher id and name, group id and name, and bs from
	 * Ee.getDate()), waits for the reply and posts the parsed code to mHandler.
	 */
	class DeleteGroup implements Runnable{//删除群
		@SuppressWarnings("unchecked")
		public void run() {
			Message msg=mHandler.obtainMessage();
			HashMap<String,String> map=new HashMap<String,String>();
			map.put("mk", "52");
			map.put("jsid", MainActivity.userID);
			map.put("jsxm", MainActivity.teacherName);
			map.put("gid", GroupChatActivity.tempGroupID);
			map.put("gname", GroupChatActivity.tempGroupName);
			map.put("bs", Ee.getDate());
			String data=null;
			try {
				data=TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A thrown exception leaves data null, so both a failed send and an empty reply end up
			// as code 1000.
			if(data!=null){
				msg.obj=Tool.analysisData(data);
			}else{
				msg.obj=1000;
			}
			msg.sendToTarget();
		}
	}
	
	
	
	@SuppressLint("HandlerLeak")
	final Handler mExitGroupHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.obj==null){
				Toast.makeText(ctx, "失败，请重试", Toast.LENGTH_SHORT).show();
			}else {
				// Codes seen here: 0 is success, 1000 comes from ExitGroup when no reply arrived,
				// 1001 when filling the request map throws, and any other value goes to the
				// generic error.
				int r= (Integer) msg.obj;
				if(r==0){
					try {
						deleteOrExitGroup();
					} catch (Exception e) {
						deleteOrExitGroup();
					}
					Toast.makeText(ctx, "退出成功", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(ctx, GroupListActivity.class));
				}else if (r==1000) {
					Toast.makeText(ctx, "请求错误，请重试", Toast.LENGTH_SHORT).show();
				}else if(r==1001){
					Toast.makeText(ctx, "数据错误，请重新进入", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ctx, "错误，请重试", Toast.LENGTH_SHORT).show();
				}
				
			}
		};
	};
	
	/**
	 * Same flow as DeleteGroup, but with mk "53", an extra "type" entry and mExitGroupHandler as
	 * the target.
	 */
	class ExitGroup implements Runnable{
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			Message msg=mExitGroupHandler.obtainMessage();
			HashMap<String, String> map=new HashMap<String, String>();
			try {
				map.put("mk", "53");
				map.put("jsid", MainActivity.userID);
				map.put("jsxm", MainActivity.teacherName);
				map.put("gname", GroupChatActivity.tempGroupName);
				map.put("gid", GroupChatActivity.tempGroupID);
				map.put("type", "1");
				map.put("bs", Ee.getDate());
			} catch (Exception e) {
				msg.obj=1001;
				msg.sendToTarget();
			}
			
			String data=null;
			try {
				data=TCPNewSendAndReceive.SendAndReceive(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(data!=null){
				msg.obj=Tool.analysisData(data);
			}else{
				msg.obj=1000;
			}
			msg.sendToTarget();
		}
		
	}
}
