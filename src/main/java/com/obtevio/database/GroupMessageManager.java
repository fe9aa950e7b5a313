/*
 * Keeps group-talk data in two RMS stores and mirrors it in memory: groups in a Hashtable keyed by
 * their Long id, topics in a Vector in load order. getInstance loads everything on first use; each
 * change updates the memory copy and then writes or deletes the matching record. Each group's
 * topic and unread counts are kept in step as topics are added and removed. Most changing methods
 * are synchronized on the instance.
 */
package com.obtevio.database;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.obtevio.util.CommonUtil;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

/**
 * Group talk: groups (Category, its record id in "GroupCategories") and their topics
 * (Post, its record id in "GroupTopics").
 */
public final class GroupMessageManager {

    private static GroupMessageManager instance = null;

    private RecordStore groupStore;

    private RecordStore messageStore;

    /**
     * Keyed by the group's Long id, the same key getGroup and removeGroup take.
     */
    private Hashtable groups = new Hashtable();

    private Vector messages = new Vector();

    private GroupMessageManager() {
    }

    public static GroupMessageManager getInstance() {
        if (instance == null) {
            instance = new GroupMessageManager();
            instance.load();
        }
        return instance;
    }

    /**
     * Groups first: reading a topic looks up its group.
     */
    private void load() {
        // Declared outside the try so an enumeration still open after a failure is destroyed
        // below.
        RecordEnumeration e = null;
        try {
            this.groupStore = RecordStore.openRecordStore("GroupCategories", true);
            for (e = this.groupStore.enumerateRecords(null, null, false); e.hasNextElement();) {
                int id = e.nextRecordId();
                Category group = Category.read(new PacketReader(this.groupStore.getRecord(id)), id);
                this.groups.put(group.getId(), group);
            }
            // The group enumeration is closed and cleared before e is reused for topics, so the
            // final check destroys only the topic one.
            e.destroy();
            e = null;
            this.messageStore = RecordStore.openRecordStore("GroupTopics", true);
            for (e = this.messageStore.enumerateRecords(null, null, false); e.hasNextElement();) {
                int id = e.nextRecordId();
                this.messages.addElement(Post.read(new PacketReader(this.messageStore.getRecord(id)), id));
            }
        } catch (Exception failed) {
        }
        if (e != null) {
            e.destroy();
        }
    }

    /**
     * A new topic counts in its group (and as unread when it is); a known id is updated in place
     * of the old one, keeping its read state.
     */
    public final synchronized Post addMessage(long id, String title, String body, String groupName,
            long groupId, long time, int replyCount, String author, long authorId, byte readState) {
        // The group is found or created first, so a topic naming an unknown group creates and
        // stores that group even when the topic is an update.
        Category group = getOrAddGroup(groupName, groupId);
        Post old = getMessageById(id);
        if (old != null) {
            // On an update the caller's readState is replaced by the stored one: a read topic
            // stays 0, anything else becomes 1.
            readState = old.isRead() ? (byte) 0 : (byte) 1;
        }
        Post message = Post.create(id, title, body, groupId, time, replyCount, author, authorId, readState);
        if (old != null) {
            // Taking over the old record id makes updateMessage overwrite the old record instead
            // of adding one; the group counts stay as they were.
            message.setRecordId(old.getRecordId());
            this.messages.setElementAt(message, this.messages.indexOf(old));
            updateMessage(message);
            return message;
        }
        // A new topic is stored and then counted; e.g. the first unread topic of a fresh group
        // leaves it with one topic and one unread.
        updateMessage(message);
        this.messages.addElement(message);
        group.incrementTopicCount();
        if (readState == 1) {
            group.incrementUnread();
        }
        return message;
    }

    /**
     * Null if there is none.
     */
    public final Post getMessageById(long id) {
        for (int i = 0; i < this.messages.size(); i++) {
            Post message = (Post) this.messages.elementAt(i);
            if (message.getId() == id) {
                return message;
            }
        }
        return null;
    }

    public final Vector getMessages() {
        return this.messages;
    }

