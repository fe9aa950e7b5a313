/*
 * Holds one phone-book entry and its two serialized forms: the full record that PhoneBookManager
 * stores under slot, and a short reference (name, phone, record id) that other records embed and
 * readRef resolves back through the phone book. Group membership is counted on the group Tags, so
 * moving an entry between groups adjusts both counts. The sort key is cached and built lazily from
 * the labeled name and PhoneBookManager's table of initials.
 */
package com.obtevio.database;

import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

/**
 * A phone-book entry. getRecordId is the id given at creation (a server user id or 0); the RMS
 * record id (slot) is PhoneBookManager's own.
 */
public final class Contact implements Sortable {

    static final String UNKNOWN = "Unknow Contactor";

    private String name;

    private String phone;

    private long recordId;

    private int groupId;

    private byte level;

    /**
     * Negative means never invited.
     */
    private int timesInvited = -1;

    private long lastInvited;

    /**
     * Index into AppConstants.inviteStatus.
     */
    private byte inviteStatus;

    /**
     * Cached result of getSortKey; null until first asked for, and reset whenever the name or
     * phone changes, since both feed the labeled name.
     */
    private String sortKey;

    /**
     * RMS record id in the "PhoneBook" store; 0 means no record yet, so the next saveEntry adds
     * one and stores the new id here.
     */
    int slot;

    Contact(String name, String phone, long recordId, int groupId) {
        this.name = name;
        this.phone = phone;
        this.recordId = recordId;
        this.groupId = groupId;
    }

    /**
     * Order must match write.
     */
    static Contact read(PacketReader reader) {
        // Java evaluates constructor arguments left to right, so name, phone, record id and group
        // id are read in the order write puts them.
        Contact c = new Contact(reader.readOptionalString(), reader.readOptionalString(),
                reader.readLong(), reader.readInt());
        c.level = reader.readByte();
        c.timesInvited = reader.readInt();
        c.lastInvited = reader.readLong();
        c.inviteStatus = reader.readByte();
        return c;
    }

    void write(PacketWriter writer) {
        writer.writeOptionalString(this.name).writeOptionalString(this.phone)
                .writeLong(this.recordId).writeInt(this.groupId).writeByte(this.level)
                .writeInt(this.timesInvited).writeLong(this.lastInvited).writeByte(this.inviteStatus);
    }

    /**
     * A reference to an entry inside another record (message, topic): name, phone, record id.
     */
    static void writeRef(PacketWriter writer, Contact c) {
        // A null contact is written as two absent strings and id 0; readRef turns the absent phone
        // back into null.
        writer.writeOptionalString(c == null ? null : c.name)
                .writeOptionalString(c == null ? null : c.phone)
                .writeLong(c == null ? 0 : c.recordId);
    }

    /**
     * Resolved through the phone book, so the same phone gives the same entry.
     */
    static Contact readRef(PacketReader reader) {
        String name = reader.readOptionalString();
        String phone = reader.readOptionalString();
        long recordId = reader.readLong();
        // The group id -1 sends a newly created entry to the default system group; the result can
        // still be null when that group takes no more entries.
        return phone == null ? null
                : PhoneBookManager.getInstance().findOrCreateEntry(name, phone, recordId, -1);
    }

    static String nameOf(Contact c) {
        // The labeled name falls back to the phone when the name is null or empty; UNKNOWN is used
        // only for a null contact.
        return c == null ? UNKNOWN : c.getLabeledName();
    }

    private boolean hasName() {
        return this.name != null && this.name.length() > 0;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
        this.sortKey = null;
    }

    public final String getDisplayName() {
        return hasName() ? this.name : UNKNOWN;
    }

    public final String getLabeledName() {
        return hasName() ? this.name : this.phone;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
        this.sortKey = null;
    }

    public final long getRecordId() {
        return this.recordId;
    }

    public final int getGroupId() {
        return this.groupId;
    }

    /**
     * The old group's count goes down and the new one's up; saved by PhoneBookManager.saveEntry.
     */
    public final void setGroupId(int groupId) {
        if (groupId == this.groupId) {
            return;
        }
        // The old group is looked up before the id changes, since getGroup resolves through the
        // current id.
        Tag old = getGroup();
        this.groupId = groupId;
        if (old != null) {
            old.release();
        }
        Tag group = getGroup();
        if (group != null) {
            group.acquire();
        }
    }

    public final Tag getGroup() {
        return PhoneBookGroupManager.getInstance().getGroup(this.groupId);
    }

    public final byte getLevel() {
        return this.level;
    }

    public final void setLevel(byte level) {
        this.level = level;
        // Unlike setName, setPhone and setGroupId, the new level is written to the store at once.
        PhoneBookManager.getInstance().saveEntry(this);
    }

    public final int getTimesInvited() {
        return this.timesInvited;
    }

    public final long getLastInvited() {
        return this.lastInvited;
    }

    public final byte getInviteStatus() {
        return this.inviteStatus;
    }

    public final void setInvitation(int timesInvited, long lastInvited, byte inviteStatus) {
        this.timesInvited = timesInvited;
        this.lastInvited = lastInvited;
        this.inviteStatus = inviteStatus;
        PhoneBookManager.getInstance().saveEntry(this);
    }

    public final void clearSortKeyCache() {
        this.sortKey = null;
    }

    /**
     * The lower-cased labeled name with each character replaced by its initial, if one is known.
     */
    public final Object getSortKey() {
        if (this.sortKey == null) {
            String label = getLabeledName().toLowerCase();
            StringBuffer key = new StringBuffer();
            for (int i = 0; i < label.length(); i++) {
                // Each character is looked up as a one-character string, the form putInitial
                // stores; e.g. with "z" mapped to "a", the label "Zo" becomes "zo" and then the
                // key "ao".
                String ch = label.substring(i, i + 1);
                String initial = PhoneBookManager.getInstance().getInitial(ch);
                key.append(initial != null ? initial : ch);
            }
            this.sortKey = key.toString();
        }
        return this.sortKey;
    }
}
