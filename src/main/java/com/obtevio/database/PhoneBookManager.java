/*
 * Loads the phone book once into memory and writes each change straight back: entries under their
 * RMS slot, plus an ordered list of recent correspondents stored as an int array of slots. Entries
 * are looked up by exact phone, and a new one is created only when its group's acquire accepts it.
 * A static counter of nested sync sections decides whether a found entry is overwritten with
 * server data. A sorted array of invited entries is recomputed after load, after a delete and
 * after an index rebuild.
 */
package com.obtevio.database;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.obtevio.operation.ContactDelete;
import com.obtevio.util.CommonUtil;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

/**
 * The phone book: entries in the "PhoneBook" store, the recent correspondents (their record ids)
 * as record 1 of "PhoneBookRecent".
 */
public final class PhoneBookManager {

    private static PhoneBookManager instance = null;

    /**
     * Above 0 while a server download is merged: found entries then take the given name and group.
     */
    private static int syncDepth = 0;

    private RecordStore store;

    private RecordStore recentStore;

    private Vector entries = new Vector();

    /**
     * Most recent first.
     */
    private Vector recent = new Vector();

    /**
     * Replaced as a whole by refreshInvitedEntries, so a caller holding an earlier array keeps its
     * own consistent snapshot.
     */
    private Contact[] invitedEntries = new Contact[0];

    /**
     * Maps single characters to the strings Contact.getSortKey puts in their place.
     */
    private Hashtable initials = new Hashtable();

    private PhoneBookManager() {
    }

    public static PhoneBookManager getInstance() {
        if (instance == null) {
            instance = new PhoneBookManager();
            instance.load();
        }
        return instance;
    }

    private void load() {
        RecordEnumeration e = null;
        try {
            this.store = RecordStore.openRecordStore("PhoneBook", true);
            for (e = this.store.enumerateRecords(null, null, false); e.hasNextElement();) {
                // The RMS record id becomes the entry's slot, so a later saveEntry overwrites this
                // record.
                int slot = e.nextRecordId();
                Contact c = Contact.read(new PacketReader(this.store.getRecord(slot)));
                c.slot = slot;
                this.entries.addElement(c);
            }
            this.recentStore = RecordStore.openRecordStore("PhoneBookRecent", true);
            if (this.recentStore.getNumRecords() > 0) {
                // The recent list lives in record 1, the first record saveRecent adds to the empty
                // store; slots are matched to entries in stored order and a slot with no entry is
                // dropped.
                int[] slots = new PacketReader(this.recentStore.getRecord(1)).readIntArray();
                for (int i = 0; i < slots.length; i++) {
                    for (int j = 0; j < this.entries.size(); j++) {
                        if (((Contact) this.entries.elementAt(j)).slot == slots[i]) {
                            this.recent.addElement(this.entries.elementAt(j));
                        }
                    }
                }
            }
        } catch (Exception failed) {
        }
        if (e != null) {
            e.destroy();
        }
        // Runs even when loading failed part way, so the invited array reflects whatever entries
        // were read.
        refreshInvitedEntries();
    }

    /**
     * Each call must be paired with popSyncState; the counter is static, so nested syncs stay in
     * sync mode until the outermost pop.
     */
    public static void pushSyncState() {
        syncDepth++;
    }

    public static void popSyncState() {
        syncDepth--;
    }

    /**
     * Finds the entry by phone. A new entry goes to the group groupId, or with -1 to the
     * "Strangers" system group; null when that group refuses one more entry.
     */
    public final synchronized Contact findOrCreateEntry(String name, String phone, long recordId, int groupId) {
        for (int i = 0; i < this.entries.size(); i++) {
            Contact c = (Contact) this.entries.elementAt(i);
            // Matching is by the exact phone string, so one number written with and without a
            // prefix gives two entries.
            if (c.getPhone().equals(phone)) {
                // Outside a sync the found entry is returned untouched; inside one, a non-null
                // name and a group id of 0 or more overwrite it, and it is saved.
                if (syncDepth > 0) {
                    if (name != null) {
                        c.setName(name);
                    }
                    if (groupId >= 0) {
                        c.setGroupId(groupId);
                    }
                    saveEntry(c);
                }
                return c;
            }
        }
        PhoneBookGroupManager groups = PhoneBookGroupManager.getInstance();
        if (groupId < 0) {
            // System group index 2 maps to id 3 through getSystemGroupId.
            groupId = groups.getSystemGroupId(2);
        }
        Tag group = groups.getGroup(groupId);
        // acquire both checks the group and counts the new entry in it, so nothing is created when
        // it returns false.
        if (group == null || !group.acquire()) {
            return null;
        }
        Contact c = new Contact(name, phone, recordId, groupId);
        this.entries.addElement(c);
        saveEntry(c);
        return c;
    }

    public final Contact[] getAllEntries() {
        Contact[] all = new Contact[this.entries.size()];
        this.entries.copyInto(all);
        return all;
    }

