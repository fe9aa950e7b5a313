/*
 * Builds the same name, phone and group-text packet as the delete operation, but with -56 as the
 * leading byte. It queues the packet on queue 2 with a null listener, so no local data changes and
 * no reply is handled.
 */
package com.obtevio.operation;

import com.obtevio.database.Contact;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketWriter;

public final class ContactRestore extends Operation {
    private Contact contact;

    public ContactRestore(Contact contact) {
        this.contact = contact;
    }

    public void execute() {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(-56).writeByte(1).writeString(this.contact.getDisplayName()).writeString(this.contact.getPhone()).writeString(this.contact.getGroup().getText());
        byte[] data = writer.toByteArray();
        Request request = new Request(data, 1000, null);
        SmsUploader.getInstance().enqueue(2, request);
    }
}
