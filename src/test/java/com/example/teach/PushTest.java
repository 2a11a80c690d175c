package com.example.teach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.app.Application;
import android.content.Intent;

import com.example.teach.model.ChatMessage;
import com.example.teach.service.Fw;
import com.example.teach.sqilte.ChatLogSqlite;
import com.example.teach.sqilte.PushPictureViewSqlite;

import teachserver.PushHub;
import teachserver.Pushes;
import teachserver.Server;

public class PushTest extends AppTest {
	private ServiceController<Fw> fw;
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopFw() {
		if (fw != null) {
			fw.destroy();
		}
	}

	/** The teacher signs in; Fw starts as the app's startService would and sends its heartbeat. */
	private void signInWithFw() {
		signIn("zhangli", "123456");
		fw = Robolectric.buildService(Fw.class).create().startCommand(0, 0);
		waitFor(() -> PushHub.lastHeartbeat("T1") != null);
	}

	@Test
	public void textPushIsStoredAndAnnounced() {
		signInWithFw();
		Pushes.text(Server.data(), "T2", "T1", "明天开会", "2026-12-16 08:00:00");
		waitFor(() -> new ChatLogSqlite(app).query("T2").size() == 1);
		ChatMessage m = new ChatLogSqlite(app).query("T2").get(0);
		assertEquals("明天开会", m.getMsg());
		assertEquals(ChatMessage.Type.INCOMING, m.getType());
		ChatMessage who = new ChatLogSqlite(app).querySendInfo("T2");
		assertEquals("T1", who.getStudentID());
		assertEquals("张丽", who.getSendName());
		assertEquals("王强", new PushPictureViewSqlite(app).checkNameAccordingToID("T2"));
		waitFor(() -> shadowOf(app).getBroadcastIntents().size() >= 2);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("T2", sent.get(0).getStringExtra("Fid"));
		assertEquals("NewMessage", sent.get(1).getStringExtra("CommunicationActivity"));
	}
}
