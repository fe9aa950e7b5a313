/*
 * Downloads the user's group list. execute queues a one-byte request with this object as listener.
 * On result code 0, onResponse reads a count and then that many id and name pairs, registering
 * each through GroupMessageManager.getOrAddGroup. Other codes go to the shared error handler.
 */
package com.obtevio.operation;

import com.obtevio.database.GroupMessageManager;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

public final class GroupSync extends Operation implements ResponseListener {
    public void execute() {
        Request request = buildRequest();
        SmsUploader.getInstance().enqueue(1, request);
    }

    private Request buildRequest() {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(108);
        byte[] data = writer.toByteArray();
        Request request = new Request(data, 2, this);
        return request;
    }

    public void onError(Request request) {
    }

    public void onResponse(Request request, PacketReader reader) {
        reader.readByte();
        byte respCode = reader.readByte();
        switch (respCode) {
            case 0:
                // The count is read unsigned, so a single reply can list up to 255 groups.
                int groupCount = reader.readUnsignedByte();
                for (int i = 0; i < groupCount; i++) {
                    long gId = reader.readLong();
                    String gName = reader.readString();
                    GroupMessageManager.getInstance().getOrAddGroup(gName, gId);
                }
                return;
            default:
                super.handleError(respCode, "Receive Message Error");
                return;
        }
    }
}
