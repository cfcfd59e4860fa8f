/*
 * Each test builds one store on the Robolectric application, writes rows, and checks two things:
 * reads are filtered by the user and partner ids passed in, and deletes remove only the matching
 * rows. The chat and history builders fix every field but the ids and texts, so the read-back
 * assertions can compare whole field lists. The contacts tests take their lists from the service
 * replacement through table(), which cuts the JSON array out of the reply.
 */
package com.lanronex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanronex.TestSupport;
import com.lanronex.entrys.Chat;
import com.lanronex.entrys.ChatHistory;
import com.lanronex.entrys.Classmate;
import com.lanronex.entrys.Friend;
import com.lanronex.entrys.Teacher;

/** The SQLiteHelper tables through the four stores that keep chats, histories, offline messages and contacts. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

	/**
	 * Each store opens its SQLite database on this application context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private static Chat chat(String sid, String rid, String content, String time) {
		// Fixed type 2, flag 1 and sendOrRecieve 1. The name is "n" plus the receiver, so rid 1101
		// reads back as "n1101".
		Chat c = new Chat();
		c.setSId(sid);
		c.setRId(rid);
		c.setRName("n" + rid);
		c.setContent(content);
		c.setTime(time);
		c.setType(2);
		c.setFlag(1);
		c.setSendOrRecieve(1);
		return c;
	}

	private static ChatHistory history(String sid, String rid, String name, String last) {
		// The image URL is built from rid and the last time is fixed, so tests override only what
		// they check.
		ChatHistory h = new ChatHistory();
		h.setSid(sid);
		h.setRid(rid);
		h.setRname(name);
		h.setLastContent(last);
		h.setLastTime("2025-05-01 10:00:00");
		h.setImgurl("http://oa.school.example/Images/u" + rid + ".png");
		h.setType(0);
		return h;
	}

	@Test
	public void chatRecordDbKeepsEachConversationsMessagesUntilDeleted() {
		ChatRecordDB db = new ChatRecordDB(context);
		Chat first = chat("1001", "1101", "你好", "2025-05-01 10:00:00");
		db.addChatRecord(new ArrayList<Chat>(Arrays.asList(first, chat("1001", "1102", "在吗", "2025-05-01 10:01:00"))));
		db.addSingleRecord(chat("1001", "1101", "明天见", "2025-05-01 10:02:00"));

		// The partner id comes first and the owner second. Both 1001→1101 messages come back in
		// insertion order: the one from addChatRecord, then the one from addSingleRecord.
		ArrayList<Chat> talk = db.getChatRecord("1101", "1001");
		assertEquals(2, talk.size());
		Chat read = talk.get(0);
		assertEquals(Arrays.asList("1001", "1101", "n1101", "你好", "2025-05-01 10:00:00", 2, 1, 1),
				Arrays.asList(read.getSId(), read.getRId(), read.getRName(), read.getContent(), read.getTime(),
						read.getType(), read.getFlag(), read.getSendOrRecieve()));
		// Swapping the two ids finds nothing, so the argument order matters.
		assertTrue(db.getChatRecord("1001", "1101").isEmpty());

		// Only the message passed in is removed; the later one in the same conversation stays.
		db.deleteRecord(first);
		assertEquals("明天见", db.getChatRecord("1101", "1001").get(0).getContent());
		assertEquals(1, db.getChatRecord("1101", "1001").size());
		// deleteAllRecord takes no ids and also clears the other conversation with 1102.
		db.deleteAllRecord();
		assertTrue(db.getChatRecord("1102", "1001").isEmpty());
	}

	@Test
	public void historyDbUpdatesTheLastMessageAndDeletesPerUser() {
		HistoryDB db = new HistoryDB(context);
		db.addHistory(history("1001", "1101", "张妈妈", "你好"));
		db.addHistory(history("1002", "1101", "张妈妈", "早"));

		ChatHistory later = history("1001", "1101", "改名", "[图片]");
		later.setLastTime("2025-05-02 09:00:00");
		later.setImgurl("other.png");
		later.setType(1);
		// The read-back shows the name and image URL keep their stored values while the last
		// content, time and type change. The update therefore touches only those three columns of
		// the row matching sid and rid.
		db.updateHistory(later);
		// Rows are listed per owner sid; user 1002's row with the same partner is untouched.
		ArrayList<ChatHistory> mine = db.getHistoryList("1001");
		assertEquals(1, mine.size());
		ChatHistory read = mine.get(0);
		assertEquals(Arrays.asList("1101", "张妈妈", "[图片]", "2025-05-02 09:00:00",
				"http://oa.school.example/Images/u1101.png", "1001", 1),
				Arrays.asList(read.getRid(), read.getRname(), read.getLastContent(), read.getLastTime(),
						read.getImgurl(), read.getSid(), read.getType()));

		db.deleteHistoryByRid("1101", "1001");
		assertTrue(db.getHistoryList("1001").isEmpty());
		assertEquals("早", db.getHistoryList("1002").get(0).getLastContent());
		db.deleteAllHistory("1002");
		assertTrue(db.getHistoryList("1002").isEmpty());
	}

	@Test
	public void outLineRecordDbKeepsOfflineMessagesPerSender() {
		OutLineRecordDB db = new OutLineRecordDB(context);
		db.insertList(new ArrayList<Chat>(Arrays.asList(chat("1101", "1001", "a", "2025-05-01 10:00:00"),
				chat("1102", "1001", "b", "2025-05-01 10:01:00"))));
		db.addRecord(chat("1101", "1001", "c", "2025-05-01 10:02:00"));
		db.addRecord(chat("1101", "1002", "d", "2025-05-01 10:03:00"));

		// The count is by sender: 1101 sent a, c and d (d to 1002), giving 3.
		assertEquals(3, db.getAllCount("1101"));
		// The receiver comes first and the sender second, giving a and c, the two 1101→1001
		// messages.
		ArrayList<Chat> toMe = db.getRecordByRid("1001", "1101");
		assertEquals(2, toMe.size());
		assertEquals(Arrays.asList("1101", "1001", "n1001", "a", 2, "2025-05-01 10:00:00", 1, 1),
				Arrays.asList(toMe.get(0).getSId(), toMe.get(0).getRId(), toMe.get(0).getRName(), toMe.get(0).getContent(),
						toMe.get(0).getType(), toMe.get(0).getTime(), toMe.get(0).getSendOrRecieve(), toMe.get(0).getFlag()));
		// There is one row per stored record, not per partner: 3 rows, in insertion order, so the
		// last is d to 1002.
		ArrayList<ChatHistory> rows = db.getOutHistory("1101");
		assertEquals(3, rows.size());
		assertEquals("d", rows.get(2).getLastContent());
		assertEquals("1002", rows.get(2).getRid());

		// This removes the two 1101→1001 records and leaves d, so 1101 still counts 1 and 1102's
		// record is untouched.
		db.deleteByRid("1001", "1101");
		assertEquals(1, db.getAllCount("1101"));
		assertEquals(1, db.getAllCount("1102"));
		db.deleteBySid("1101");
		assertEquals(0, db.getAllCount("1101"));
	}

	@Test
	public void contactsListDbKeepsTheServicesTeachersPerUser() throws Exception {
		TestSupport.freshService();
		ArrayList<Teacher> teachers = table("GetTeacherByT", new TypeToken<ArrayList<Teacher>>() {});
		ContactsListDB db = new ContactsListDB(context);
		db.insertTeacherlist(teachers);

		// Teachers are kept under the owning user; the same rows are not visible under 1002, nor
		// as classmates.
		ArrayList<Teacher> stored = db.getTeacherList(TestSupport.TEACHER_UID);
		assertEquals(2, stored.size());
		assertEquals("李老师", stored.get(1).getTruename());
		assertEquals("1002", stored.get(1).getUid());
		assertEquals(1, stored.get(1).getGroup());
		assertTrue(db.getTeacherList("1002").isEmpty());
		assertTrue(db.getClassmatesList(TestSupport.TEACHER_UID).isEmpty());
		// The lookup takes the owner and then the contact, and gives null when the owner has no
		// such contact.
		assertEquals("http://oa.school.example/Images/u1002.png", db.getImgurlByRid(TestSupport.TEACHER_UID, "1002"));
		assertNull(db.getImgurlByRid("1002", "1001"));

		// deletelist takes no user and empties the lists for everyone.
		db.deletelist();
		assertTrue(db.getTeacherList(TestSupport.TEACHER_UID).isEmpty());
	}

	@Test
	public void contactsListDbKeepsClassmatesAndFamiliesPerUser() throws Exception {
		TestSupport.freshService();
		ArrayList<Classmate> babies = table("GetClassBabyByTeacher", new TypeToken<ArrayList<Classmate>>() {});
		ArrayList<Friend> parents = table("GetUserrelation", new TypeToken<ArrayList<Friend>>() {});
		ContactsListDB db = new ContactsListDB(context);
		db.insertClassMatelist(babies, TestSupport.TEACHER_UID);
		db.insertFriendlist(parents, TestSupport.TEACHER_UID);

		assertEquals(4, db.getClassmatesList(TestSupport.TEACHER_UID).size());
		assertEquals(parents.size(), db.getFriendList(TestSupport.TEACHER_UID).size());
		// Equal sizes and an equal first name show the friends come back in the service's order.
		assertEquals(parents.get(0).getUname(), db.getFriendList(TestSupport.TEACHER_UID).get(0).getUname());
		assertTrue(db.getFriendList("1002").isEmpty());
		db.deletelist();
	}

	/** A list the service replacement gives the teacher. */
	private static <T> ArrayList<T> table(String method, TypeToken<ArrayList<T>> type) throws Exception {
		// Cuts from the first '[' to the last ']' inclusive, so any wrapper around the JSON array
		// is dropped; a reply with no '[' makes substring throw.
		String reply = TestSupport.call(method, "uid", TestSupport.TEACHER_UID);
		return new Gson().fromJson(reply.substring(reply.indexOf("["), reply.lastIndexOf("]") + 1), type.getType());
	}
}
