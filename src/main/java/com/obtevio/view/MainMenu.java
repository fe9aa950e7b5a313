/*
 * Single main menu list. Selecting an entry pushes a screen or runs an operation, and the extra
 * commands open profile and settings forms, the cost calculation, and the about alert. The exit
 * and logout confirmations are stored, and their answers are routed back by comparing the incoming
 * displayable with them. refreshIfNeeded() rewrites entries 1 to 4 with message counts.
 */
package com.obtevio.view;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.obtevio.database.GroupMessageManager;
import com.obtevio.database.MessageManager;
import com.obtevio.database.UserProfile;
import com.obtevio.network.SmsUploader;
import com.obtevio.operation.CostCalculation;
import com.obtevio.operation.ExitTask;
import com.obtevio.operation.NetworkManagementOperation;

public final class MainMenu extends List implements CommandListener, Refreshable, Resettable {
	/**
	 * Created on the first getInstance() call and reused afterwards.
	 */
	private static MainMenu instance;
	/**
	 * Gates only the Select command; it is cleared on selection and set again by unlock().
	 */
	private boolean selectAllowed = true;
	private Displayable exitAlert;
	private Displayable logoutAlert;

	private MainMenu() {
		super("Main Menu", List.IMPLICIT);
		// Entry order must match the case indexes in onMenuSelect and the set() indexes in
		// refreshIfNeeded().
		append("Write Message", null);
		append("InBox", null);
		append("SendBox", null);
		append("DraftBox", null);
		append("Group Talk", null);
		append("Phone Book", null);
		append("Invitation manager", null);
		append("Network Competition", null);
		append("Contact Us", null);
		append("Log Out", null);
		setCommandListener(this);
		setSelectCommand(new Command("Select", Command.OK, 0));
		addCommand(new Command("Edit Profile", Command.OK, 2));
		addCommand(new Command("Edit Settings", Command.OK, 3));
		addCommand(new Command("Money Saver", Command.OK, 4));
		addCommand(new Command("About Obtevio", Command.OK, 5));
		addCommand(new Command("Exit", Command.OK, 6));
		refreshIfNeeded();
	}

	public static MainMenu getInstance() {
		return instance == null ? (instance = new MainMenu()) : instance;
	}

	/**
	 * Answers from a confirmation arrive with the stored alert as the displayable; any other
	 * displayable is ignored.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (displayable == this) {
			onMenuSelect(command, displayable);
		} else if (displayable == exitAlert) {
			onExitAnswer(command);
		} else if (displayable == logoutAlert) {
			onLogoutAnswer(command);
		}
	}

	/**
	 * OK shuts down the uploader and shows AccountForm(1); any other answer pushes the menu again.
	 */
	private static void onLogoutAnswer(Command command) {
		Displayable result;
		if (command.getLabel().equals("OK")) {
			SmsUploader.getInstance().shutdown();
			result = new AccountForm(1);
		} else {
			result = getInstance();
		}
		ScreenManager.push(result);
	}

	private void onMenuSelect(Command command, Displayable displayable) {
		if (selectAllowed && command.getLabel().equals("Select")) {
			selectAllowed = false;
			switch (((List) displayable).getSelectedIndex()) {
				case 0 : // write message
					ScreenManager.push(new WriteMessageScreen());
					break;
				case 1 : // Inbox
					ScreenManager.push(new InboxScreen(UserProfile.getInstance().getInboxModel()));
					break;
				case 2 : // sendbox
					ScreenManager.push(new ItemListScreen("SendBox", MessageManager.getInstance().getSentMessages()));
					break;
				case 3 : // draftbox
					ScreenManager.push(new ItemListScreen("DraftBox", MessageManager.getInstance().getDraftMessages()));
					break;
				case 4 : // group talk
					ScreenManager.push(new PhoneBookScreen((byte) 2));
					break;
				case 5 : // phone book
					ScreenManager.push(new PhoneBookScreen((byte) 0));
					break;
				case 6 : // invitation manager
					ScreenManager.push(new InvitationManager());
					break;
				case 7 : // network competition
					new NetworkManagementOperation((byte) 1).execute();
					break;
				case 8 : // contact us
					ScreenManager.push(new WriteMessageScreen(null, (byte) 6));
					break;
				case 9 : // log out
					// Keeps the returned alert so commandAction can recognise its answer.
					logoutAlert = NotificationManager.confirm(this, "Are you sure to logout from our service?", false);
					break;
			}
		} else if (command.getLabel().equals("Exit")) { // exit
			exitAlert = NotificationManager.confirm(this, "Are you sure to exit our service?", false);
		} else if (command.getLabel().equals("Edit Profile")) {
			ScreenManager.push(new EditProfileForm((byte) 1));
		} else if (command.getLabel().equals("Edit Settings")) {
			ScreenManager.push(new EditProfileForm((byte) 0));
		} else if (command.getLabel().equals("Money Saver")) {
			new CostCalculation().execute();
		} else if (command.getLabel().equals("About Obtevio")) {
			// Shows the tag line and note only while the uploader reports online.
			NotificationManager.showAlert("About Obtevio", SmsUploader.getInstance().isOnline() ? UserProfile.getInstance().getTagLine() + "\r\n" + UserProfile.getInstance().getNote() : "You haven't logged in.");
		}
	}

	private static void onExitAnswer(Command command) {
		if (command.getLabel().equals("OK")) {
			new ExitTask().execute();
		} else {
			ScreenManager.push(getInstance());
		}
	}

	/**
	 * countMessages codes 0 and 1 are summed for the inbox total; for example, 3 from code 1 and 7
	 * from code 0 give "InBox(3/10)", and 0 and 4 give "InBox(4)". Group Talk follows the same
	 * pattern, and the method always returns true.
	 */
	public final boolean refreshIfNeeded() {
		int newGroupCount = GroupMessageManager.getInstance().getCount((byte) 1);
		int groupMessageCount = GroupMessageManager.getInstance().getMessageCount();
		int draftBoxCount = MessageManager.getInstance().countMessages(2);
		int sendBoxCount = MessageManager.getInstance().countMessages(3);
		int readCount = MessageManager.getInstance().countMessages(0);
		int unReadCount = MessageManager.getInstance().countMessages(1);
		int total = readCount + unReadCount;
		if (unReadCount > 0) {
			set(1, "InBox(" + unReadCount + "/" + total + ")", null);
		} else if (total > 0) {
			set(1, "InBox(" + total + ")", null);
		} else {
			set(1, "InBox", null);
		}
		if (sendBoxCount > 0) {
			set(2, "SendBox(" + sendBoxCount + ")", null);
		} else {
			set(2, "SendBox", null);
		}
		if (draftBoxCount > 0) {
			set(3, "DraftBox(" + draftBoxCount + ")", null);
		} else {
			set(3, "DraftBox", null);
		}
		if (newGroupCount > 0) {
			set(4, "Group Talk(" + newGroupCount + "/" + groupMessageCount
				+ ")", null);
		} else if (groupMessageCount > 0) {
			set(4, "Group Talk(" + groupMessageCount + ")", null);
		} else {
			set(4, "Group Talk", null);
		}
		return true;
	}

	public final void unlock() {
		selectAllowed = true;
	}
}
