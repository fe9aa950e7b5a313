/*
 * Posts a message in one of two modes set by the constructor: mode 0 starts a new topic in a
 * group, and mode 1 replies to an existing topic. doExecute queues the packet from buildRequest
 * and starts a MessageSyncOperation. On success, onResponse records the result locally, updates
 * returnTo when it has the expected screen type, and navigates back to it.
 */
package com.obtevio.operation;

import com.obtevio.database.GroupMessageManager;
import com.obtevio.database.Post;
import com.obtevio.database.UserProfile;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.CommonUtil;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.PhoneBookScreen;
import com.obtevio.view.ScreenManager;
import com.obtevio.view.TopicScreen;

import javax.microedition.lcdui.Displayable;

public final class SendMessage extends BaseOperation implements ResponseListener {
    /**
     * -1 for a new topic; the real id comes back in the reply.
     */
    private long topicId;
    private String text;
    /**
     * -1 in reply mode, where groupName also stays null.
     */
    private long groupId;
    private String title;
    private byte mode;
    private Displayable returnTo;
    private String groupName;

    public SendMessage(long groupId, String groupName, String title, String text, Displayable returnTo) {
        super("Sending message");
        this.topicId = -1;
        this.groupId = groupId;
        this.title = title;
        this.text = text;
        this.mode = 0;
        this.returnTo = returnTo;
        this.groupName = groupName;
    }

    public SendMessage(long topicId, String text, Displayable returnTo) {
        super("Sending message");
        this.topicId = topicId;
        this.groupId = -1;
        this.title = null;
        this.text = text;
        this.mode = 1;
        this.returnTo = returnTo;
    }

    @Override
    protected void doExecute() {
        Request request = buildRequest();
        SmsUploader.getInstance().enqueue(1, request);
        new MessageSyncOperation().execute();
    }

    private Request buildRequest() {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(106);
        // Written in both modes, so a new-topic packet starts with 106 and -1, followed by group
        // id, title and text.
        writer.writeLong(this.topicId);
        // mode 0: new topic, mode 1: reply to an existing message
        switch (this.mode) {
            case 0:
                writer.writeLong(this.groupId);
                writer.writeString(this.title);
                writer.writeString(this.text);
                break;
            case 1:
                writer.writeString(this.text);
                break;
        }
        byte[] data = writer.toByteArray();
        return new Request(data, 2, this);
    }

    public void onError(Request request) {
        ScreenManager.endWait();
        NotificationManager.showAlert("Send Message Error", "Net error, fail to connect to server.");
    }

    public void onResponse(Request request, PacketReader reader) {
        ScreenManager.endWait();
        reader.readByte();
        byte respCode = reader.readByte();
        switch (respCode) {
            case 0:
                switch (this.mode) {
                    case 0:
                        // A new-topic reply gives the time first and then the topic id, and the
                        // post is stored under that id with the user's own display name and id.
                        long time = reader.readLong();
                        long topicId = reader.readLong();
                        Post post = GroupMessageManager.getInstance().addMessage(topicId, this.title, this.text, this.groupName, this.groupId, time, 0, UserProfile.getInstance().getDisplayName(), UserProfile.getInstance().getUserId(), (byte) 0);
                        // Only a PhoneBookScreen gets the topic added under its selected item; any
                        // other returnTo is simply shown again.
                        if (this.returnTo instanceof PhoneBookScreen) {
                            PhoneBookScreen screen = (PhoneBookScreen) this.returnTo;
                            screen.addTopic(screen.getSelectedItem(), post);
                            break;
                        }
                        break;
                    case 1:
                        // A reply carries its time and the topic's new total reply count, which
                        // replaces the stored count instead of incrementing it.
                        long replyTime = reader.readLong();
                        int replyCount = reader.readInt();
                        GroupMessageManager.getInstance().getMessageById(this.topicId).setReplyCount(replyCount);
                        if (this.returnTo instanceof TopicScreen) {
                            TopicScreen screen = (TopicScreen) this.returnTo;
                            int count = screen.getCount();
                            // append the reply as a new row of three cells
                            if (count < 5) {
                                String[] rows = new String[((count + 1) * 3)];
                                System.arraycopy(screen.getCurrentPage(), 0, rows, 0, count * 3);
                                rows[count * 3] = UserProfile.getInstance().getDisplayName();
                                rows[(count * 3) + 1] = CommonUtil.formatDate(replyTime);
                                rows[(count * 3) + 2] = this.text;
                                screen.setCurrentPage(rows);
                                screen.fillItem(screen.getCurrentPage(), count);
                            }
                        }
                        break;
                    default:
                        return;
                }
                // Reached after either mode, so a successful send always ends on returnTo.
                ScreenManager.navigateTo(this.returnTo);
                return;
            default:
                super.handleError(respCode, "Send Message Error");
                return;
        }
    }
}
