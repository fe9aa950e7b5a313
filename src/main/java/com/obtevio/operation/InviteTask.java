/*
 * Invites a list of phone numbers. doExecute writes a count byte and each number, queues the
 * request and starts a MessageSyncOperation. onResponse walks the per-number results, updates each
 * contact's invitation record through PhoneBookManager, and finally shows one alert that can name
 * the numbers already registered.
 */
package com.obtevio.operation;

import com.obtevio.database.Contact;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.CommonUtil;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.ScreenManager;

public final class InviteTask extends BaseOperation implements ResponseListener {
    private String[] phones;

    public InviteTask(String[] phones) {
        super("Invite");
        this.phones = phones;
    }

    @Override
    protected void doExecute() {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(103).writeByte(this.phones.length);
        for (int i = 0; i < this.phones.length; i++) {
            writer.writeString(this.phones[i]);
        }
        byte[] data = writer.toByteArray();
        Request request = new Request(data, 2, this);
        SmsUploader.getInstance().enqueue(1, request);
        new MessageSyncOperation().execute();
    }

    public void onError(Request request) {
        ScreenManager.endWait();
        NotificationManager.showAlert("Invite", "Fail to connect to server.");
    }

    public void onResponse(Request request, PacketReader reader) {
        reader.readByte();
        byte respCode = reader.readByte();
        ScreenManager.cancelWait();
        switch (respCode) {
            case 0:
                int c = reader.readUnsignedByte();
                boolean oneAdded = false;
                boolean alreadyUsers = false;
                String alreadyObtevio = "";
                for (int i = 0; i < c; i++) {
                    String phone = reader.readString();
                    int result = reader.readByte();
                    // Each returned number is looked up, or created with a null name and group -1,
                    // so numbers not in the phone book still get a record that holds the invite
                    // state.
                    Contact contact = PhoneBookManager.getInstance().findOrCreateEntry(null, phone, 0L, -1);
                    switch (result) {
                        // When the count is zero or more, result 0 adds one to it and stamps the
                        // current time. A negative count means never invited: it is set to 1 and
                        // oneAdded is marked.
                        case 0:
                            if (contact.getTimesInvited() >= 0) {
                                contact.setInvitation(contact.getTimesInvited() + 1, System.currentTimeMillis(), (byte) 0);
                                break;
                            } else {
                                contact.setInvitation(1, System.currentTimeMillis(), (byte) 0);
                                oneAdded = true;
                                break;
                            }
                        case 2:
                            // already a user
                            if (contact.getInviteStatus() == 0) {
                                contact.setInvitation(contact.getTimesInvited(), contact.getLastInvited(), (byte) 1);
                            }
                            alreadyUsers = true;
                            alreadyObtevio = alreadyObtevio + " " + contact.getLabeledName();
                            break;
                    }
                }
                // Runs once after the loop, and only if some contact went from a negative count to
                // 1.
                if (oneAdded) {
                    PhoneBookManager.getInstance().refreshInvitedEntries();
                }
                String msg = "Invite order has been accepted";
                if (alreadyUsers) {
                    // The suffix is appended straight after the base message, with ${names}
                    // replaced once by the space-led list, for example " A B".
                    msg = msg + CommonUtil.replaceFirstOccurrence("Where ${names} are already Obtevio users", "${names}", alreadyObtevio);
                }
                NotificationManager.showAlert("Invite", msg);
                return;
            default:
                super.handleError(respCode, "Receive Message Error");
                return;
        }
    }
}