    /**
     * An entry without a record yet gets one.
     */
    public final synchronized void saveEntry(Contact c) {
        PacketWriter writer = new PacketWriter();
        c.write(writer);
        byte[] data = writer.toByteArray();
        try {
            // Slot 0 means never stored; addRecord's id becomes the slot.
            if (c.slot == 0) {
                c.slot = this.store.addRecord(data, 0, data.length);
            } else {
                this.store.setRecord(c.slot, data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The server's copy loses the entry too. ContactDelete reads the group, so it is released
     * after.
     */
    public final synchronized void deleteEntry(Contact c) {
        this.entries.removeElement(c);
        // The recent record is rewritten only when the entry was in the list.
        if (this.recent.removeElement(c)) {
            saveRecent();
        }
        try {
            this.store.deleteRecord(c.slot);
        } catch (Exception e) {
        }
        refreshInvitedEntries();
        new ContactDelete(c).execute();
        Tag group = c.getGroup();
        if (group != null) {
            group.release();
        }
    }

    public final String getCount() {
        return String.valueOf(this.entries.size());
    }

    public final Contact[] getRecent(int n) {
        // E.g. getRecent(5) with three recent entries returns an array of three.
        Contact[] list = new Contact[Math.min(n, this.recent.size())];
        for (int i = 0; i < list.length; i++) {
            list[i] = (Contact) this.recent.elementAt(i);
        }
        return list;
    }

    /**
     * The given contacts go to the front in their order; null slots are skipped. Ten are kept.
     */
    public final synchronized void updateRecent(Contact[] contacts) {
        // Going from last to first and inserting each at the front leaves them in the given order:
        // with recent [C, B] and contacts [A, B], B moves first to give [B, C], then A gives [A,
        // B, C].
        for (int i = contacts.length - 1; i >= 0; i--) {
            if (contacts[i] != null) {
                this.recent.removeElement(contacts[i]);
                this.recent.insertElementAt(contacts[i], 0);
            }
        }
        // Entries past the tenth, the oldest, are dropped before saving.
        if (this.recent.size() > 10) {
            this.recent.setSize(10);
        }
        saveRecent();
    }

    private void saveRecent() {
        int[] slots = new int[this.recent.size()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = ((Contact) this.recent.elementAt(i)).slot;
        }
        byte[] data = new PacketWriter().writeIntArray(slots).toByteArray();
        try {
            // An empty store gets its first record, id 1, which load reads back.
            if (this.recentStore.getNumRecords() == 0) {
                this.recentStore.addRecord(data, 0, data.length);
            } else {
                this.recentStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The invitation list: the entries that were invited, by sort key.
     */
    public final Contact[] getInvitedEntries() {
        return this.invitedEntries;
    }

    public final synchronized void refreshInvitedEntries() {
        Vector invited = new Vector();
        for (int i = 0; i < this.entries.size(); i++) {
            Contact c = (Contact) this.entries.elementAt(i);
            // timesInvited is -1 for an entry never invited, so 0 or more selects every invited
            // entry.
            if (c.getTimesInvited() >= 0) {
                invited.addElement(c);
            }
        }
        CommonUtil.quickSort(invited, 0, invited.size(), 1, 0);
        Contact[] sorted = new Contact[invited.size()];
        invited.copyInto(sorted);
        this.invitedEntries = sorted;
    }

    /**
     * The entry of the user's own number.
     */
    public final Contact getOwnEntry() {
        UserProfile p = UserProfile.getInstance();
        // The own number is prefix and phone joined; through findOrCreateEntry this can create the
        // entry, and gives null when the default group refuses it.
        return findOrCreateEntry(p.getDisplayName(), p.getPrefix() + p.getPhone(), p.getUserId(), -1);
    }

    /**
     * Every level back to 0.
     */
    public final synchronized void clearLevels() {
        for (int i = 0; i < this.entries.size(); i++) {
            Contact c = (Contact) this.entries.elementAt(i);
            // Entries already at 0 are skipped, since setLevel writes every entry it changes.
            if (c.getLevel() != 0) {
                c.setLevel((byte) 0);
            }
        }
    }

    /**
     * A new initial affects only sort keys built afterwards; rebuildIndex redoes the cached ones.
     */
    public final void putInitial(String ch, String initial) {
        this.initials.put(ch, initial);
    }

    final String getInitial(String ch) {
        return (String) this.initials.get(ch);
    }

    /**
     * Sort keys are built again with the initials known now.
     */
    public final void rebuildIndex(boolean unused) {
        // Clearing the caches makes each getSortKey, starting with the sort in
        // refreshInvitedEntries, rebuild its key with the initials known now.
        for (int i = 0; i < this.entries.size(); i++) {
            ((Contact) this.entries.elementAt(i)).clearSortKeyCache();
        }
        refreshInvitedEntries();
    }
}
