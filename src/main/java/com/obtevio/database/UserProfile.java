/*
 * Keeps the user's login details and settings in one lazily created instance, loaded from record 1
 * of the "UserProfile" store on first use and written back whole by save after each setter. The
 * constructor and save handle the same sequence of six strings, a long, two booleans and seven
 * bytes, so the two must change together. Instance and static setters both end in save, while
 * setInviter and hasInviter change memory only. The isValid helpers check text length for input
 * fields.
 */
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

    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static UserProfile instance = null;

    /**
     * An inviter is set. Not stored: the server reports it at every login.
     */
    public boolean hasInviter = false;

    /**
     * Opened once in the constructor; if opening fails it stays null, and save's calls then throw
     * inside its try, so nothing is stored.
     */
    private RecordStore store;

    /**
     * Empty rather than null, so a fresh install with no record still returns "" from these
     * getters.
     */
    private String prefix = "", phone = "", password = "", displayName = "", note = "", tagLine = "";

    private long userId;

    private boolean proxyOn, timezoneFix;

    /**
     * Codes and indices explained at their getters; each stays 0 until a record is read or a
     * setter runs.
     */
    private byte language, inboxModel, ringType, fontSize, offlineReminder, timezoneHours, reportFlags;

    private Contact inviter;

    private UserProfile() {
        // Any exception, from opening the store or from a record that ends early, is swallowed:
        // fields read before it keep their values and the rest keep their defaults.
        try {
            this.store = RecordStore.openRecordStore("UserProfile", true);
            // An empty store keeps the defaults; otherwise only record 1 is read, the record save
            // adds first and then overwrites.
            if (this.store.getNumRecords() > 0) {
                PacketReader r = new PacketReader(this.store.getRecord(1));
                this.prefix = r.readString();
                this.phone = r.readString();
                this.password = r.readString();
                this.displayName = r.readString();
                this.note = r.readString();
                this.tagLine = r.readString();
                this.userId = r.readLong();
                this.proxyOn = r.readBoolean();
                this.timezoneFix = r.readBoolean();
                this.language = r.readByte();
                this.inboxModel = r.readByte();
                this.ringType = r.readByte();
                this.fontSize = r.readByte();
                this.offlineReminder = r.readByte();
                this.timezoneHours = r.readByte();
                this.reportFlags = r.readByte();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The first call opens the store and reads the record, so it may take store time.
     */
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
        // The whole record is rebuilt even when only one field changed, which keeps the byte
        // layout the constructor reads intact.
        byte[] data = new PacketWriter().writeString(this.prefix).writeString(this.phone)
                .writeString(this.password).writeString(this.displayName).writeString(this.note)
                .writeString(this.tagLine).writeLong(this.userId).writeBoolean(this.proxyOn)
                .writeBoolean(this.timezoneFix).writeByte(this.language).writeByte(this.inboxModel)
                .writeByte(this.ringType).writeByte(this.fontSize).writeByte(this.offlineReminder)
                .writeByte(this.timezoneHours).writeByte(this.reportFlags).toByteArray();
        try {
            // The first save appends the record; every later one overwrites record 1. A failure is
            // swallowed, so memory holds the new value while the store keeps the old one.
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

    public final String getPassword() {
        return this.password;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    /**
     * Index into AppConstants.languageCodes.
     */
    public final byte getLanguage() {
        return this.language;
    }

    public final long getUserId() {
        return this.userId;
    }

    /**
     * Connect through the CMWap gateway.
     */
    public final boolean isProxyOn() {
        return this.proxyOn;
    }

    /**
     * Inbox model: 0 plain list, 1 topics.
     */
    public final byte getInboxModel() {
        return this.inboxModel;
    }

    /**
     * 0 ring, 1 vibrate, 2 both, 3 silent.
     */
    public final byte getRingType() {
        return this.ringType;
    }

    /**
     * Index into AppConstants.sizeOptions.
     */
    public final byte getFontSize() {
        return this.fontSize;
    }

    /**
     * Index into AppConstants.reminderOptions.
     */
    public final byte getOfflineReminder() {
        return this.offlineReminder;
    }

    /**
     * The value indexes SmsUploader's LONGEST_PAUSE, so it must be 0 to 3; 3 stops polling.
     */
    public final void setOfflineReminder(byte offlineReminder) {
        this.offlineReminder = offlineReminder;
        save();
    }

    /**
     * Delivery report flags: a sum of AppConstants.flagBits.
     */
    public final byte getReportFlags() {
        return this.reportFlags;
    }

    public final boolean isTimezoneFix() {
        return this.timezoneFix;
    }

    /**
     * The hour shift of the timezone fix.
     */
    public final byte getTimezoneHours() {
        return this.timezoneHours;
    }

    public final String getNote() {
        return this.note;
    }

    public final void setNote(String note) {
        this.note = note;
        save();
    }

    public final String getTagLine() {
        return this.tagLine;
    }

    public final void setTagLine(String tagLine) {
        this.tagLine = tagLine;
        save();
    }

    /**
     * Like hasInviter it is set at every login.
     */
    public final Contact getInviter() {
        return this.inviter;
    }

    /**
     * Not saved, so a new instance after a restart has no inviter until the next login sets it.
     */
    public final void setInviter(Contact contact) {
        this.inviter = contact;
    }

    /**
     * Static setters go through getInstance, so they work even before anything else created the
     * profile.
     */
    public static void setProxyOn(boolean proxyOn) {
        UserProfile p = getInstance();
        p.proxyOn = proxyOn;
        p.save();
    }

    public static void setInboxModel(byte inboxModel) {
        UserProfile p = getInstance();
        p.inboxModel = inboxModel;
        p.save();
    }

    public static void setTimezoneHours(byte timezoneHours) {
        UserProfile p = getInstance();
        p.timezoneHours = timezoneHours;
        p.save();
    }

    public static void setUserId(long userId) {
        UserProfile p = getInstance();
        p.userId = userId;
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
    public static void setLanguageByCode(String code) {
        // Stops at the first match: if code equals languageCodes[2], language becomes 2 and one
        // save follows.
        for (byte i = 0; i < AppConstants.languageCodes.length; i++) {
            if (AppConstants.languageCodes[i].equals(code)) {
                UserProfile p = getInstance();
                p.language = i;
                p.save();
                return;
            }
        }
    }

    /**
     * Four fields change together and cost a single save.
     */
    public static void setOptions(byte ringType, byte fontSize, boolean timezoneFix, byte reportFlags) {
        UserProfile p = getInstance();
        p.ringType = ringType;
        p.fontSize = fontSize;
        p.timezoneFix = timezoneFix;
        p.reportFlags = reportFlags;
        p.save();
    }

    /**
     * Replaces all three login fields at once, then saves them in one record write.
     */
    public static void updateIdentity(String prefix, String phone, String password) {
        UserProfile p = getInstance();
        p.prefix = prefix;
        p.phone = phone;
        p.password = password;
        p.save();
    }

    public static void updatePrefixAndPhone(String prefix, String phone) {
        UserProfile p = getInstance();
        p.prefix = prefix;
        p.phone = phone;
        p.save();
    }

    public static void updateProfile(String name, String password, byte language) {
        UserProfile p = getInstance();
        p.displayName = name;
        p.password = password;
        p.language = language;
        p.save();
    }

    /**
     * For example "86" fits and "12345" does not, being five characters against a maximum of four.
     */
    public static boolean isValidCountryCode(String text) {
        return fits(text, 4);
    }

    public static boolean isValidPhone(String text) {
        return fits(text, 17);
    }

    /**
     * User, contact or group name.
     */
    public static boolean isValidLabel(String text) {
        return fits(text, 17);
    }

    public static boolean isValidPassword(String text) {
        return fits(text, 8);
    }

    /**
     * Null and "" both fail; length counts chars, so isValidPassword("123456789") is false because
     * 9 > 8.
     */
    private static boolean fits(String text, int max) {
        return text != null && text.length() > 0 && text.length() <= max;
    }
}
