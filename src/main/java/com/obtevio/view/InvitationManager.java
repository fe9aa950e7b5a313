/*
 * Shows the invitation menu as a list built from the user profile and the phone book's invited
 * entries, and handles commands from the list and from the pickers and confirm dialogs it opens.
 * Row positions drive the actions: rows 0 to 2 are fixed, and from row 3 each invited contact
 * takes two rows. A row choice or a confirm button starts an invite, inviter lookup, message or
 * promotion step. The commandReady flag blocks repeated commands from the list until unlock runs.
 */
package com.obtevio.view;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.obtevio.database.Contact;
import com.obtevio.database.Message;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.database.UserProfile;
import com.obtevio.operation.InviteTask;
import com.obtevio.operation.NetworkManagementOperation;
import com.obtevio.operation.SendMessageOperation;
import com.obtevio.util.AppConstants;
import com.obtevio.util.CommonUtil;

public final class InvitationManager extends List implements CommandListener, Resettable, Refreshable {

    /**
     * Set false by the first command handled from this list; only unlock sets it back to true.
     */
    private boolean commandReady = true;

    /**
     * Contact that the open confirm dialog or the invite picker acts on.
     */
    private Contact selectedContact;

    private InputContactList inviterPicker;

    private InputContactList invitePicker;

    /**
     * Invited entries as of the last refreshIfNeeded; rows from index 3 map into this array.
     */
    private Contact[] inviteContacts;

    /**
     * The three confirm dialogs are kept so commandAction can tell by reference which one sent a
     * command; each is dropped on Cancel or Back.
     */
    private Displayable inviteAlert;

    private Displayable inviterAlert;

    private Displayable promoteAlert;

    public InvitationManager() {
        super("Invitation manager", List.IMPLICIT);

        // Fills the rows before commands are attached; commandAction matches a row choice by the
        // "Select" label.
        refreshIfNeeded();

        setCommandListener(this);
        setSelectCommand(new Command("Select", Command.OK, 0));
        addCommand(new Command("Refresh My Invite List", Command.EXIT, 0));
        addCommand(AppConstants.backCommand);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if ((displayable == this) && (this.commandReady)) {
            this.commandReady = false;
            if (command.getLabel().equals("Select")) {
                // Row 0 pushes the invite picker; row 1 hands a new picker to
                // NetworkManagementOperation instead of pushing it.
                switch (((List) displayable).getSelectedIndex()) {
                    case 0:
                        this.invitePicker = new InputContactList();
                        ScreenManager.push(this.invitePicker);
                        return;
                    case 1:
                        // With an inviter already set there is nothing to choose, so row 1 only
                        // unlocks.
                        if (UserProfile.getInstance().hasInviter) {
                            unlock();
                            return;
                        }

                        this.inviterPicker = new InputContactList();
                        new NetworkManagementOperation(this.inviterPicker).execute();
                        return;
                    case 2:
                        unlock();
                        return;
                    default:
                        // Each contact takes two rows from index 3, so rows 3 and 4 map to entry 0
                        // and rows 5 and 6 to entry 1.
                        this.selectedContact = this.inviteContacts[(getSelectedIndex() - 3) / 2];
                        // The invite status picks the prompt: 0 invites again, 1 asks them to set you as
                        // inviter, 2 offers a VIP promotion. Any other value shows nothing.
                        if (this.selectedContact.getInviteStatus() == 0) {
                            this.inviteAlert = NotificationManager.confirm(
                                    this,
                                    CommonUtil
                                            .replaceFirstOccurrence(
                                                    "Your friend haven't registed yet, do you need to invite ${name} again?",
                                                    "${name}", this.selectedContact.getLabeledName()),
                                    false);
                        } else if (this.selectedContact.getInviteStatus() == 1) {
                            this.inviterAlert = NotificationManager.confirm(
                                    this,
                                    CommonUtil
                                            .replaceFirstOccurrence(
                                                    "Your friend ${name} already registed, do you want send her an SMS to ask submit you as her inviter?",
                                                    "${name}", this.selectedContact.getLabeledName()),
                                    false);
                        } else if (this.selectedContact.getInviteStatus() == 2) {
                            this.promoteAlert = NotificationManager.confirm(
                                    this,
                                    CommonUtil
                                            .replaceFirstOccurrence(
                                                    "Do you want to promote your friend ${name} to VIP user?",
                                                    "${name}", this.selectedContact.getLabeledName()),
                                    false);
                        }

                        // Unlocks after showing a prompt, unlike the branches that push a screen
                        // or start an operation, which return with commandReady still false.
                        unlock();
                        return;
                }
            }
            // Commands are matched by label; the refresh runs NetworkManagementOperation with the
            // byte 2 and leaves the list locked.
            if (command.getLabel().equals("Refresh My Invite List")) {
                new NetworkManagementOperation((byte) 2).execute();
                return;
            }
            if ((command == AppConstants.cancelCommand)
                    || (command == AppConstants.backCommand)) {
                ScreenManager.goBack();
                return;
            }
        } else {
            // Commands from the pickers and dialogs land here, and so does any command from this
            // list while it is locked; the latter matches no branch and only shows the list again.
            if (displayable == this.inviterPicker) {
                // Cancel, Back or no chosen contact drops the picker and falls through to show
                // this list; a chosen contact is passed to NetworkManagementOperation.
                if ((command == AppConstants.cancelCommand)
                        || (command == AppConstants.backCommand)
                        || (this.inviterPicker.getSelectedContact() == null)) {
                    this.inviterPicker = null;

                } else {
                    new NetworkManagementOperation(this.inviterPicker.getSelectedContact())
                            .execute();
                    return;
                }
            } else if (displayable == this.invitePicker) {
                // A contact chosen in the invite picker becomes selectedContact and gets an
                // invite.
                if ((command == AppConstants.cancelCommand)
                        || (command == AppConstants.backCommand)
                        || (this.invitePicker.getSelectedContact() == null)) {
                    this.invitePicker = null;

                } else {
                    this.selectedContact = this.invitePicker.getSelectedContact();
                    sendInvite();
                    return;
                }
            } else if (displayable == this.inviteAlert) {
                if ((command == AppConstants.cancelCommand)
                        || (command == AppConstants.backCommand)) {
                    this.inviteAlert = null;

                } else {
                    sendInvite();
                    return;
                }
            } else if (displayable == this.inviterAlert) {
                if ((command == AppConstants.cancelCommand)
                        || (command == AppConstants.backCommand)) {
                    this.inviterAlert = null;

                } else {
                    // 发信息设置自己为对方的邀请人
                    Message message = Message.create(
                            "Hey buddy, why not go to Obtevio set your inviter as me?", 2);

                    // Only a created message opens the editor, in mode 7, with the selected
                    // contact as its recipient.
                    if (message != null) {
                        message.setContact(this.selectedContact);
                        ScreenManager.push(new WriteMessageScreen(message, (byte) 7));
                    }
                    return;
                }
            } else if (displayable == this.promoteAlert) {
                if ((command == AppConstants.cancelCommand)
                        || (command == AppConstants.backCommand)) {
                    this.promoteAlert = null;

                } else {
                    // The promotion message's text is the selected contact's phone number, and it
                    // goes to the entry found or created for "+8003".
                    Message message = Message.create(this.selectedContact.getPhone(), 2);
                    if (message != null) {
                        message.setContact(PhoneBookManager.getInstance().findOrCreateEntry(null,
                                "+8003", 0L, -1));
                        new SendMessageOperation(message).execute();
                    }
                    return;
                }
            }
            // Each branch that does not start an operation or open a new screen ends here, showing
            // this list again.
            ScreenManager.navigateTo(this);
        }
    }

