/*
 * Synchronises messages with the server. The request reports free storage, ids to be delivered
 * again and the ids of stored group posts. The reply is read in three sections in fixed order:
 * direct messages, then new topics, then reply counts of followed topics. Because the reader is
 * sequential, each section must consume all its fields before the next one starts. Unlike the
 * wait-screen operations it runs on the caller's thread with no title, and other operations start
 * one after their own request.
 */
package com.obtevio.operation;

import com.obtevio.Obtevio;
import com.obtevio.database.Contact;
import com.obtevio.database.GroupMessageManager;
import com.obtevio.database.Message;
import com.obtevio.database.Post;
import com.obtevio.database.MessageManager;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.database.Topic;
import com.obtevio.database.UserProfile;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.PhoneBookScreen;
import com.obtevio.view.ScreenManager;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;

public final class MessageSyncOperation extends Operation implements
		ResponseListener {

	/**
	 * Server ids of delivered messages that could not be stored, sent on the next sync so the
	 * server delivers them again. The list is shared by all instances, filled by storeMessages and
	 * drained by buildSyncRequest.
	 */
	private static Vector pendingMessageIds = new Vector();

	public void execute() {
		Request request = buildSyncRequest();
		SmsUploader.getInstance().enqueue(0, request);
	}

	public Request buildSyncRequest() {
		// Only 255 pending ids fit in the count byte; e.g. with 300 pending, indices 254 down to 0
		// are sent and removed, and the 45 ids that sat at 255 to 299 shift down and wait for a
		// later sync.
		int pendingCount = pendingMessageIds.size() < 0xFF ? pendingMessageIds
				.size() : 0xFF;
		PacketWriter pw = new PacketWriter();
		requestType = 101;
		pw.writeByte(101);
		// Free space travels as a decimal string, not as a number.
		pw.writeString(String.valueOf(MessageManager.getInstance().getFreeSpace()));
		pw.writeByte(pendingCount);
		// Indices run from pendingCount-1 down to 0, so each removal leaves the lower indices still to
		// be read unchanged.
		for (int i = pendingCount; i > 0; i--) {
			Long id = (Long) pendingMessageIds.elementAt(i - 1);
			pendingMessageIds.removeElementAt(i - 1);
			pw.writeLong(id.longValue());
		}
		Vector messages = GroupMessageManager.getInstance().getMessages();
		Enumeration allGroupMessages = messages.elements();
		// Ids of the stored group messages follow their count, at most 255 like the ids above.
		int allGroupMessagesSize = messages.size() < 0xFF ? messages.size() : 0xFF;
		pw.writeByte(allGroupMessagesSize);
		for (int i = 0; i < allGroupMessagesSize; i++) {
			// Takes the first posts in the vector's order, at most 255 of them.
			pw.writeLong(((Post) allGroupMessages.nextElement()).getId());
		}
		byte[] payload = pw.toByteArray();
		return new Request(payload, 2, this);
	}

	/**
	 * Failures are ignored here, and nothing is queued again.
	 */
	public void onError(Request request) {
	}

	public void onResponse(Request request, PacketReader pr) {
		replyType = pr.readByte();
		byte result = pr.readByte();
		switch (result) {
		case 0:
			storeMessages(pr);
			updateTopics(pr);
			readFocusTopics(pr);
			break;
		default:
			handleError(result, "Receive Message Error");
			break;
		}
	}

	private static void readFocusTopics(PacketReader pr) {
		// Each entry is a topic id long and a reply count int.
		int focusTopicSize = pr.readUnsignedByte();
		for (int i = 0; i < focusTopicSize; i++) {
			long topicId = pr.readLong();
			int replyCount = pr.readInt();
			GroupMessageManager.getInstance().getMessageById(topicId)
					.setReplyCount(replyCount);
		}
	}

	private final void updateTopics(PacketReader pr) {
		// Each topic is added with type byte 1 and counted as one notification of kind 2, whether
		// or not a screen shows it.
		int size = pr.readUnsignedByte();
		for (int i = 0; i < size; i++) {
			long topicId = pr.readLong();
			long groupId = pr.readLong();
			String senderName = pr.readString();
			long senderUserId = pr.readLong();
			String senderPhone = pr.readString();
			String topicTitle = pr.readString();
			String text = pr.readString();
			int replyCount = pr.readInt();
			long sendDateTime = pr.readLong();
			Post topic = GroupMessageManager.getInstance().addMessage(
					topicId, topicTitle, text, senderName, groupId,
					sendDateTime, replyCount, senderPhone, senderUserId,
					(byte) 1);
			PhoneBookScreen screen;
			// The visible screen takes precedence; the previous screen is refreshed only when the
			// visible one is not a phone book screen.
			if (Display.getDisplay(Obtevio.getMidlet()).getCurrent() instanceof PhoneBookScreen) {
				screen = (PhoneBookScreen) Display.getDisplay(
						Obtevio.getMidlet()).getCurrent();
				refreshTopicView(groupId, topic, screen);
			} else if (ScreenManager.previousScreen() instanceof PhoneBookScreen) {
				screen = (PhoneBookScreen) ScreenManager.previousScreen();
				refreshTopicView(groupId, topic, screen);
			}
			NotificationManager.getInstance().add(2, 1);
		}
	}

	private static void refreshTopicView(long groupId, Post topic,
			PhoneBookScreen screen) {
		// Only mode 2 places the topic; other modes leave the screen unchanged.
		switch (screen.getMode()) {
		case 2:
			screen.addTopic(screen.findOrAddGroup(new Long(groupId)), topic);
			ScreenManager.replace(screen);
			break;
		}
	}

	private final void storeMessages(PacketReader pr) {
		// A count of zero skips the backoff reset, the recent-contacts update and the
		// notification.
		int messageCount = pr.readUnsignedByte();
		if (messageCount > 0) {
			SmsUploader.getInstance().resetBackoff();
			Contact[] contacts = new Contact[messageCount];
			int i, j, repeat = 0;
			for (i = 0; i < messageCount; i++) {
				long topicId = pr.readLong();
				long serverId = pr.readLong();
				String senderName = pr.readString();
				String senderPhone = pr.readString();
				long senderId = pr.readLong();
				long timestamp = pr.readLong();
				String content = pr.readString();
				// All fields of the broken message have already been read, so later messages stay
				// aligned. It is reported at once, and its contact slot stays null.
				if (content == null) {
					// Report the broken message to the server.
					String debugMessage = new StringBuffer()
							.append("|OpCode:").append(requestType).append(
									"|User:").append(
									UserProfile.getInstance().getPhone())
							.append("|Time:").append(new Date()).append(
									"|MessageCount:").append(messageCount)
							.append("|TopicID:").append(topicId).append(
									"|MessageID:").append(serverId).append(
									"|SenderName:").append(senderName).append(
									"|SenderNumber").append(senderPhone)
							.append("|SenderID").append(senderId).append(
									"|SendDate").append(new Date(timestamp))
							.append("|Content:").append(content).append("|")
							.toString();
					// sendRequest is used rather than execute, so no wait screen and no second
					// sync are started.
					new AssistOperation((byte) 0).setText(
							debugMessage).sendRequest();
					continue;
				}

				contacts[i] = PhoneBookManager.getInstance().findOrCreateEntry(
						senderName, senderPhone, senderId, -1);
				Message message = Message.create(content, 1);
				// When no Message is created, its server id is queued for delivery again as well.
				if (message != null) {
					message.setContact(contacts[i]);
					message.setTimestamp(timestamp);
					message.setMessageId(serverId);
					message.setTopic(new Topic(topicId, contacts[i]));
					
					boolean result = MessageManager.getInstance().saveMessage(
							message);
					// Ids whose save fails are queued for the next sync, to be delivered again; -1
					// marks a message with no server id.
					if (!result && serverId != -1L) {
						pendingMessageIds.addElement(new Long(serverId));
					}
					// Compares only with earlier slots, so the first occurrence of a contact is
					// kept and later ones are nulled; e.g. senders A, B, A leave A, B, null with
					// repeat 1.
					for (j = 0; j < i; j++) {
						if (contacts[i] == contacts[j]) { // Repeat.
							repeat++;
							contacts[i] = null;
							break;
						}
					}
				} else if (serverId != -1L) {
					pendingMessageIds.addElement(new Long(serverId));
				}
			}
			// Compaction skips every null slot; e.g. A, B, null with repeat 1 becomes A, B.
			if (repeat > 0) {
				Contact[] ec = new Contact[messageCount - repeat];
				j = 0;
				for (i = 0; i < messageCount; i++) {
					while (i < messageCount && contacts[i] == null) {
						i++;
					}
					if (i < messageCount) {
						ec[j++] = contacts[i];
					}
				}
				contacts = ec;
			}
			PhoneBookManager.getInstance().updateRecent(contacts);
			// The notification count uses every message received, including repeats from one
			// sender.
			NotificationManager.getInstance().add(0, messageCount);
		}
	}
}
