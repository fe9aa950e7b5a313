/*
 * Joins a group by name or leaves one by id, chosen by the constructor through the leaving flag.
 * doExecute queues the packet from buildRequest and starts a MessageSyncOperation. onResponse then
 * updates the phone-book screen and the local group store. A join expects the screen beneath the
 * wait screen to be a PhoneBookScreen, while a leave uses the screen passed in.
 */
package com.obtevio.operation;

import com.obtevio.database.GroupMessageManager;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.PhoneBookScreen;
import com.obtevio.view.ScreenManager;

public final class GroupMembership extends BaseOperation implements ResponseListener {
    private String groupName;
    /**
     * Set only by the leaving constructor; for a join it stays null, as does listScreen.
     */
    private Long groupId;
    private PhoneBookScreen listScreen;
    private boolean leaving;

    public GroupMembership(String newGroupName) {
        super("Please wait..");
        this.groupName = newGroupName;
        this.leaving = false;
    }

    public GroupMembership(Long newGroupId, PhoneBookScreen newListScreen) {
        super("Please wait..");
        this.groupId = newGroupId;
        this.leaving = true;
        this.listScreen = newListScreen;
    }

    @Override
    protected void doExecute() {
        Request request = buildRequest();
        SmsUploader.getInstance().enqueue(1, request);
        new MessageSyncOperation().execute();
    }

    /**
     * A leave sends 110 followed by the group id as a long; a join sends 109 followed by the group
     * name.
     */
    private Request buildRequest() {
        PacketWriter writer = new PacketWriter();
        if (this.leaving) {
            writer.writeByte(110);
            writer.writeLong(this.groupId.longValue());
        } else {
            writer.writeByte(109);
            writer.writeString(this.groupName);
        }
        byte[] data = writer.toByteArray();
        return new Request(data, 2, this);
    }

    public void onError(Request request) {
        ScreenManager.cancelWait();
        NotificationManager.showAlert("Group Talk", "Net error, fail to connect to server.");
    }

    public void onResponse(Request request, PacketReader reader) {
        reader.readByte();
        ScreenManager.cancelWait();
        byte respCode = reader.readByte();
        switch (respCode) {
            case 0:
                if (this.leaving) {
                    this.listScreen.removeGroup(this.groupId);
                    NotificationManager.showAlert("Group Talk", "Quiete the group sucessfully.");
                    ScreenManager.navigateTo(this.listScreen);
                    return;
                }
                // A join reply carries the new group's id. That id is registered in
                // GroupMessageManager under the requested name and added to the previous screen
                // before navigating back to it.
                PhoneBookScreen pre = (PhoneBookScreen) ScreenManager.previousScreen();
                long id = reader.readLong();
                GroupMessageManager.getInstance().getOrAddGroup(this.groupName, id);
                pre.findOrAddGroup(new Long(id));
                NotificationManager.showAlert("Group Talk", "Join the group sucessfully.");
                ScreenManager.navigateTo(pre);
                return;
            // Code 1 removes the group from listScreen and shows a notice, then still goes on to
            // the shared error handler.
            case 1:
                this.listScreen.removeGroup(this.groupId);
                NotificationManager.showAlert("Group Talk", "You are not a member of that group.");
                break;
        }
        super.handleError(respCode, "Edit User Profile Error");
    }
}
