/*
 * List for choosing a message recipient. Entry 0 opens a phone-number form and entry 1 a
 * phone-book search, and the remaining entries are recent contacts. Once a contact is chosen it is
 * stored and the command is forwarded through ScreenManager.dispatchCommand, so the caller can
 * read getSelectedContact(). The list also receives commands from the two child screens it opens
 * and tells them apart by identity.
 */
package com.obtevio.view;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.obtevio.database.Contact;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.util.AppConstants;

public final class InputContactList extends List implements CommandListener, Resettable, Refreshable {
	private boolean selectAllowed = true;
	private Contact selectedContact;
	private ContactInputForm inputPhoneForm;
	private PhoneBookScreen findContactForm;
	/**
	 * Initialized before the constructor body, so refreshIfNeeded() already sees these contacts.
	 */
	private Contact[] contacts = PhoneBookManager.getInstance().getRecent(10);

	public InputContactList() {
		super("Input Contact", List.IMPLICIT);
		refreshIfNeeded();
		setCommandListener(this);
		setSelectCommand(new Command("Select", Command.OK, 0));
		addCommand(AppConstants.cancelCommand);
	}

	/**
	 * Only stores the array; the visible entries change on the next refreshIfNeeded().
	 */
	public final void setContacts(Contact[] contacts) {
		this.contacts = contacts;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Commands on this list are taken only while selectAllowed is set; unlock() restores it.
		if (displayable == this && selectAllowed) {
			selectAllowed = false;
			if (command.getLabel().equals("Select")) {
				switch (((List) displayable).getSelectedIndex()) {
					case 0 : // Input PhoneNumber
						inputPhoneForm = new ContactInputForm();
						ScreenManager.push(inputPhoneForm);
						return;
					case 1 : // Find Contact
						findContactForm = new PhoneBookScreen((byte) 1);
						ScreenManager.push(findContactForm);
						return;
					default :
						// Skips the two fixed entries: index 2 maps to contacts[0].
						selectedContact = contacts[getSelectedIndex() - 2];
				}
			} else {
				if (command == AppConstants.cancelCommand) {
					ScreenManager.goBack();
				}
				return;
			}
		} else {
			// A command from a child screen supplies the contact, then falls through to the
			// forward below.
			if (displayable == inputPhoneForm) {
				selectedContact = inputPhoneForm.contact;
				new StringBuffer().append("call back to choose people page ").append(selectedContact.getDisplayName()).toString();
			} else {
				if (displayable != findContactForm) {
					return;
				}
				selectedContact = findContactForm.getSelectedRecord();
			}
		}
		// Forwarded with this list as the displayable.
		ScreenManager.dispatchCommand(command, this);
	}

	public final void unlock() {
		selectAllowed = true;
	}

	protected final Contact getSelectedContact() {
		return selectedContact;
	}

	/**
	 * Rebuilds the entries and stops at the first null contact, so a null-padded array shows only
	 * its leading entries. It always returns false.
	 */
	public final boolean refreshIfNeeded() {
		deleteAll();
		append("Input PhoneNumber", null);
		append("Find Contact", null);
		if (contacts != null) {
			for (int i = 0; i < contacts.length; i++) {
				if (contacts[i] == null) {
					break;
				}
				append(contacts[i].getLabeledName(), null);
			}
		}
		return false;
	}
}
