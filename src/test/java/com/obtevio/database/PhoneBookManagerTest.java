/*
 * Checks PhoneBookManager and PhoneBookGroupManager on one signed-up account: lookup by phone
 * number, group counts as entries move or go, the order of the group list, updates made in sync
 * state, and a downloaded phone book merged through PhonebookDownload. book and groups are the
 * shared singletons. Each test uses its own phone numbers and group names, so entries left by one
 * test do not disturb the others. System groups are reached by index through getSystemGroupId: 0
 * New Imported, 1 Black List, 2 Strangers, 3 My Friends, which is also the order in which they
 * close the group list.
 */
package com.obtevio.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obtevio.Phone;
import com.obtevio.operation.PhonebookDownload;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.PhoneBookScreen;

/** The rules of PhoneBookManager and PhoneBookGroupManager, and the merge of a downloaded phone book. */
public class PhoneBookManagerTest {
    static PhoneBookManager book;
    static PhoneBookGroupManager groups;

    @BeforeClass
    public static void signUp() throws Exception {
        Phone.start();
        // The manager tests run after a sign-up, under this account.
        Phone.signUp("13710002001", "Rita");
        book = PhoneBookManager.getInstance();
        groups = PhoneBookGroupManager.getInstance();
    }

    @Test
    public void entriesAreFoundByPhoneAndCountInTheirGroup() {
        Tag strangers = groups.getGroup(groups.getSystemGroupId(2));
        assertEquals("Strangers", strangers.getText());
        int before = strangers.getCount();
        // Group -1 files the new entry under Strangers and raises that group's count by one.
        Contact a = book.findOrCreateEntry("Abe", "5550001", 7, -1);
        assertSame(strangers, a.getGroup());
        assertEquals(before + 1, strangers.getCount());
        // Outside sync state, a known phone returns the existing entry; the new name and group are
        // ignored and no count changes.
        assertSame(a, book.findOrCreateEntry("Other", "5550001", 0, groups.getSystemGroupId(3)));
        assertEquals("Abe", a.getName());
        assertSame(strangers, a.getGroup());
        assertEquals(before + 1, strangers.getCount());
    }

    @Test
    public void movingAndDeletingKeepGroupCounts() {
        Tag friends = groups.getGroup(groups.getSystemGroupId(3));
        Tag hikers = groups.getOrAddGroup("Hikers");
        Contact c = book.findOrCreateEntry("Cleo", "5550003", 0, friends.getId());
        int inFriends = friends.getCount();
        // Moving an entry lowers the old group's count and raises the new one's.
        c.setGroupId(hikers.getId());
        assertEquals(inFriends - 1, friends.getCount());
        assertEquals(1, hikers.getCount());
        // Deleting lowers only the group the entry is in at that moment.
        book.deleteEntry(c);
        assertEquals(0, hikers.getCount());
        assertEquals(inFriends - 1, friends.getCount());
        assertNull(find("5550003"));
    }

    @Test
    public void groupsListNewestFirstThenSystemGroupsWhichStay() {
        Tag older = groups.getOrAddGroup("Older");
        Tag newer = groups.getOrAddGroup("Newer");
        // A name that already exists returns that group, not a second one.
        assertSame(newer, groups.getOrAddGroup("Newer"));
        // User groups come first, newest first; the four system groups end the array.
        Tag[] all = groups.getAllGroups();
        assertSame(newer, all[0]);
        assertSame(older, all[1]);
        String tail = "";
        // Also checks that a repeated getAllGroups call gives the same instance at each index.
        for (int i = all.length - 4; i < all.length; i++) {
            tail += all[i].getText() + ";";
            assertSame(all[i], groups.getAllGroups()[i]);
        }
        assertEquals("New Imported;Black List;Strangers;My Friends;", tail);
        for (int i = 1; i <= 4; i++) {
            // removeGroup refuses every system group (indexes 0 to 3) and returns null.
            assertNull(groups.removeGroup(groups.getSystemGroupId(i - 1)));
        }
        // A user group is removed and returned, which shortens the list by one and leaves newer at
        // the head.
        assertSame(older, groups.removeGroup(older.getId()));
        assertEquals(all.length - 1, groups.getAllGroups().length);
        assertSame(newer, groups.getAllGroups()[0]);
    }

    @Test
    public void syncStateMergesFoundEntries() {
        Tag imported = groups.getGroup(groups.getSystemGroupId(0));
        Tag friends = groups.getGroup(groups.getSystemGroupId(3));
        Contact b = book.findOrCreateEntry("Bea", "5550002", 0, imported.getId());
        int inImported = imported.getCount(), inFriends = friends.getCount();
        // While sync state is on, an existing entry takes the name and group it is given, and both
        // group counts follow the move.
        PhoneBookManager.pushSyncState();
        try {
            assertSame(b, book.findOrCreateEntry("Beatrice", "5550002", 0, friends.getId()));
            assertEquals("Beatrice", b.getName());
            assertSame(friends, b.getGroup());
            assertEquals(inImported - 1, imported.getCount());
            assertEquals(inFriends + 1, friends.getCount());
            // A null name and group -1 leave the synced values as they were.
            book.findOrCreateEntry(null, "5550002", 0, -1);
            assertEquals("Beatrice", b.getName());
            assertSame(friends, b.getGroup());
        } finally {
            // Popped in finally, so a failed assertion does not leave sync state on for the other
            // tests.
            PhoneBookManager.popSyncState();
        }
        // After the pop, updates to a known phone are ignored again.
        book.findOrCreateEntry("Bee", "5550002", 0, imported.getId());
        assertEquals("Beatrice", b.getName());
        assertSame(friends, b.getGroup());
    }

    @Test
    public void downloadMergesTheServerCopy() {
        Contact dan = book.findOrCreateEntry("Dan", "5550004", 0, groups.getSystemGroupId(0));
        PhoneBookScreen screen = new PhoneBookScreen((byte) 0);
        // Each downloaded entry is written as name, phone and group-name strings. Dan's phone is
        // already in the book; Eve's is new, and so is her group Climbers.
        PacketWriter reply = new PacketWriter().writeByte(114).writeByte(0).writeByte(2)
                .writeString("Daniel").writeString("5550004").writeString("Strangers")
                .writeString("Eve").writeString("5550005").writeString("Climbers");
        new PhonebookDownload(screen).onResponse(null, new PacketReader(reply.toByteArray()));
        assertEquals("Daniel", dan.getName());
        assertEquals("Strangers", dan.getGroup().getText());
        Contact eve = find("5550005");
        assertEquals("Eve", eve.getName());
        // The unknown group name was created and, as the newest group, heads the list.
        assertSame(groups.getAllGroups()[0], eve.getGroup());
        String rows = Phone.text(screen);
        // The screen lists Climbers with its count of 1 and Eve indented under it; Daniel comes
        // after the Strangers heading.
        assertTrue(rows, rows.startsWith("Climbers (1)\n  Eve\n") && rows.indexOf("  Daniel\n") > rows.indexOf("Strangers"));
        // The download leaves sync state off again, so this rename is ignored.
        book.findOrCreateEntry("Danny", "5550004", 0, -1);
        assertEquals("Daniel", dan.getName());
    }

    /**
     * Linear scan over every entry; null when no entry has that phone.
     */
    static Contact find(String phone) {
        Contact[] all = book.getAllEntries();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getPhone().equals(phone)) {
                return all[i];
            }
        }
        return null;
    }
}
