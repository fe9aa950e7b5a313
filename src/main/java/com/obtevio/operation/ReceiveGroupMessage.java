package com.obtevio.operation;

import com.obtevio.database.GroupMessageManager;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.CommonUtil;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.ScreenManager;
import com.obtevio.view.TopicScreen;

/**
 * Fetches one page of a topic's replies and shows it in the given TopicScreen. It is also the
 * listener that receives the reply.
 */
public final class ReceiveGroupMessage extends BaseOperation implements ResponseListener {
    private long topicId;
    private int from;
    private int to;
    private TopicScreen screen;

    public ReceiveGroupMessage(long topicId, int from, int to, TopicScreen screen) {
        super("Receiving group message");
        this.topicId = topicId;
        this.from = from;
        this.to = to;
        this.screen = screen;
    }

    /**
     * The request is only queued here. The sync starts at once and does not wait for this reply.
     */
    protected final void doExecute() {
        Request request = buildRequest();
        SmsUploader.getInstance().enqueue(1, request);
        MessageSyncOperation sync = new MessageSyncOperation();
        sync.execute();
    }

    /**
     * The server reads these fields in this order: one command byte, the topic id (8 bytes), then
     * the first reply and the end of the range (4 bytes each). writeLong sends a topicId of -1 as 0.
     */
    private final Request buildRequest() {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(107);
        writer.writeLong(this.topicId);
        writer.writeInt(this.from);
        writer.writeInt(this.to);
        return new Request(writer.toByteArray(), 2, this);
    }


    public final void onError(Request req) {
        ScreenManager.endWait();
        NotificationManager.showAlert("Receive Message Error", "Net error, fail to connect to server.");
    }

    public final void onResponse(Request request, PacketReader reader) {
        ScreenManager.endWait();
        // the leading byte is skipped, the next one is the status
        reader.readByte();
        byte status = reader.readByte();
        switch (status) {
            case (byte) 0:
                int replyCount = reader.readInt();
                GroupMessageManager.getInstance().getMessageById(topicId).setReplyCount(replyCount);

                // read() gives -1 at end of data, and max clamps that to 0. A cut-off reply
                // therefore shows the "no more" alert instead of failing on a negative array size.
                // The count is at most 255.
                int count = Math.max(reader.readUnsignedByte(), 0);
                // Each message takes three slots: sender, "date time" and subject. For example, 2
                // messages give 6 entries.
                String[] data = new String[count * 3];
                for (int i = 0; i < count; i++) {
                    // The id is read only to move past it in the stream.
                    reader.readLong();
                    String from = reader.readString();
                    String subject = reader.readString();
                    long sendTime = reader.readLong();
                    data[i * 3] = from;
                    data[i * 3 + 1] = CommonUtil.formatDate(sendTime) + " " + CommonUtil.formatTime(sendTime);
                    data[i * 3 + 2] = subject;
                }
                if (data.length == 0) {
                    NotificationManager.showAlert("Sorry", "there is no more.");
                } else
                    this.screen.showPage(data);
                break;
            // Any non-zero status goes to the shared error handler.
            default:
                super.handleError(status, "Receive Message Error");
                break;
        }
    }
}
