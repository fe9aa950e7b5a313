/*
 * Applies an edit to a stored contact and reports it. execute compares the new values with the
 * current ones and stops if all three match. Otherwise it writes the old triple followed by the
 * new triple, updates and saves the local contact, and queues the packet with no listener.
 */
package com.obtevio.operation;

import com.obtevio.database.Contact;
import com.obtevio.database.PhoneBookGroupManager;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.database.Tag;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketWriter;

public final class ContactUpdate extends Operation {
    private Contact contact;
    private String name;
    private String number;
    private int groupIndex;

    public ContactUpdate(Contact contact, String newName, String newNumber, int groupIndex) {
        this.contact = contact;
        this.name = newName;
        this.groupIndex = groupIndex;
        this.number = newNumber;
    }

    public void execute() {
        // groupIndex indexes the array from getAllGroups and must lie within it; an out-of-range
        // index throws before anything is sent or saved.
        Tag newGroup = PhoneBookGroupManager.getInstance().getAllGroups()[this.groupIndex];
        // nothing changed, nothing to send
        if (this.contact.getDisplayName().equals(this.name) && this.contact.getPhone().equals(this.number) && this.contact.getGroupId() == newGroup.getId()) {
            return;
        }
        PacketWriter writer = new PacketWriter();
        // The packet is built before the setters below run, so its first three strings are still
        // the old values; moving the setters above this line would send the new values twice.
        writer.writeByte(-55).writeByte(1).writeString(this.contact.getDisplayName()).writeString(this.contact.getPhone()).writeString(this.contact.getGroup().getText()).writeString(this.name).writeString(this.number).writeString(newGroup.getText());
        byte[] data = writer.toByteArray();
        this.contact.setGroupId(newGroup.getId());
        this.contact.setName(this.name);
        this.contact.setPhone(this.number);
        PhoneBookManager.getInstance().saveEntry(this.contact);
        Request request = new Request(data, 1000, null);
        SmsUploader.getInstance().enqueue(2, request);
    }
}
