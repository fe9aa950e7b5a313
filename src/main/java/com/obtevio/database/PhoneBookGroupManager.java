package com.obtevio.database;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.obtevio.util.AppConstants;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

/**
 * Phone-book groups from the "PhoneBookGroups" store; a Tag's id is its record id. The system
 * groups of AppConstants.contactGroupNames are the store's first records, so their ids are 1 to 4.
 */
public final class PhoneBookGroupManager {

    private static PhoneBookGroupManager instance = null;

    private RecordStore store;

    /**
     * Display order: user groups newest first, then the system groups in contactGroupNames order.
     */
    private Vector groups = new Vector();

    private PhoneBookGroupManager() {
    }

    public static PhoneBookGroupManager getInstance() {
        if (instance == null) {
            instance = new PhoneBookGroupManager();
            instance.load();
        }
        return instance;
    }

    private void load() {
        RecordEnumeration e = null;
        try {
            this.store = RecordStore.openRecordStore("PhoneBookGroups", true);
            if (this.store.getNumRecords() == 0) {
                for (int i = 0; i < AppConstants.contactGroupNames.length; i++) {
                    Tag tag = Tag.create(AppConstants.contactGroupNames[i], 0);
                    updateGroup(tag);
                    this.groups.addElement(tag);
                }
                return;
            }
            for (e = this.store.enumerateRecords(null, null, false); e.hasNextElement();) {
                int id = e.nextRecordId();
                Tag tag = Tag.create(null, 0);
                tag.readFields(new PacketReader(this.store.getRecord(id)));
                tag.setId(id);
                int i = 0;
                while (i < this.groups.size() && rank((Tag) this.groups.elementAt(i)) > rank(tag)) {
                    i++;
                }
                this.groups.insertElementAt(tag, i);
            }
        } catch (Exception failed) {
        }
        if (e != null) {
            e.destroy();
        }
    }

    /**
     * Sorting by rank, highest first, gives the display order.
     */
    private int rank(Tag tag) {
        return isSystemGroupId(tag.getId()) ? -tag.getId() : tag.getId();
    }

    public final Tag[] getAllGroups() {
        Tag[] all = new Tag[this.groups.size()];
        this.groups.copyInto(all);
        return all;
    }

    /**
     * Null for an unknown id.
     */
    final Tag getGroup(int id) {
        for (int i = 0; i < this.groups.size(); i++) {
            Tag tag = (Tag) this.groups.elementAt(i);
            if (tag.getId() == id) {
                return tag;
            }
        }
        return null;
    }

    public final synchronized Tag getOrAddGroup(String text) {
        for (int i = 0; i < this.groups.size(); i++) {
            Tag tag = (Tag) this.groups.elementAt(i);
            if (tag.getText().equals(text)) {
                return tag;
            }
        }
        Tag tag = Tag.create(text, 0);
        updateGroup(tag);
        this.groups.insertElementAt(tag, 0);
        return tag;
    }

    public final int getSystemGroupId(int index) {
        return index + 1;
    }

    public final boolean isSystemGroupId(int id) {
        return id >= 1 && id <= AppConstants.contactGroupNames.length;
    }

    /**
     * Returns null for a system group or an unknown id, else the removed group.
     */
    public final synchronized Tag removeGroup(int id) {
        Tag tag = getGroup(id);
        if (tag == null || isSystemGroupId(id)) {
            return null;
        }
        this.groups.removeElement(tag);
        try {
            this.store.deleteRecord(id);
        } catch (Exception e) {
        }
        return tag;
    }

    /**
     * A tag without an id (0) gets a new record and takes its id.
     */
    public final synchronized void updateGroup(Tag tag) {
        PacketWriter writer = new PacketWriter();
        tag.writeFields(writer);
        byte[] data = writer.toByteArray();
        try {
            if (tag.getId() == 0) {
                tag.setId(this.store.addRecord(data, 0, data.length));
            } else {
                this.store.setRecord(tag.getId(), data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }
}
