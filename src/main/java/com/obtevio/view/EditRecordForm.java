/*
 * Form that adds a contact (mode 0) or edits the contact under the cursor of a PhoneBookScreen
 * (mode 1). The group choice lists groups in the order PhoneBookGroupManager returned them at
 * construction. Its selected index is used both into groups and as the parent screen's group node
 * index, so the two orderings must agree. On OK it validates the input, stores the contact,
 * patches the parent's group labels and rows, and goes back.
 */
package com.obtevio.view;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import com.obtevio.database.Contact;
import com.obtevio.database.PhoneBookGroupManager;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.database.Tag;
import com.obtevio.database.UserProfile;
import com.obtevio.operation.ContactUpdate;
import com.obtevio.util.AppConstants;

public final class EditRecordForm extends Form implements CommandListener, Resettable {
	/**
	 * Cleared by the first command and set again only by unlock(), so later commands are ignored
	 * until then.
	 */
	private boolean commandReady = true;
	private TextField nameField;
	private TextField phoneField;
	private ChoiceGroup groupChoice;
	/**
	 * Field initializers run before the constructor body, so groups is filled when the label array
	 * is built.
	 */
	private Tag[] groups = PhoneBookGroupManager.getInstance().getAllGroups();
	private int mode;
	private PhoneBookScreen parentList;
	private Contact record;

	public EditRecordForm(int mode, PhoneBookScreen parentList) {
		super("Edit Record");
		this.parentList = parentList;
		String[] groupArray = new String[groups.length];
		for (int i = 0; i < groups.length; i++) {
			groupArray[i] = groups[i].getText();
		}
		nameField = new TextField("Name: ", "", 17, TextField.ANY);
		phoneField = new TextField("Phone Number: ", "", 17, TextField.PHONENUMBER);
		groupChoice = new ChoiceGroup("Group: ", Choice.EXCLUSIVE, groupArray, null);
		setCommandListener(this);
		this.mode = mode;
		// Any other mode appends no items and adds no commands.
		switch (this.mode) {
			case 0 :
				buildAddForm();
				break;
			case 1 :
				loadRecord();
				break;
		}
	}

	private void buildAddForm() {
		append(nameField);
		append(phoneField);
		append(groupChoice);
		addCommand(new Command("OK", Command.OK, 0));
		addCommand(AppConstants.cancelCommand);
	}

	private void loadRecord() {
		append(nameField);
		append(phoneField);
		append(groupChoice);
		// cursorItem picks the group node and cursorRow - 1 the row inside it; for example,
		// cursorRow 3 reads items element 2. That row's tag must be a Contact.
		record = (Contact) ((WrappedTextItem) ((GroupNode) parentList.items.elementAt(parentList.cursorItem)).items
				.elementAt(parentList.cursorRow - 1)).tag;
		nameField.setString(record.getName());
		phoneField.setString(record.getPhone());
		// findGroupIndex maps the stored group id back to a choice index.
		groupChoice.setSelectedIndex(parentList.findGroupIndex(record.getGroupId()), true);
		addCommand(new Command("OK", Command.OK, 0));
		addCommand(AppConstants.cancelCommand);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (commandReady) {
			commandReady = false;
			if (command.getLabel().equals("OK")) {
				// Phone is validated before name, so a bad phone is reported first.
				if (!UserProfile.isValidPhone(phoneField.getString())) {
					NotificationManager.showAlert("ERROR", "Phonenumber can't be empty or more than 17!");
					return;
				}
				if (!UserProfile.isValidLabel(nameField.getString())) {
					NotificationManager.showAlert("ERROR", "User name can't be empty or more than 17!");
					return;
				}
				int groupIndex = groupChoice.getSelectedIndex();
				GroupNode group = parentList.getItem(groupIndex);
				if (mode == 0) {
					// The contact is stored first and the group label is then rebuilt from
					// getCount().
					Contact contact = PhoneBookManager.getInstance().findOrCreateEntry(nameField.getString(), phoneField.getString(), 0L, groups[groupIndex].getId());
					group.setLabel(groups[groupIndex].getText() + " (" + groups[groupIndex].getCount() + ")");
					WrappedTextItem textItem = new WrappedTextItem(nameField.getString(), 0, -1, 0xFF921B, getWidth(), 0,
							1);
					textItem.tag = contact;
					group.add(textItem);
				} else if (mode == 1) {
					// The old group index from cursorItem is also used to index groups, which
					// relies on the same shared ordering.
					int oldSelectedGroup = parentList.cursorItem;
					GroupNode oldGroup = (GroupNode) parentList.items.elementAt(oldSelectedGroup);
					String contactName = nameField.getString();
					String contactTel = phoneField.getString();
					// The update runs before both labels are rebuilt from getCount().
					new ContactUpdate(record, contactName, contactTel, groupIndex).execute();
					oldGroup.setLabel(groups[oldSelectedGroup].getText() + " (" + groups[oldSelectedGroup].getCount() + ")");
					group.setLabel(groups[groupIndex].getText() + " (" + groups[groupIndex].getCount() + ")");
					// The row is removed from the old node and appended to the end of the target
					// node, so an edit within the same group moves the contact to the end.
					oldGroup.removeAt(parentList.cursorRow - 1);
					WrappedTextItem textItem = new WrappedTextItem(record.getLabeledName(), 0, -1, 0xFF921B, getWidth(), 0);
					textItem.tag = record;
					group.add(textItem);
				}
				ScreenManager.goBack();
			} else {
				ScreenManager.goBack();
			}
		}
	}

	public final void unlock() {
		commandReady = true;
	}
}
