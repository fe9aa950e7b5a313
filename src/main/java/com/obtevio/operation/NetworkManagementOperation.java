/*
 * Sends network-management requests of type -68 in which the flags byte picks the action, and
 * handles each reply by the flags it echoes back. In the reply handling, 0 reads whether the user
 * has an inviter and 1 shows a server text. Flags 2 refresh invitation details of listed contacts,
 * 3 submits an inviter by phone, and 4 fills the input contact view and pushes it. The contact and
 * view constructors fall back to the own phone-book entry and a new view when given null.
 * Execution queues the request and then a message sync.
 */
package com.obtevio.operation;

import com.obtevio.database.Contact;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.database.UserProfile;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.CommonUtil;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.InputContactList;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.ScreenManager;

import java.util.Vector;

public final class NetworkManagementOperation extends BaseOperation implements ResponseListener {
	private Contact contact;
	private InputContactList contactView;

	/**
	 * Fixes flags to 4; a null view is replaced by a new one, so the reply always has a view to
	 * fill.
	 */
	public NetworkManagementOperation(InputContactList contactView) {
		super((byte) 4, "Netowrk Management");
		this.requestType = -68;
		this.flags = 4;
		this.contactView = contactView;
		if (this.contactView == null) {
			this.contactView = new InputContactList();
		}
	}

	/**
	 * Fixes flags to 3; a null contact falls back to the user's own entry, whose phone is then
	 * sent.
	 */
	public NetworkManagementOperation(Contact contact) {
		super((byte) 3, "Netowrk Management");
		this.requestType = -68;
		this.flags = 3;
		this.contact = contact;
		if (this.contact == null) {
			this.contact = PhoneBookManager.getInstance().getOwnEntry();
		}
	}

	/**
	 * Takes the flags as given; used for actions that need neither a contact nor a view.
	 */
	public NetworkManagementOperation(byte flags) {
		super(flags, "Netowrk Management");
		this.requestType = -68;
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
		// Submitting an inviter also carries the inviter's phone.
		if (flags == 3) {
			pw.writeString(contact.getPhone());
		}
		Request request = new Request(pw.toByteArray(), 3, this);
		SmsUploader.getInstance().enqueue(1, request);
	}

	public void onError(Request request) {
		ScreenManager.endWait();
		// Only flags 1 to 3 show an alert on error; other flags end the wait silently.
		switch (flags) {
		case 1:
		case 2:
		case 3:
			NotificationManager.showAlert("Netowrk Management Fail",
					"Net error, fail to connect to server.");
			break;
		}
	}

	/**
	 * The reply holds the request type, then the flags that select the branch, then a result
	 * byte. Any further fields depend on both.
	 */
	public void onResponse(Request request, PacketReader pr) {
		replyType = pr.readByte();
		replyFlags = pr.readByte();
		byte result = pr.readByte();
		ScreenManager.cancelWait();
		// Branches follow the flags in the reply, not the ones that were sent.
		switch (replyFlags) {
		case 0:
			switch (result) {
			case 0: // no inviter
				UserProfile.getInstance().hasInviter = false;
				break;
			case 1: // my inviter
				UserProfile.getInstance().hasInviter = true;
				String name = pr.readString();
				String phone = pr.readString();
				// Server-named contacts are looked up with record id 0 and group -1, as in the
				// other branches.
				Contact contact = PhoneBookManager.getInstance()
						.findOrCreateEntry(name, phone, 0, -1);
				UserProfile.getInstance().setInviter(contact);
				break;
			default:
				handleError(result, "Netowrk Management Fail");
				break;
			}
			break;
		case 1:
			switch (result) {
			case 0:
				NotificationManager.showAlert("Netowrk Management", pr.readString());
				break;
			default:
				handleError(result, "Netowrk Management Fail");
				break;
			}
			break;
		case 3:
			switch (result) {
			case 0: // Submit success.
				String name = pr.readString();
				UserProfile.getInstance().hasInviter = true;
				// Keeps the submitted contact's phone, record id and group id, with the name the
				// server returned.
				UserProfile.getInstance().setInviter(
						PhoneBookManager.getInstance().findOrCreateEntry(name,
								contact.getPhone(), contact.getRecordId(),
								contact.getGroupId()));
				// e.g. name X gives "Inviter X submit success".
				NotificationManager.showAlert("Netowrk Management", CommonUtil
						.replaceFirstOccurrence("Inviter ${name} submit success",
								"${name}", name));
				break;
			case 1: // Inviter hasn't joined yet.
				NotificationManager.showAlert("Netowrk Management",
						"Inviter hasn't joined Chatlet yet, please submit your inviter again.");
				break;
			case 2: // Resubmit rejected.
				UserProfile.getInstance().hasInviter = true;
				// Java evaluates arguments left to right, so the name is read before the phone.
				UserProfile.getInstance().setInviter(
						PhoneBookManager.getInstance().findOrCreateEntry(
								pr.readString(), pr.readString(), 0, -1));
				NotificationManager.showAlert("Netowrk Management",
						"Sorry we don't accept resubmit of Inviter");
				break;
			default:
				handleError(result, "Netowrk Management Fail");
				break;
			}
			break;
		case 2:
			switch (result) {
			case 0: // Refresh Success.
				// Each entry is a name, phone, times invited, time of the last invitation and invite
				// status. All are read even when no contact is found, so the reader stays aligned.
				int size = pr.readInt();
				for (int i = 0; i < size; i++) {
					String name = pr.readString();
					String phone = pr.readString();
					int timesInvited = pr.readInt();
					long lastInvited = pr.readLong();
					byte inviteStatus = pr.readByte();
					Contact contact = PhoneBookManager.getInstance()
							.findOrCreateEntry(name, phone, 0, -1);
					if (contact != null) {
						contact.setInvitation(timesInvited, lastInvited, inviteStatus);
					}
				}
				PhoneBookManager.getInstance().refreshInvitedEntries();
				NotificationManager.showAlert("Netowrk Management",
						"My Invite List Refreshed");
				break;
			default:
				handleError(result, "Netowrk Management Fail");
				break;
			}
			break;
		case 4:
			switch (result) {
			case 0:
				// Contacts reach the view in reply order, then the view is pushed over the current
				// screen.
				int size = pr.readInt();
				Vector entries = new Vector();
				for (int i = 0; i < size; i++) {
					String name = pr.readString();
					String phone = pr.readString();
					entries.addElement(PhoneBookManager.getInstance()
							.findOrCreateEntry(name, phone, 0, -1));
				}
				Contact contacts[] = new Contact[entries.size()];
				entries.copyInto(contacts);
				contactView.setContacts(contacts);
				ScreenManager.push(contactView);
				break;
			default:
				handleError(result, "Netowrk Management Fail");
				break;
			}
			break;
		}
	}
}
