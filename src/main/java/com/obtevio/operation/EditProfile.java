/*
 * Sends either a user-profile edit or a system-settings edit, chosen by the constructor: the
 * three-argument form sets userName, and the five-argument form leaves it null. doExecute, onError
 * and onResponse all branch on that null check. Only a code-0 reply copies the values into
 * UserProfile, so local settings change only after the server accepts them.
 */
package com.obtevio.operation;

import com.obtevio.database.UserProfile;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.AppConstants;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.ScreenManager;

public final class EditProfile extends BaseOperation implements ResponseListener {
    /**
     * Set only for profile edits; it also acts as the mode flag for the whole class.
     */
    private String userName;
    private String password;
    /**
     * Index into AppConstants.languageCodes. The packet carries the code string, while
     * UserProfile.updateProfile receives the index itself.
     */
    private byte language;
    private byte ringType;
    private byte fontSize;
    private byte offlineReminder;
    /**
     * Never sent in the settings packet; it is only stored locally through UserProfile.setOptions
     * on success.
     */
    private boolean timezoneFix;
    private byte reportFlags;

    public EditProfile(String userName, String password, byte language) {
        super("Please wait..");
        this.userName = userName;
        this.password = password;
        this.language = language;
    }

    public EditProfile(byte ringType, byte fontSize, byte offlineReminder, boolean timezoneFix, byte reportFlags) {
        super("Please wait..");
        this.ringType = ringType;
        this.fontSize = fontSize;
        this.offlineReminder = offlineReminder;
        this.timezoneFix = timezoneFix;
        this.reportFlags = reportFlags;
    }

    @Override
    protected void doExecute() {
        PacketWriter writer;
        // without a user name this edits the system settings
        if (this.userName == null) {
            writer = new PacketWriter();
            // Four bytes follow 116, in this order: ring type, font size, offline reminder and
            // report flags.
            writer.writeByte(116).writeByte(this.ringType).writeByte(this.fontSize).writeByte(this.offlineReminder).writeByte(this.reportFlags);
            byte[] data = writer.toByteArray();
            SmsUploader.getInstance().enqueue(1, new Request(data, 2, this));
            new MessageSyncOperation().execute();
            return;
        }
        writer = new PacketWriter();
        writer.writeByte(105).writeString(this.userName).writeString(this.password).writeString(AppConstants.languageCodes[this.language]);
        byte[] data2 = writer.toByteArray();
        SmsUploader.getInstance().enqueue(1, new Request(data2, 0, this));
        new MessageSyncOperation().execute();
    }

    public void onError(Request request) {
        ScreenManager.cancelWait();
        String title = null;
        if (this.userName == null) {
            title = "Edit System Settings";
        } else if (this.userName != null) {
            title = "Edit User Profile Error";
        }
        NotificationManager.showAlert(title, "Net error, fail to connect to server.");
    }

    public void onResponse(Request request, PacketReader reader) {
        reader.readByte();
        ScreenManager.cancelWait();
        // The first reply byte is discarded and the second is the result code.
        byte respCode = reader.readByte();
        switch (respCode) {
            case 0:
                // On success the edit screen is popped before the alert, so closing the alert
                // returns to the screen beneath it.
                ScreenManager.pop();
                if (this.userName == null) {
                    UserProfile.setOptions(this.ringType, this.fontSize, this.timezoneFix, this.reportFlags);
                    UserProfile.getInstance().setOfflineReminder(this.offlineReminder);
                    NotificationManager.showAlert("Edit System Settings", "Edit order has been accepted");
                    return;
                }
                UserProfile.updateProfile(this.userName, this.password, this.language);
                NotificationManager.showAlert("Edit User Profile Success", "Edit order has been accepted");
                return;
            default:
                super.handleError(respCode, "Edit User Profile Error");
                return;
        }
    }
}
