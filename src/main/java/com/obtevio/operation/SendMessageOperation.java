/*
 * Sends one message behind the wait screen and queues a sync after it, then records the outcome on
 * the message before saving it. Results 0 and 2 apply the server's topic id, message id and
 * timestamp and mark the message type 3. Any other result marks it type 2, saves it and passes to
 * handleError. Result 2 shows a confirmation dialog, and this instance, as its listener, starts an
 * invite task for the recipient's phone when OK is chosen. The recipients array is rebuilt on each
 * reply and read later by commandAction.
 */
package com.obtevio.operation;

import com.obtevio.database.Contact;
import com.obtevio.database.Message;
import com.obtevio.database.MessageManager;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.database.Topic;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.ScreenManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SendMessageOperation extends BaseOperation implements
		ResponseListener, CommandListener {
	private Message message;
	private Displayable confirmDialog;
	private String[] recipients;

	/**
	 * Sets the recipient on the message object the caller passed in, so that object changes too.
	 */
	public SendMessageOperation(Message message, Contact recipient) {
		this(message);
		this.message.setContact(recipient);
	}

	public SendMessageOperation(Message message) {
		super("Sending message");
		this.message = message;
	}

	protected final void doExecute() {
		SmsUploader.getInstance().enqueue(1,
				buildSendRequest());
		MessageSyncOperation c = new MessageSyncOperation();
		c.execute();
	}

	/**
	 * Layout: type 100, topic id (0 when there is none), message id, the byte 1, then the
	 * recipient's name, phone and record id, then the text.
	 */
	private final Request buildSendRequest() {
		PacketWriter pw = new PacketWriter();
		pw.writeByte(100);
		if (message.getTopic() != null) {
			pw.writeLong(message.getTopic().getId());
		} else {
			pw.writeLong(0L);
		}
		pw.writeLong(message.getMessageId());
		pw.writeByte(1);
		pw.writeString(message.getContactName());
		pw.writeString(message.getContact().getPhone());
		pw.writeLong(message.getContact().getRecordId());
		pw.writeString(message.getText());

		byte[] payload = pw.toByteArray();

		return new Request(payload, 2, this);
	}

	public final void onResponse(Request request, PacketReader pr) {
		pr.readByte();
		byte resultCode = pr.readByte();

		ScreenManager.cancelWait();

		// Holds only the recipient, for the recent-contacts update.
		Contact[] contacts = { message.getContact() };
		recipients = new String[1];
		switch (resultCode) {
		case 0:
			message.setMessageType(3);
			// On result 0 a text comes before the ack fields and becomes the alert text.
			String debugMessage = pr.readString();
			applyAck(pr);
			MessageManager.getInstance().saveMessage(message);
			PhoneBookManager.getInstance().updateRecent(contacts);
			ScreenManager.pop();
			NotificationManager.showAlert("Send Message Success", debugMessage);
			break;
		case 2:
			message.setMessageType(3);
			applyAck(pr);
			MessageManager.getInstance().saveMessage(message);
			PhoneBookManager.getInstance().updateRecent(contacts);
			// invite.
			recipients[0] = message.getContact().getPhone();
			ScreenManager.pop();
			confirmDialog = NotificationManager
					.confirm(this,
							"Message successfully sent. \nThis person is not our user, do you want to invite him?",
							false);
			break;
		default:
			message.setMessageType(2);
			MessageManager.getInstance().saveMessage(message);
			handleError(resultCode, "Send Message Error");
			break;
		}
	}

	/**
	 * Reads the topic id, server message id and timestamp. A message with no topic gets one built
	 * from the returned topic id.
	 */
	private void applyAck(PacketReader pr) {
		long topicId = pr.readLong();
		long messageId = pr.readLong();
		long timestamp = pr.readLong();
		message.setMessageId(messageId);
		message.setTimestamp(timestamp);
		// An existing topic is kept, and the returned topic id is not used.
		if (message.getTopic() == null) {
			Contact contact = message.getContact();
			message.setTopic(new Topic(topicId, contact));
		}
	}

	public void onError(Request request) {
		ScreenManager.endWait();
		NotificationManager.showAlert("Send Message Error",
				"Net error, fail to connect to server.");
	}

	public void commandAction(Command c, Displayable d) {
		// Only OK on this reply's dialog starts the invite; any command goes back afterwards.
		if (d == confirmDialog && c.getLabel().equals("OK")) {
			InviteTask inviteTask = new InviteTask(recipients);
			inviteTask.execute();
		}
		ScreenManager.goBack();
	}
}
