/*
 * Asks for a receiver phone number. On OK it looks up or creates the matching Contact in
 * PhoneBookManager, keeps it in contact and passes the command on through
 * ScreenManager.dispatchCommand; any other command goes back.
 */
package com.obtevio.view;

import com.obtevio.database.Contact;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.util.AppConstants;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for entering the phone number of a receiver.
 */
public final class ContactInputForm extends Form implements CommandListener,
		Resettable {

	/**
	 * Cleared by the first accepted command, so later presses are dropped until unlock() runs.
	 */
	private boolean active = true;

	public Contact contact = null;

	private TextField receiverField;

	public ContactInputForm() {
		super("Input Contact");

		receiverField = new TextField("Receiver PhoneNumber: ", "", 24,
				TextField.PHONENUMBER);

		setCommandListener(this);

		append(receiverField);

		append("International phone number format is: +86137XXXXXXXX or 0086137XXXXXXXX");

		addCommand(new Command("OK", Command.OK, 0));
		addCommand(AppConstants.cancelCommand);
	}

	public final void commandAction(Command c, Displayable s) {
		if (active) {
			active = false;

			if (c.getLabel().equals("OK")) {
				// An empty number shows an alert and returns with active still false.
				if (receiverField.getString().length() == 0) {
					NotificationManager.showAlert("ERROR",
							"Phonenumber can't be empty or more than 17!");
					return;
				}

				// contact is set before the command is dispatched, so it is already filled when
				// the command reaches its handler.
				contact = PhoneBookManager.getInstance().findOrCreateEntry(
						null, receiverField.getString(), 0L, -1);

				ScreenManager.dispatchCommand(c, this);
				return;
			}

			ScreenManager.goBack();
		}
	}

	public final void unlock() {
		active = true;
	}
}
