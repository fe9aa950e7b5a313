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
    private String userName;
    private String nickName;
    private byte avatar;
    private byte type;
    private byte value;
    private byte group;
    private boolean hidden;
    private byte flag;

    public EditProfile(String smsPrefix, String userName, byte avatar) {
        super("Please wait..");
        this.userName = smsPrefix;
        this.nickName = userName;
        this.avatar = avatar;
    }

    public EditProfile(byte type, byte value, byte group, boolean hidden, byte flag) {
        super("Please wait..");
        this.type = type;
        this.value = value;
        this.group = group;
        this.hidden = hidden;
        this.flag = flag;
    }

    @Override
    protected void doExecute() {
        PacketWriter writer;
        // without a user name this edits the system settings
        if (this.userName == null) {
            writer = new PacketWriter();
            writer.writeByte(116).writeByte(this.type).writeByte(this.value).writeByte(this.group).writeByte(this.flag);
            byte[] data = writer.toByteArray();
            SmsUploader.getInstance().enqueue(1, new Request(data, 2, this));
            new MessageSyncOperation().execute();
            return;
        }
        writer = new PacketWriter();
        writer.writeByte(105).writeString(this.userName).writeString(this.nickName).writeString(AppConstants.languageCodes[this.avatar]);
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
        byte respCode = reader.readByte();
        switch (respCode) {
            case 0:
                ScreenManager.pop();
                if (this.userName == null) {
                    UserProfile.setOptions(this.type, this.value, this.hidden, this.flag);
                    UserProfile.getInstance().setFlags(this.group);
                    NotificationManager.showAlert("Edit System Settings", "Edit order has been accepted");
                    return;
                }
                UserProfile.updateKind(this.userName, this.nickName, this.avatar);
                NotificationManager.showAlert("Edit User Profile Success", "Edit order has been accepted");
                return;
            default:
                super.handleError(respCode, "Edit User Profile Error");
                return;
        }
    }
}
