/*
 * Builds a form that edits either the user's profile (name, password, language) or the system
 * settings (ring type, font, offline reminder, timezone fix, delivery reports), chosen by the
 * constructor's mode byte. The constructor fills the controls from the UserProfile singleton, so
 * the form opens showing the current values. OK reads them back, validates them and hands them to
 * an EditProfile operation, whose execute() applies them. Only the controls for the chosen mode
 * are created and the rest stay null, so commandAction must branch on the same mode.
 */
package com.obtevio.view;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import com.obtevio.database.UserProfile;
import com.obtevio.operation.BaseOperation;
import com.obtevio.operation.EditProfile;
import com.obtevio.util.AppConstants;

public final class EditProfileForm extends Form implements CommandListener {
	/**
	 * 1 selects the profile fields and 0 the system settings; any other value leaves the form with
	 * only OK and Cancel, and OK then does nothing.
	 */
	private byte mode;
	private TextField usernameField;
	private TextField newPasswordField;
	private TextField confirmPasswordField;
	private ChoiceGroup languageChoice;
	private ChoiceGroup ringTypeChoice;
	private ChoiceGroup fontTypeChoice;
	private ChoiceGroup reminderChoice;
	private ChoiceGroup timezoneChoice;
	private ChoiceGroup deliveryReportChoice;

	public EditProfileForm(byte mode) {
		super("Edit User Profile");
		this.mode = mode;
		UserProfile user = UserProfile.getInstance();
		switch (mode) {
			case 1 :
				buildProfileFields(user);
				break;
			case 0 :
				buildSystemSettings(user);
				break;
		}
		// OK is recognised by its label in commandAction, while Cancel is recognised by identity
		// with the shared AppConstants command.
		addCommand(new Command("OK", Command.OK, 0));
		addCommand(AppConstants.cancelCommand);
		setCommandListener(this);
	}

	private void buildSystemSettings(UserProfile user) {
		setTitle("Edit System Settings");
		ringTypeChoice = new ChoiceGroup("Ring Type: ", Choice.EXCLUSIVE, AppConstants.ringModes, null);
		// The stored values are used directly as option indexes, so each must lie within its
		// option array or setSelectedIndex throws IndexOutOfBoundsException.
		ringTypeChoice.setSelectedIndex(user.getRingType(), true);
		fontTypeChoice = new ChoiceGroup("Font Type: ", Choice.EXCLUSIVE, AppConstants.sizeOptions, null);
		fontTypeChoice.setSelectedIndex(user.getFontSize(), true);
		reminderChoice = new ChoiceGroup("Offline Reminder: \r\nOnce in", Choice.EXCLUSIVE, AppConstants.reminderOptions, null);
		reminderChoice.setSelectedIndex(user.getOfflineReminder(), true);
		timezoneChoice = new ChoiceGroup("Need timezone fix:", Choice.EXCLUSIVE, AppConstants.yesNoOptions, null);
		deliveryReportChoice = new ChoiceGroup("Need delivery report:", Choice.MULTIPLE, AppConstants.statusNames, null);
		// The stored report flags check their options, so OK keeps them unless changed.
		for (int i = 0; i < AppConstants.flagBits.length; i++) {
			// Option i is checked when its bit is set; for example, with flagBits[1] equal to 2
			// and stored flags of 3, option 1 is checked. statusNames needs at least as many
			// entries as flagBits.
			deliveryReportChoice.setSelectedIndex(i, (user.getReportFlags() & AppConstants.flagBits[i]) != 0);
		}
		// Selects the first yesNoBooleans entry equal to the stored flag; if none matches, the
		// group keeps its default selection.
		for (int i = 0; i < AppConstants.yesNoBooleans.length; i++) {
			if (UserProfile.getInstance().isTimezoneFix() == AppConstants.yesNoBooleans[i]) {
				timezoneChoice.setSelectedIndex(i, true);
				break;
			}
		}
		append(ringTypeChoice);
		append(fontTypeChoice);
		append("Font type setting will be effective on next start up.");
		append(reminderChoice);
		append(timezoneChoice);
		append(deliveryReportChoice);
	}

	private void buildProfileFields(UserProfile user) {
		// The lengths 17 and 8 match the limits named in the error alerts in commandAction.
		usernameField = new TextField("Username: ", UserProfile.getInstance().getDisplayName(), 17, TextField.ANY);
		newPasswordField = new TextField("New password: ", "", 8, TextField.PASSWORD);
		confirmPasswordField = new TextField("Confirm password: ", "", 8, TextField.PASSWORD);
		languageChoice = new ChoiceGroup("Language: ", Choice.EXCLUSIVE, AppConstants.languageNames, null);
		languageChoice.setSelectedIndex(user.getLanguage(), true);
		append(usernameField);
		append(newPasswordField);
		append(confirmPasswordField);
		append(languageChoice);
		append("Blank means no change.");
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command.getLabel().equals("OK")) {
			BaseOperation op;
			switch (mode) {
				case 1 :
					String name = usernameField.getString();
					String password = newPasswordField.getString();
					String confirmPassword = confirmPasswordField.getString();
					// The name is checked before the passwords, so a bad name is reported first.
					if (!UserProfile.isValidLabel(name)) {
						NotificationManager.showAlert("ERROR", "User name can't be empty or more than 17!");
						return;
					}
					// The passwords are compared before the blank substitution, so two blank
					// fields pass this check and then take the stored password.
					if (!password.equals(confirmPassword)) {
						NotificationManager.showAlert("ERROR", "The confirm password is not same as the password.");
						return;
					}
					// Blank means no change: the stored password is sent again.
					if (password.length() == 0) {
						password = UserProfile.getInstance().getPassword();
					}
					// Validated after the substitution, so a stored password that fails
					// isValidPassword also blocks the save.
					if (!UserProfile.isValidPassword(password)) {
						NotificationManager.showAlert("ERROR", "Password can't be empty or more than 8!");
						return;
					}
					op = new EditProfile(name, password, (byte) languageChoice.getSelectedIndex());
					break;
				case 0 :
					// Adds the bits of the checked options; for example, options 0 and 2 checked
					// with flagBits {1, 2, 4} give 5. The compound += narrows each sum to byte.
					boolean[] flags = new boolean[deliveryReportChoice.size()];
					deliveryReportChoice.getSelectedFlags(flags);
					byte reportFlags = 0;
					for (int i = 0; i < flags.length; i++) {
						if (flags[i]) {
							reportFlags += AppConstants.flagBits[i];
						}
					}
					// The selected timezone index maps back through yesNoBooleans, the same array
					// used to preselect it.
					op = new EditProfile((byte) ringTypeChoice.getSelectedIndex(), (byte) fontTypeChoice.getSelectedIndex(), (byte) reminderChoice
							.getSelectedIndex(), AppConstants.yesNoBooleans[timezoneChoice.getSelectedIndex()], reportFlags);
					break;
				default :
					return;
			}
			op.execute();
		} else if (command == AppConstants.cancelCommand) {
			ScreenManager.goBack();
		}
	}
}
