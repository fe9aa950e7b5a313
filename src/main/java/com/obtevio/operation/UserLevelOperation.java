/*
 * Sends user-level requests of type -67 with the given flags, then queues a message sync. Only a
 * reply with flags 0 and code 0 is handled. All levels are cleared, then each listed name and
 * phone is matched or created in the phone book and given its level. Network errors end the wait
 * without an alert.
 */
package com.obtevio.operation;

import com.obtevio.database.Contact;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.ScreenManager;

public final class UserLevelOperation extends BaseOperation implements
		ResponseListener {

	public UserLevelOperation(byte flags) {
		super(flags, "User Level Management");
		this.requestType = -67;
	}

	protected void doExecute() {
		sendRequest();
		MessageSyncOperation c = new MessageSyncOperation();
		c.execute();
	}

	public void sendRequest() {
		PacketWriter pw = new PacketWriter();
		pw.writeByte(requestType);
		pw.writeByte(flags);
		Request request = new Request(pw.toByteArray(), 3,
				this);
		SmsUploader.getInstance().enqueue(1, request);
	}

	public void onError(Request request) {
		ScreenManager.endWait();
		// No Prompt.
	}

	public void onResponse(Request request, PacketReader pr) {
		replyType = pr.readByte();
		replyFlags = pr.readByte();
		byte code = pr.readByte();
		ScreenManager.cancelWait();
		switch (replyFlags) {
		// load level
		case 0:
			switch (code) {
			case 0:
				// Levels are cleared before the list is read, so this reply sets levels only for
				// the contacts it lists.
				PhoneBookManager.getInstance().clearLevels();
				int size = pr.readInt();
				for (int i = 0; i < size; i++) {
					String name = pr.readString();
					String phone = pr.readString();
					byte level = pr.readByte();
					Contact contact = PhoneBookManager.getInstance()
							.findOrCreateEntry(name, phone, 0, -1);
					if (contact != null) {
						contact.setLevel(level);
					}
				}
				break;
			}
			break;
		}
	}
}
