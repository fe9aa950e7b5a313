/*
 * Replaces the phone-book screen's contents with the server's copy. doExecute marks the uploader
 * offline, queues a one-byte request plus a NetworkManagementOperation, and flushes; either reply
 * path sets the uploader online again. On code 0, each name, number and group triple is stored
 * locally, then the screen is cleared and rebuilt.
 */
package com.obtevio.operation;

import com.obtevio.database.PhoneBookGroupManager;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.PhoneBookScreen;
import com.obtevio.view.ScreenManager;

public final class PhonebookDownload extends BaseOperation implements ResponseListener {
    PhoneBookScreen screen;

    public PhonebookDownload(PhoneBookScreen target) {
        super("Download Phonebook");
        this.screen = target;
    }

    @Override
    protected void doExecute() {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(114);
        byte[] data = writer.toByteArray();
        // The uploader stays offline for the whole download; onError and onResponse are the two
        // places that undo it.
        SmsUploader.getInstance().setOnline(false);
        Request tRequest = new Request(data, 2, this);
        SmsUploader.getInstance().enqueue(1, tRequest);
        new NetworkManagementOperation((byte) 0).sendRequest();
        SmsUploader.flush();
    }

    public void onError(Request request) {
        SmsUploader.getInstance().setOnline(true);
        ScreenManager.endWait();
        NotificationManager.showAlert("Download Phonebook", "Net error, fail to connect to server.");
    }

    public void onResponse(Request request, PacketReader reader) {
        reader.readByte();
        byte respCode = reader.readByte();
        ScreenManager.cancelWait();
        // online again first: handleError acts only while online, and may take it offline again
        SmsUploader.getInstance().setOnline(true);
        switch (respCode) {
            case 0:
                // pushSyncState and popSyncState wrap both the import loop and the screen rebuild,
                // so the pair must stay balanced on this path.
                PhoneBookManager.pushSyncState();
                int c = reader.readUnsignedByte();
                for (int i = 0; i < c; i++) {
                    String name = reader.readString();
                    String number = reader.readString();
                    String groupName = reader.readString();
                    // A failing entry is skipped and the loop carries on. Its three strings were
                    // already read, so the reader stays aligned with the next triple.
                    try {
                        // Each group name maps to a local group id, and a group is created when
                        // the name is new.
                        int groupId = PhoneBookGroupManager.getInstance().getOrAddGroup(groupName).getId();
                        PhoneBookManager.getInstance().findOrCreateEntry(name, number, 0L, groupId);
                    } catch (Exception e) {
                    }
                }
                this.screen.clearItems();
                this.screen.populate();
                PhoneBookManager.popSyncState();
                NotificationManager.showAlert("Download Phonebook", "Download finished.");
                break;
            default:
                super.handleError(respCode, "Download Phonebook");
                break;
        }
    }
}
