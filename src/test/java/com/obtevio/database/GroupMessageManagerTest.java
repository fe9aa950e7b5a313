/*
 * Checks the bookkeeping GroupMessageManager keeps for each group: topic count, unread count, the
 * manager-wide count by read state, and what removing a topic or a group takes away. Both tests
 * share the singleton manager and use disjoint topic ids and group ids, so neither depends on the
 * other's data.
 */
package com.obtevio.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obtevio.Phone;

/** GroupMessageManager's counters: a group's topics and its unread topics. */
public class GroupMessageManagerTest {
    static GroupMessageManager manager;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        manager = GroupMessageManager.getInstance();
    }

    /**
     * Adds a topic whose title is "T" plus its id and whose group name is "G" plus the group id. A
     * readState of 1 is counted as unread.
     */
    static Post add(long id, long group, byte readState) {
        return manager.addMessage(id, "T" + id, "body", "G" + group, group, id, 0, "author", 1, readState);
    }

    @Test
    public void countersFollowTopics() {
        add(101, 10, (byte) 1);
        Category group = manager.getGroup(new Long(10));
        assertEquals("G10", group.getName());
        Post mine = add(102, 10, (byte) 0);
        assertEquals(2, group.getTopicCount());
        assertEquals(1, group.getUnreadCount());
        // a known topic is updated, not counted again, and keeps its read state
        Post again = add(101, 10, (byte) 0);
        // The topic stays at the read state it had, unread, even though 0 was passed.
        assertFalse(again.isRead());
        assertEquals(2, group.getTopicCount());
        assertEquals(1, group.getUnreadCount());
        assertEquals(1, manager.getCount((byte) 1));
        again.markRead();
        assertEquals(0, group.getUnreadCount());
        // Marking an already read topic again leaves the unread count at 0, not below.
        again.markRead();
        assertEquals(0, group.getUnreadCount());
        assertEquals(0, manager.getCount((byte) 1));
        Post other = add(103, 10, (byte) 1);
        // Removing topic 103, which is unread, lowers both the topic count and the unread count
        // back.
        manager.removeMessage(other);
        assertEquals(2, group.getTopicCount());
        assertEquals(0, group.getUnreadCount());
        manager.removeMessage(mine);
        assertEquals(1, group.getTopicCount());
        assertNull(manager.getMessageById(102));
    }

    @Test
    public void removeGroupTakesItsTopics() {
        add(201, 20, (byte) 1);
        add(202, 20, (byte) 0);
        add(301, 30, (byte) 1);
        // Taken before the removal because the manager also holds topics from the other test.
        int count = manager.getMessageCount();
        manager.removeGroup(new Long(20));
        assertNull(manager.getGroup(new Long(20)));
        assertEquals(count - 2, manager.getMessageCount());
        assertNull(manager.getMessageById(201));
        assertEquals(1, manager.getMessagesByGroup(30).size());
        // Group 30 is untouched: its one topic and its unread count survive.
        assertEquals(1, manager.getGroup(new Long(30)).getUnreadCount());
    }
}
