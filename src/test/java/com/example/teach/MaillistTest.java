/*
 * Robolectric tests for the teacher and parent address books, their local SQLite tables and the
 * contact dialog. fromAddressTab opens Txl on the address-book tab and returns the intent that a
 * tapped entry starts, and the tests feed that intent to the book activity. Each test waits for
 * the background fetch to fill the ListView adapter. It then drives the search field and the row
 * phone icons and checks the intents they start.
 */
package com.example.teach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.teach.model.MailListInfo;
import com.example.teach.sqlite.MailListSqlite;
import com.example.teach.sqlite.ParentMailListSqlite;
import com.example.teach.sqlite.TeacherMailListSqlite;

import teachserver.Server;

/** Teacher and parent address books and the contact dialog they open. */
public class MaillistTest extends AppTest {

	/** Opens the address-book tab of the message list and taps one of its entries. */
	static Intent fromAddressTab(int entry) {
		// The choice extra picks which tab Txl shows, so the entry ids passed in must belong to
		// the address-book tab.
		Txl txl = Robolectric.buildActivity(Txl.class, new Intent().putExtra("choice", "通讯录")).setup().get();
		txl.findViewById(entry).performClick();
		return shadowOf(txl).getNextStartedActivity();
	}

	/**
	 * Builds row i's view fresh from the adapter with no convert view and reads tv_text1, so it
	 * works for rows that are not on screen.
	 */
	static String row(ListView lv, int i) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_text1)).getText().toString();
	}

	@Test
	public void teacherBookFetchesKeepsSearchesAndRefetches() {
		signIn("zhangli", "123456");
		Intent open = fromAddressTab(R.id.tv_js_addresslist);
		final TeacherMaillistActivity a = Robolectric.buildActivity(TeacherMaillistActivity.class, open).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_teach_maillist);
		// Two entries are expected, and the same two must be stored in TeacherMailListSqlite.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		assertEquals("姓名：王强", row(lv, 0));
		assertEquals(2, new TeacherMailListSqlite(a).query().size());

		((EditText) a.findViewById(R.id.et_teach_search_maillist)).setText("刘");
		// The search filters as soon as the text changes, with no wait, leaving one match.
		assertEquals(1, lv.getAdapter().getCount());
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_phone).performClick();
		Intent dialog = shadowOf(a).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		// The dialog gets the phone number as a long extra and the user id as a string.
		assertEquals(13800000003L, dialog.getLongExtra("phone", 0));
		assertEquals("T3", dialog.getStringExtra("userID"));

		// The new server teacher appears only after the save action is confirmed. The search is
		// cleared first so all three rows can show.
		Server.data().add("teacher", "id", "T4", "name", "陈静", "phone", "13800000004");
		((EditText) a.findViewById(R.id.et_teach_search_maillist)).setText("");
		a.findViewById(R.id.tv_preservation).performClick();
		// Confirming triggers the refetch; the stored table and the adapter are each polled
		// because they update asynchronously.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> new TeacherMailListSqlite(a).query().size() == 3);
		waitFor(() -> lv.getAdapter().getCount() == 3);
	}

	@Test
	public void teacherBookAsksEachPageOnce() {
		signIn("zhangli", "123456");
		// Adding 300 teachers makes the list span several pages. 302 adapter rows and 302 distinct
		// stored ids show that every page arrived and no entry was repeated.
		for (int i = 0; i < 300; i++) {
			Server.data().add("teacher", "id", "T" + (1000 + i), "name", "教师" + i, "phone", "1370000" + (1000 + i));
		}
		// Built with no intent extras, so the book must work without the tab's intent.
		final TeacherMaillistActivity a = Robolectric.buildActivity(TeacherMaillistActivity.class).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_teach_maillist);
		// Only the adapter's presence is awaited, so the book is expected to set its adapter once
		// every page is in.
		waitFor(() -> lv.getAdapter() != null);
		Set<String> ids = new HashSet<String>();
		for (MailListInfo m : new TeacherMailListSqlite(a).query()) {
			ids.add(m.getUserid());
		}
		assertEquals(302, lv.getAdapter().getCount());
		assertEquals(302, ids.size());
	}

	@Test
	public void theOtherAddressBookTablesKeepWhatIsStored() {
		// The same ContentValues is reused: ParentMailListSqlite gets the added username and reads
		// rows back by it.
		ContentValues v = new ContentValues();
		v.put("name", "李建国");
		v.put("phone", "13900000001");
		new MailListSqlite(RuntimeEnvironment.getApplication()).insert(v);
		assertEquals("李建国", new MailListSqlite(RuntimeEnvironment.getApplication()).query().get(0).getName());
		v.put("username", "zhangli");
		new ParentMailListSqlite(RuntimeEnvironment.getApplication()).insert(v);
		assertEquals(1, new ParentMailListSqlite(RuntimeEnvironment.getApplication()).query("zhangli").size());
	}

	@Test
	public void parentBookListsTheClassParentsAndSearches() {
		signIn("zhangli", "123456");
		Intent open = fromAddressTab(R.id.tv_jz_addresslist);
		StudentMaillistActivity a = Robolectric.buildActivity(StudentMaillistActivity.class, open).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv_teach_maillist);
		// Three parents are expected, each shown with the child's name in parentheses.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		assertEquals("姓名：李建国（李小明家长）", row(lv, 0));
		((EditText) a.findViewById(R.id.et_teach_search_maillist)).setText("赵");
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("姓名：赵敏（赵天宇家长）", row(lv, 0));
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_phone).performClick();
		Intent dialog = shadowOf(a).getNextStartedActivity();
		// The phone icon of the filtered row must pass that parent's id and number, not those of
		// the first unfiltered row.
		assertEquals("P3", dialog.getStringExtra("userID"));
		assertEquals(13900000003L, dialog.getLongExtra("phone", 0));
	}

	@Test
	public void contactDialogCallsTextsAndOpensChat() {
		// The dialog is opened directly with the extras a book passes, plus sender and receiver
		// names and the maillist kind, so no sign-in is needed.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("phone", 13800000002L)
				.putExtra("userID", "T2").putExtra("studentID", "T1").putExtra("sendName", "张丽")
				.putExtra("receiveName", "王强").putExtra("maillist", "teacher");
		Activity a = Robolectric.buildActivity(DialogActivity.class, open).setup().get();
		a.findViewById(R.id.ll_phone).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		// Calling uses ACTION_CALL with a tel: URI, and texting uses an smsto: URI built from the
		// same long phone extra.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000002", call.getDataString());
		a.findViewById(R.id.ll_send_message).performClick();
		assertEquals("smsto:13800000002", shadowOf(a).getNextStartedActivity().getDataString());
		a.findViewById(R.id.ll_chat).performClick();
		// The chat intent passes userID and receiveName through unchanged and must carry
		// studentID.
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("T2", chat.getStringExtra("userID"));
		assertEquals("王强", chat.getStringExtra("receiveName"));
		assertTrue(chat.hasExtra("studentID"));
	}
}
