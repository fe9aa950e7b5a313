package com.obtevio.operation;

import com.obtevio.database.GroupMessageManager;
import com.obtevio.database.Post;
import com.obtevio.database.UserProfile;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.CommonUtil;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.GroupListView;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.PhoneBookScreen;
import com.obtevio.view.ScreenManager;
import com.obtevio.view.TopicScreen;

import javax.microedition.lcdui.Displayable;

public final class SendMessage extends BaseOperation implements ResponseListener {
    private long messageId;
    private String text;
    private long recipientId;
    private String recipient;
    private byte mode;
    private Displayable displayable;
    private String senderName;

    public SendMessage(long receipient, String senderName, String receiptName, String message, Displayable replyScreen) {
        super("Sending message");
        this.messageId = -1;
        this.recipientId = receipient;
        this.recipient = receiptName;
        this.text = message;
        this.mode = 0;
        this.displayable = replyScreen;
        this.senderName = senderName;
    }

    public SendMessage(long messageId, String message, Displayable replyScreen) {
        super("Sending message");
        this.messageId = messageId;
        this.recipientId = -1;
        this.recipient = null;
        this.text = message;
        this.mode = 1;
        this.displayable = replyScreen;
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
        writer.writeLong(this.messageId);
        // mode 0: new topic, mode 1: reply to an existing message
        switch (this.mode) {
            case 0:
                writer.writeLong(this.recipientId);
                writer.writeString(this.recipient);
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
                        long mId = reader.readLong();
                        long t = reader.readLong();
                        Post msg = GroupMessageManager.getInstance().addMessage(t, this.recipient, this.text, this.senderName, this.recipientId, mId, 0, UserProfile.getInstance().getDisplayName(), UserProfile.getInstance().getUserId(), (byte) 0);
                        GroupListView tabList = null;
                        if (this.displayable instanceof PhoneBookScreen) {
                            tabList = (PhoneBookScreen) this.displayable;
                            ((PhoneBookScreen) tabList).addTopic(tabList.getSelectedItem(), msg);
                            break;
                        }
                        break;
                    case 1:
                        long mId2 = reader.readLong();
                        int newStatus = reader.readInt();
                        Post message = GroupMessageManager.getInstance().getMessageById(this.messageId);
                        message.setReplyCount(newStatus);
                        if (this.displayable instanceof TopicScreen) {
                            TopicScreen screen = (TopicScreen) this.displayable;
                            int count = screen.getCount();
                            // append the reply as a new row of three cells
                            if (count < 5) {
                                String[] rows = new String[((count + 1) * 3)];
                                System.arraycopy(screen.getCurrentPage(), 0, rows, 0, count * 3);
                                rows[count * 3] = UserProfile.getInstance().getDisplayName();
                                rows[(count * 3) + 1] = CommonUtil.formatDate(mId2);
                                rows[(count * 3) + 2] = this.text;
                                screen.setCurrentPage(rows);
                                screen.fillItem(screen.getCurrentPage(), count);
                            }
                        }
                        break;
                    default:
                        return;
                }
                ScreenManager.navigateTo(this.displayable);
                return;
            default:
                super.handleError(respCode, "Send Message Error");
                return;
        }
    }
}
