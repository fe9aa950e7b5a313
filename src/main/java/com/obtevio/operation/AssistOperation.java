/*
 * Builds assist requests of type -112 whose layout depends on the flags byte, then queues a
 * message sync after sending. With flags 0 the text goes alone. With flags 1 the content's
 * characters go one by one, and the reply lists a name for each character in the same order. Each
 * name is stored as that character's initial in the phone book, and the index is rebuilt
 * afterwards. The setters return the instance so they can be chained before execute or
 * sendRequest.
 */
package com.obtevio.operation;

import com.obtevio.database.PhoneBookManager;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.ScreenManager;

public final class AssistOperation extends BaseOperation implements
		ResponseListener {
	private String text = "", content = "";

	public AssistOperation(byte flags) {
		super(flags, "Chatlet Assist");
		this.requestType = -112;
	}

	public AssistOperation setText(String text) {
		this.text = text;
		return this;
	}

	public AssistOperation setContent(String content) {
		this.content = content;
		return this;
	}

	protected void doExecute() {
		sendRequest();
		MessageSyncOperation c = new MessageSyncOperation();
		c.execute();
	}

	/**
	 * Can be called directly without execute, which skips the wait screen and the follow-up sync.
	 */
	public void sendRequest() {
		PacketWriter pw = new PacketWriter();
		pw.writeByte(requestType);
		pw.writeByte(flags);
		// Any flags value other than 0 or 1 builds no request and queues nothing.
		switch (flags) {
		case 0:
			// A null or empty text queues no request.
			if (text != null && text.length() > 0) {
				pw.writeString(text);
				SmsUploader.getInstance().enqueue(2,
						new Request(pw.toByteArray(), 1000,
								this));
			}
			break;
		case 1:
			// Each character of the content is sent as its own string.
			if (content != null && content.length() > 0) {
				pw.writeInt(content.length());
				for (int i = 0; i < content.length(); i++) {
					pw.writeString(content.substring(i, i + 1));
				}
				SmsUploader.getInstance().enqueue(1,
						new Request(pw.toByteArray(), 1000,
								this));
			}
			break;
		}
	}

	public void onError(Request request) {
		ScreenManager.endWait();
		// No Prompt.
	}

	public void onResponse(Request request, PacketReader pr) {
		replyType = pr.readByte();
		replyFlags = pr.readByte();
		byte code = pr.readByte();
		// The wait is cancelled for every reply, whatever its flags or code.
		ScreenManager.cancelWait();
		switch (replyFlags) {
		case 0:
			break;
		case 1:
			switch (code) {
			case 0:
				int size = pr.readInt();
				// Names beyond the content's length are not read; e.g. content "ab" with size 3
				// stores initials for 'a' and 'b' only.
				for (int i = 0; i < size && i < content.length(); i++) {
					String name = pr.readString();
					PhoneBookManager.getInstance().putInitial(
							content.substring(i, i + 1), name);
				}
				PhoneBookManager.getInstance().rebuildIndex(false);
				break;
			}
			break;
		default:
			break;
		}
	}
}
