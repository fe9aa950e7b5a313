/*
 * Saves messages and topics through the live MessageManager and TopicManager, then checks their
 * effects on the "Messages", "MessageContent" and "topics" record stores and on the in-memory
 * lists. record() opens a store by name and decodes one raw record, and assertGone proves a record
 * was deleted. The managers are singletons that all tests share, and each test gives its topics
 * their own ids (500, 600, 700, or none). The only check of a fresh load from disk clears both
 * singletons by reflection with setInstance, so that the next getInstance calls read the stores
 * again.
 */
package com.obtevio.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obtevio.Phone;
import com.obtevio.util.PacketReader;

/**
 * The message and topic records as MessageManager and TopicManager write and read them, their
 * deletes and the box filters the main menu uses.
 */
public class MessageStoreTest {
    /**
     * Created once for the class and reused by every test as the owners of messages and topics.
     */
    static Contact dan, eve;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // A group id of -1 files the entry under Strangers, as PhoneBookManagerTest shows.
        dan = PhoneBookManager.getInstance().findOrCreateEntry("Dan", "8613900000001", 42, -1);
        eve = PhoneBookManager.getInstance().findOrCreateEntry("Eve", "8613900000002", 43, -1);
    }

    @Test
    public void recordsReadBackFromTheStores() throws Exception {
        // message() has already saved once, which assigns the record id; the save below rewrites
        // that same record with the new id and timestamp.
        Message m = message("first", 1, dan, 500);
        m.setMessageId(77);
        m.setTimestamp(1000);
        assertTrue(MessageManager.getInstance().saveMessage(m));
        m.setText("second"); // a stored message rewrites its text record

        // Decoding the raw record gives "second" even though no save followed setText.
        Message back = Message.fromRecord(record("Messages", m.getRecordId().intValue()));
        assertEquals(1, back.getMessageType());
        assertEquals(1000, back.getTimestamp());
        assertEquals(77, back.getMessageId());
        // assertSame: the stored contact resolves to the PhoneBookManager entry itself, not to an
        // equal copy.
        assertSame(dan, back.getContact());
        assertEquals(500, back.getTopic().getId());
        assertEquals("second", back.getText());

        // The topic's slot, read back from the message record, is its record id in "topics".
        Topic topic = Topic.fromRecord(record("topics", back.getTopic().getSlot().intValue()));
        assertEquals(500, topic.getId());
        assertSame(dan, topic.getContact());
        // One message refers to topic 500, so its count is 1.
        assertEquals(1, topic.getUseCount());
        assertTrue(topic.hasLastUsed());

        // both managers loaded afresh from their stores
        setInstance(MessageManager.class, null);
        setInstance(TopicManager.class, null);
        // If no loaded message has id 77, this stays null and the text check below fails with a
        // NullPointerException.
        Message loaded = null;
        // The list also holds messages from the other tests, so it is scanned for the id rather
        // than indexed.
        for (Object o : MessageManager.getInstance().getSortedMessages()) {
            if (((Message) o).getMessageId() == 77) {
                loaded = (Message) o;
            }
        }
        assertEquals("second", loaded.getText());
        assertEquals(m.getRecordId(), loaded.getRecordId());
        // The reloaded message points at TopicManager's own topic 500, not a separate instance.
        assertSame(TopicManager.getInstance().getTopic(500), loaded.getTopic());
        // The label is the contact name with the topic's use count in brackets.
        assertEquals("Dan(1)", loaded.getTopic().getLabel());
    }

    @Test
    public void deletesReleaseTopicsAndPurgeThem() throws Exception {
        // a and b share topic 600; c alone uses 700. Each call builds a new Topic, but the count
        // of 2 below shows the manager merges them by id.
        Message a = message("a", 0, eve, 600), b = message("b", 0, eve, 600), c = message("c", 0, dan, 700);
        Topic t6 = TopicManager.getInstance().getTopic(600), t7 = TopicManager.getInstance().getTopic(700);
        assertEquals(2, t6.getUseCount());
        // Both record ids are taken before the delete, so the stores can still be checked after
        // it.
        int slot = a.getRecordId().intValue(), text = a.getTextRecordId();

        assertTrue(MessageManager.getInstance().deleteMessage(a));
        // deleteMessage marks the message with type 4.
        assertEquals(4, a.getMessageType());
        assertGone("Messages", slot);
        assertGone("MessageContent", text);
        assertFalse(MessageManager.getInstance().getSortedMessages().contains(a));
        assertEquals(1, t6.getUseCount());
        // The lowered count is also written to the topic's own record.
        assertEquals(1, Topic.fromRecord(record("topics", t6.getSlot().intValue())).getUseCount());
        assertTrue(TopicManager.getInstance().getActiveTopics().contains(t6));

        MessageManager.getInstance().deleteMessage(b); // the last one: the topic is unused now
        assertFalse(TopicManager.getInstance().getActiveTopics().contains(t6));
        assertNull(TopicManager.getInstance().getTopic(600));
        assertGone("topics", t6.getSlot().intValue());

        assertTrue(TopicManager.getInstance().deleteTopic(t7)); // takes its messages along
        // The cascade also marks c with type 4.
        assertEquals(4, c.getMessageType());
        assertFalse(MessageManager.getInstance().getSortedMessages().contains(c));
        assertNull(TopicManager.getInstance().getTopic(700));
        assertGone("topics", t7.getSlot().intValue());
    }

    @Test
    public void boxFilters() {
        // Types 0 and 1 are read and unread inbox messages. A topic of 0 leaves each message
        // without a topic.
        Message read1 = message("r1", 0, dan, 0), unread1 = message("u1", 1, dan, 0);
        Message read2 = message("r2", 0, dan, 0), unread2 = message("u2", 1, dan, 0);
        Message draft = message("d", 2, dan, 0), sent = message("s", 3, dan, 0);
        MessageManager mm = MessageManager.getInstance();
        Vector inbox = mm.getSortedMessages();
        // indexOf gives -1 for a missing message, so u2 >= 0 together with the ascending chain
        // proves that all four are in the list.
        int u2 = inbox.indexOf(unread2), u1 = inbox.indexOf(unread1), r2 = inbox.indexOf(read2), r1 = inbox.indexOf(read1);
        assertTrue(u2 >= 0 && u2 < u1 && u1 < r2 && r2 < r1); // unread first, each newest first
        assertFalse(inbox.contains(draft) || inbox.contains(sent));
        // as the main menu uses them: SendBox type 3, DraftBox type 2
        assertTrue(mm.getSentMessages().contains(sent) && !mm.getSentMessages().contains(draft));
        assertTrue(mm.getDraftMessages().contains(draft) && !mm.getDraftMessages().contains(sent));
    }

    /** A saved message of that type, in the topic of that id with the contact (none for 0). */
    static Message message(String text, int type, Contact contact, long topic) {
        Message m = Message.create(text, type);
        m.setContact(contact);
        // 0 means no topic, so setTopic is skipped.
        if (topic != 0) {
            m.setTopic(new Topic(topic, contact));
        }
        assertTrue(MessageManager.getInstance().saveMessage(m));
        return m;
    }

    /**
     * Passing false to openRecordStore never creates the store, so a missing store makes the test
     * fail.
     */
    static PacketReader record(String store, int id) throws Exception {
        // not closed: the store is the one the managers hold open
        return new PacketReader(RecordStore.openRecordStore(store, false).getRecord(id));
    }

    /**
     * Only InvalidRecordIDException counts as deleted; any other exception from record() escapes
     * and fails the test.
     */
    static void assertGone(String store, int id) throws Exception {
        try {
            record(store, id);
            fail(store + " still holds record " + id);
        } catch (InvalidRecordIDException expected) {
            // deleted
        }
    }

    /**
     * Overwrites a class's private static field named "instance". With null, the next getInstance
     * call builds a new manager.
     */
    static void setInstance(Class c, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, value);
    }
}
