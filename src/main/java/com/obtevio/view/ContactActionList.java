/*
 * Offers three actions for one contact: write an SMS, invite, or promote to VIP. Picking an entry
 * opens a message screen, shows an alert, or raises a confirm dialog whose answer comes back to
 * this same listener; commandAction tells list selections from dialog answers by comparing the
 * source with the stored dialog references. The enabled flag blocks repeated selections until
 * unlock runs, after an alert or when ScreenManager shows the list again.
 */
package com.obtevio.view;

import com.obtevio.database.Contact;
import com.obtevio.database.Message;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.operation.InviteTask;
import com.obtevio.operation.SendMessageOperation;
import com.obtevio.util.AppConstants;
import com.obtevio.util.CommonUtil;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ContactActionList extends List implements CommandListener, Resettable
{
    private boolean enabled = true;
    private Contact contact;
    /**
     * Confirm dialogs opened from this list; a command whose source matches one of them is the
     * user's answer to it, and each is cleared on cancel or back.
     */
    private Displayable inviteAlert;
    private Displayable promoteAlert;

    public ContactActionList(Contact thisContact)
    {
        super(CommonUtil.replaceFirstOccurrence("Action to ${name}", "${name}", thisContact.getLabeledName()), List.IMPLICIT);
        this.contact = thisContact;

        super.append("SMS", null);
        super.append("Invite", null);
        super.append("Promote Vip", null);
        this.setCommandListener(this);
        // commandAction tests this command's label, so renaming it here stops selections from
        // being handled.
        this.setSelectCommand(new Command("Select", Command.OK, 0));
        this.addCommand(AppConstants.backCommand);
    }

    public final void commandAction(Command cmd, Displayable source)
    {
        if (source == this && enabled)
        {
            enabled = false;
            if (cmd.getLabel().equals("Select"))
            {
                // Indexes follow the append order in the constructor: 0 SMS, 1 Invite, 2 Promote
                // Vip.
                switch (((List) source).getSelectedIndex())
                {
                    case 0:
                        Message tmpMsg = Message.create("", 2);
                        if (tmpMsg != null)
                        {
                            tmpMsg.setContact(contact);
                            ScreenManager.replace(new WriteMessageScreen(tmpMsg, (byte) 7));
                        }
                        return;
                    case 1:
                        // A positive invite status shows an alert; zero or negative asks to invite.
                        if (contact.getInviteStatus() >= 0 && contact.getInviteStatus() != 0)
                        {
                            NotificationManager.showAlert("Invite", "Your friend is Obtevio user already , no need to invite :)");
                        }
                        else
                        {
                            inviteAlert = NotificationManager.confirm(this, CommonUtil.replaceFirstOccurrence("Your friend haven't registed yet, do you need to invite ${name} again?",
                                    "${name}", contact.getLabeledName()), false);
                            // Returning skips unlock, so the list stays locked while the dialog is
                            // up.
                            return;
                        }
                        break;
                    case 2:
                        // Only a status of exactly zero shows this alert; any other value,
                        // negative included, asks for confirmation.
                        if (contact.getInviteStatus() >= 0 && contact.getInviteStatus() == 0)
                        {
                            NotificationManager.showAlert("Invite", "Your friend still isn't Obtevio user yet, why not invite him? :)");
                        }
                        else
                        {
                            promoteAlert = NotificationManager.confirm(this, CommonUtil.replaceFirstOccurrence("Do you want to promote your friend ${name} to VIP user?",
                                    "${name}", contact.getLabeledName()), false);
                            return;
                        }
                        break;
                }
                // Reached after an alert or an unmatched index, so the list accepts the next
                // selection at once.
                unlock();
            }
            else if (cmd == AppConstants.cancelCommand || cmd == AppConstants.backCommand)
            {
                ScreenManager.goBack();
            }
        }
        else
        {
            // Reached for dialog answers and for commands arriving while the list is locked; every
            // case not handled by invite or promote brings the list back to the top through
            // navigateTo.
            if (source == inviteAlert)
            {
                if (cmd == AppConstants.cancelCommand || cmd == AppConstants.backCommand)
                {
                    inviteAlert = null;
                }
                else
                {
                    invite();
                    return;
                }
            }
            else if (source == promoteAlert)
            {
                if (cmd == AppConstants.cancelCommand || cmd == AppConstants.backCommand)
                {
                    promoteAlert = null;
                }
                else
                {
                    // Promotion sends the contact's phone number as the text of a new message
                    // addressed to the phonebook entry found or created for the fixed number,
                    // through SendMessageOperation.
                    Message msg = Message.create(contact.getPhone(), 2);
                    if (msg != null)
                    {
                        Contact tmpContact = PhoneBookManager.getInstance().findOrCreateEntry(null, "+8003", 0, -1);
                        msg.setContact(tmpContact);
                        new SendMessageOperation(msg).execute();
                    }
                    return;
                }
            }
            ScreenManager.navigateTo(this);
        }

    }

    /**
     * Invites the single contact by passing a one-element array holding its phone number to
     * InviteTask.
     */
    private void invite()
    {
        String[] namearray =new String[1];
        namearray[0]=contact.getPhone();
        new InviteTask(namearray).execute();
    }

    public final void unlock()
    {
        enabled = true;
    }

}