    /**
     * Sends one invite that carries only the selected contact's phone number.
     */
    private void sendInvite() {

        new InviteTask(new String[]{this.selectedContact.getPhone()})
                .execute();
    }

    public final void unlock() {
        this.commandReady = true;
    }

    /**
     * Rebuilds every row from scratch in the order that commandAction's index arithmetic expects:
     * two fixed rows, a header row that is present whether or not the list is empty, then two rows
     * per contact. Always returns false.
     */
    public final boolean refreshIfNeeded() {

        deleteAll();
        append("New Invite，GO!", null);

        if (UserProfile.getInstance().hasInviter) {
            append(CommonUtil.replaceFirstOccurrence("My inviter is :${name}", "${name}", UserProfile
                    .getInstance().getInviter().getLabeledName()), null);
        } else {
            append("Who's My inviter?", null);
        }

        this.inviteContacts = PhoneBookManager.getInstance().getInvitedEntries();
        if ((this.inviteContacts != null) && (this.inviteContacts.length > 0)) {
            append("<<My invitation>>", null);
        } else {
            append("Invite List Empty", null);
        }

        if (this.inviteContacts != null) {
            int i = 0;
            // Listing stops at the first null entry, so later entries are not shown.
            for (int count = this.inviteContacts.length; (i < count) && (this.inviteContacts[i] != null); i++) {
                Contact contact = this.inviteContacts[i];
                append(contact.getLabeledName(), null);
                String temp = " (";
                temp = temp
                        + CommonUtil.replaceFirstOccurrence("${times} Times", "${times}",
                        "" + contact.getTimesInvited());
                temp = temp + ")";
                // getInviteStatus indexes inviteStatus and must be 0–3. A row reads, for example, "
                // (2 Times)No response".
                append(temp + AppConstants.inviteStatus[contact.getInviteStatus()], null);
            }
        }

        return false;
    }

}
