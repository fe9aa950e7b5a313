package com.obtevio.database;

import javax.microedition.rms.RecordStore;

import com.obtevio.util.AppConstants;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

/**
 * The user's profile and settings, kept as record 1 of the "UserProfile" store. The static setters
 * save at once.
 */
public final class UserProfile {

    private static UserProfile instance = null;

    /**
     * An inviter is set. Not stored: the server reports it at every login.
     */
    public boolean autoSaveEnabled = false;

    private RecordStore store;

    private String prefix = "", phone = "", key = "", displayName = "", note = "", tag = "";

    private long serial;

    private boolean active, enabled;

    private byte kind, type, level, mode, flags, limit, reportFlags;

    private Contact ownEntry;

    private UserProfile() {
        try {
            this.store = RecordStore.openRecordStore("UserProfile", true);
            if (this.store.getNumRecords() > 0) {
                PacketReader r = new PacketReader(this.store.getRecord(1));
                this.prefix = r.readString();
                this.phone = r.readString();
                this.key = r.readString();
                this.displayName = r.readString();
                this.note = r.readString();
                this.tag = r.readString();
                this.serial = r.readLong();
                this.active = r.readBoolean();
                this.enabled = r.readBoolean();
                this.kind = r.readByte();
                this.type = r.readByte();
                this.level = r.readByte();
                this.mode = r.readByte();
                this.flags = r.readByte();
                this.limit = r.readByte();
                this.reportFlags = r.readByte();
            }
        } catch (Exception e) {
        }
    }

    public static UserProfile getInstance() {
        if (instance == null) {
            instance = new UserProfile();
        }
        return instance;
    }

    /**
     * Field order must match the constructor.
     */
    private void save() {
        byte[] data = new PacketWriter().writeString(this.prefix).writeString(this.phone)
                .writeString(this.key).writeString(this.displayName).writeString(this.note)
                .writeString(this.tag).writeLong(this.serial).writeBoolean(this.active)
                .writeBoolean(this.enabled).writeByte(this.kind).writeByte(this.type)
                .writeByte(this.level).writeByte(this.mode).writeByte(this.flags)
                .writeByte(this.limit).writeByte(this.reportFlags).toByteArray();
        try {
            if (this.store.getNumRecords() == 0) {
                this.store.addRecord(data, 0, data.length);
            } else {
                this.store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        }
    }

    public final String getPrefix() {
        return this.prefix;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    /**
     * Index into AppConstants.languageCodes.
     */
    public final byte getKind() {
        return this.kind;
    }

    public final long getSerial() {
        return this.serial;
    }

    /**
     * Connect through the CMWap gateway.
     */
    public final boolean isActive() {
        return this.active;
    }

    /**
     * Inbox model: 0 plain list, 1 topics.
     */
    public final byte getType() {
        return this.type;
    }

    /**
     * Ring type: 0 ring, 1 vibrate, 2 both, 3 silent.
     */
    public final byte getLevel() {
        return this.level;
    }

    /**
     * Font size index.
     */
    public final byte getMode() {
        return this.mode;
    }

    /**
     * Offline reminder index.
     */
    public final byte getFlags() {
        return this.flags;
    }

    public final void setFlags(byte flags) {
        this.flags = flags;
        save();
    }

    /**
     * Delivery report flags: a sum of AppConstants.flagBits.
     */
    public final byte getReportFlags() {
        return this.reportFlags;
    }

    /**
     * Timezone fix on.
     */
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * The hour shift of the timezone fix.
     */
    public final byte getLimit() {
        return this.limit;
    }

    public final String getNote() {
        return this.note;
    }

    public final void setNote(String note) {
        this.note = note;
        save();
    }

    public final String getTag() {
        return this.tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
        save();
    }

    /**
     * My inviter; like autoSaveEnabled it is set at every login.
     */
    public final Contact getOwnEntry() {
        return this.ownEntry;
    }

    public final void setOwnEntry(Contact contact) {
        this.ownEntry = contact;
    }

    public static void setActive(boolean active) {
        UserProfile p = getInstance();
        p.active = active;
        p.save();
    }

    public static void setType(byte type) {
        UserProfile p = getInstance();
        p.type = type;
        p.save();
    }

    public static void setLimit(byte limit) {
        UserProfile p = getInstance();
        p.limit = limit;
        p.save();
    }

    public static void setSerial(long serial) {
        UserProfile p = getInstance();
        p.serial = serial;
        p.save();
    }

    public static void saveDisplayName(String name) {
        UserProfile p = getInstance();
        p.displayName = name;
        p.save();
    }

    /**
     * An unknown code leaves the language as it is.
     */
    public static void setKindByName(String code) {
        for (byte i = 0; i < AppConstants.languageCodes.length; i++) {
            if (AppConstants.languageCodes[i].equals(code)) {
                UserProfile p = getInstance();
                p.kind = i;
                p.save();
                return;
            }
        }
    }

    public static void setOptions(byte level, byte mode, boolean enabled, byte reportFlags) {
        UserProfile p = getInstance();
        p.level = level;
        p.mode = mode;
        p.enabled = enabled;
        p.reportFlags = reportFlags;
        p.save();
    }

    public static void updateIdentity(String prefix, String phone, String key) {
        UserProfile p = getInstance();
        p.prefix = prefix;
        p.phone = phone;
        p.key = key;
        p.save();
    }

    public static void updatePrefixAndPhone(String prefix, String phone) {
        UserProfile p = getInstance();
        p.prefix = prefix;
        p.phone = phone;
        p.save();
    }

    public static void updateKind(String name, String key, byte kind) {
        UserProfile p = getInstance();
        p.displayName = name;
        p.key = key;
        p.kind = kind;
        p.save();
    }

    /**
     * Country code.
     */
    public static boolean isValidCode(String text) {
        return fits(text, 4);
    }

    /**
     * Phone number.
     */
    public static boolean isValidName(String text) {
        return fits(text, 17);
    }

    /**
     * User, contact or group name.
     */
    public static boolean isValidLabel(String text) {
        return fits(text, 17);
    }

    /**
     * Password.
     */
    public static boolean isValidKey(String text) {
        return fits(text, 8);
    }

    private static boolean fits(String text, int max) {
        return text != null && text.length() > 0 && text.length() <= max;
    }
}