    /**
     * Newest first.
     */
    public final Vector getMessagesByGroup(long groupId) {
        Vector result = new Vector();
        for (int i = 0; i < this.messages.size(); i++) {
            Post message = (Post) this.messages.elementAt(i);
            // Group ids are compared as long values of the Long keys.
            if (message.getCategory().getId().longValue() == groupId) {
                result.addElement(message);
            }
        }
        CommonUtil.quickSort(result, 0, result.size(), -1, 1);
        return result;
    }

    public final int getMessageCount() {
        return this.messages.size();
    }

    /**
     * Topics read (0) or not (any other state).
     */
    public final int getCount(byte readState) {
        int count = 0;
        for (int i = 0; i < this.messages.size(); i++) {
            // E.g. getCount(0) counts read topics, while getCount(1) and getCount(2) both count
            // the unread ones.
            if (((Post) this.messages.elementAt(i)).isRead() == (readState == 0)) {
                count++;
            }
        }
        return count;
    }

    public final Category getGroup(Long id) {
        return (Category) this.groups.get(id);
    }

    public final Enumeration getGroupKeys() {
        return this.groups.keys();
    }

    public final synchronized Category getOrAddGroup(String name, long id) {
        // Long keys compare by value, so this finds a group that load stored under its own id
        // object.
        Long key = new Long(id);
        Category group = getGroup(key);
        if (group == null) {
            group = Category.create(name, key);
            updateGroup(group);
            this.groups.put(key, group);
        }
        return group;
    }

    /**
     * Its topics go with it.
     */
    public final synchronized void removeGroup(Long id) {
        // Topics go first, while the group is still in the table; removeMessage lowers that
        // group's counts for each one.
        removeMessagesOfGroup(id);
        Category group = (Category) this.groups.remove(id);
        if (group != null) {
            try {
                this.groupStore.deleteRecord(group.getRecordId());
            } catch (Exception e) {
            }
        }
    }

    public final synchronized void removeMessage(Post message) {
        // Only a topic actually held is deleted and uncounted, so removing the same topic twice
        // changes the counts once.
        if (this.messages.removeElement(message)) {
            try {
                this.messageStore.deleteRecord(message.getRecordId());
            } catch (Exception e) {
            }
            Category group = message.getCategory();
            // An unread topic lowers the unread count as well as the topic count.
            if (!message.isRead()) {
                group.decrementUnread();
            }
            group.decrementTopicCount();
        }
    }

    public final synchronized void removeMessagesOfGroup(Long id) {
        // Walking backwards keeps the indexes valid while removeMessage shrinks the Vector.
        for (int i = this.messages.size() - 1; i >= 0; i--) {
            Post message = (Post) this.messages.elementAt(i);
            if (message.getCategory().getId().equals(id)) {
                removeMessage(message);
            }
        }
    }

    public final void removeUnread(Category group) {
        // Guarded so the unread count does not go below zero; nothing is written to the store
        // here.
        if (group.getUnreadCount() > 0) {
            group.decrementUnread();
        }
    }

    /**
     * A group without a record (record id 0) gets one.
     */
    public final synchronized void updateGroup(Category group) {
        PacketWriter writer = new PacketWriter();
        group.writeFields(writer);
        // put returns the new id for an added record, or the same id after an overwrite.
        group.setRecordId(put(this.groupStore, group.getRecordId(), writer.toByteArray()));
    }

    /**
     * A topic without a record (record id 0) gets one.
     */
    public final synchronized void updateMessage(Post message) {
        PacketWriter writer = new PacketWriter();
        message.writeFields(writer);
        message.setRecordId(put(this.messageStore, message.getRecordId(), writer.toByteArray()));
    }

    /**
     * Writes record id, or adds a record when id is 0; returns the record's id.
     */
    private static int put(RecordStore store, int id, byte[] data) {
        try {
            // 0 marks an object never stored; RMS record ids start at 1.
            if (id != 0) {
                store.setRecord(id, data, 0, data.length);
            } else {
                id = store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }
        // When the store call fails the id comes back unchanged, so a new object keeps 0 and is
        // added again on its next save.
        return id;
    }
}
