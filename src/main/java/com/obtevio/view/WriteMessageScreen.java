/*
 * A 1000-character text box whose byte mode decides both its commands and what OK or Send does.
 * Modes 0, 1, 2, 6 and 7 build a Message and send it, either at once when it already has a
 * recipient or after a contact picker for modes 0 and 2. Mode 3 replies to a post, mode 4 takes a
 * group title and then a body on a second screen, and mode 5 joins a group by the entered name.
 * Picker results come back through commandAction, and onShow saves the text as a draft before
 * dropping the message.
 */
package com.obtevio.view;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import com.obtevio.database.Message;
import com.obtevio.database.Post;
import com.obtevio.database.MessageManager;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.database.Topic;
import com.obtevio.operation.GroupMembership;
import com.obtevio.operation.SendMessage;
import com.obtevio.operation.SendMessageOperation;
import com.obtevio.util.AppConstants;

public final class WriteMessageScreen extends BaseTextBox implements CommandListener, ScreenLifecycle {
    private Message message;
    private InputContactList contactPicker;
    /**
     * Mode values in use: 0 new or resend, 1 reply, 2 forward, 3 post reply, 4 group talk, 5 group
     * name, 6 contact us, 7 set inviter.
     */
    private byte mode;
    /**
     * Only mode 4 uses this flag: it is false on the title screen and true on the body screen
     * built from it.
     */
    private boolean titleConfirmed;
    private String groupName;
    private Post post;
    private long groupId;
    /**
     * Screen handed to the group operations of modes 3 and 4.
     */
    private Displayable returnTo;

    public WriteMessageScreen() {
        super("Write Message", "", 1000, TextField.ANY);
        this.titleConfirmed = false;
        this.message = Message.create("", 2);
        this.mode = 0;
        setupCommands();
    }

    public WriteMessageScreen(Topic entry) {
        super("Write Message", "", 1000, TextField.ANY);
        this.titleConfirmed = false;
        this.message = Message.create("", 2);

        this.message.setTopic(entry);
        this.message.setContact(entry.getContact());
        this.mode = 1;
        setupCommands();
    }


    public WriteMessageScreen(Message source, byte mode) {
        super("Write Message", "", 1000, TextField.ANY);
        this.titleConfirmed = false;
        this.mode = mode;
        if (mode == 2) {
            setString(source.getText());
            setTitle("Forward Message");

        } else if (mode == 1) // Reply
        {
            setTitle("Reply to " + source.getContactName());
        } else if (mode == 6) {
            setTitle("Contact Us");
        } else if (mode == 0) // Resend
        {
            setString(source.getText());
            setTitle("Resend Message");
            this.message = source;
            // A resend to a known contact switches to reply mode, so Send skips the contact
            // picker.
            if ((source.getContact() != null) && (source.getContact().getDisplayName().indexOf("Unknow Contactor") < 0)) {
                this.mode = (byte) 1;
            }
        } else if (mode == 7) // Set Inviter
        {
            setTitle("Write Message");
            setString(source.getText());
            this.message = source;
        }

        // Passes the constructor's mode, so a resend switched to mode 1 keeps its source's own
        // contact and skips the case 1 branch.
        attachTarget(source, mode);
        setupCommands();
    }

    /**
     * If message is still null, it is created from the current box text. The topic is copied from
     * source when there is one.
     */
    private void attachTarget(Message source, byte mode) {
        // Modes 1, 2 and 6 arrive here with message null, so the box text becomes the message: the
        // forwarded text for mode 2, empty otherwise.
        if (this.message == null)
            this.message = Message.create(getString(), 2);

        if (source != null)
            this.message.setTopic(source.getTopic());

        switch (mode) {
            case 1:
                this.message.setContact(source.getContact());
                break;
            case 6:
                this.message.setContact(PhoneBookManager.getInstance().findOrCreateEntry("Obtevio", "+1000", 0, -1));
                break;
        }
    }

    public WriteMessageScreen(long groupId, String groupName,
                              Displayable backContainer) {
        // Title screen of group talk; no Message is created in this mode.
        super("Group Talk:" + groupName + "\n\n" + "Please Input Title: ", "",
                1000, TextField.ANY);
        this.titleConfirmed = false;
        this.mode = (byte) 4;
        this.groupId = groupId;

        this.returnTo = backContainer;
        this.groupName = groupName;
        setupCommands();
    }

    public WriteMessageScreen(Post post, byte mode,
                              Displayable backContainer) {
        super(post.getTitle(), "", 1000, TextField.ANY);
        this.titleConfirmed = false;
        this.mode = mode;
        this.post = post;
        this.returnTo = backContainer;
        setTitle("Reply: " + this.post.getTitle());
        setupCommands();
    }

    /**
     * Builds the second group-talk screen, titled with the text entered on the first.
     */
    private WriteMessageScreen(String title, long groupId, byte mode,
                               boolean titleSet, Displayable backContainer) {
        super(title, "", 1000, TextField.ANY);
        this.titleConfirmed = false;
        this.mode = mode;
        this.titleConfirmed = titleSet;
        this.returnTo = backContainer;
        this.groupId = groupId;
        setupCommands();
    }

    public WriteMessageScreen(int variant) {
        super("Input Group Name:", "", 1000, TextField.ANY);
        this.titleConfirmed = false;
        this.mode = (byte) 5;
        setupCommands();
    }

    /**
     * Any mode outside 0 to 7 gets no commands and no listener.
     */
    private void setupCommands() {
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
                setCommandListener(this);
                addCommand(new Command("Send", Command.OK, 1));
                addCommand(AppConstants.cancelCommand);
                break;
            case 3:
            case 4:
            case 5:
                setCommandListener(this);
                addCommand(new Command("OK", Command.OK, 0));
                addCommand(AppConstants.cancelCommand);
                break;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        super.commandAction(command, displayable);
        // A command from this box is handled once until commandReady is set again; a locked box
        // matches nothing below and ignores it.
        if (this.commandReady && displayable == this) {
            this.commandReady = false;
            switch (this.mode) {
                case 0:
                case 1:
                case 2:
                case 6:
                case 7:
                    // Cancel saves a non-empty draft, drops the message and leaves through goBack.
                    if (command == AppConstants.cancelCommand) {
                        onShow();
                        break;
                    }
                    saveDraft();
                    // Modes 1, 6 and 7 already carry a recipient and send now; modes 0 and 2 push
                    // a picker and send once a contact is chosen.
                    if ((this.mode == 1) || (this.mode == 5) || (this.mode == 6) || (this.mode == 7)) {
                        new SendMessageOperation(this.message).execute();
                        return;
                    } else {
                        this.contactPicker = new InputContactList();
                        ScreenManager.push(this.contactPicker);
                        return;
                    }
                case 3:
                case 4:
                    if (command.getLabel().equals("OK")) {
                        // first step: the entered text becomes the title of the next screen
                        if ((this.mode == 4) && (this.titleConfirmed == false)) {
                            this.titleConfirmed = true;

                            WriteMessageScreen body = new WriteMessageScreen(
                                    getString(), this.groupId, (byte) 4, true,
                                    this.returnTo);
                            // The private constructor does not take the group name, so it is
                            // copied over for the send step.
                            body.groupName = this.groupName;
                            ScreenManager.push(body);
                            return;
                        } else if ((this.mode == 4) && (this.titleConfirmed == true)) {
                            // The title is cut at the first "|", so "News|x" is sent as "News".
                            String title = getTitle();
                            int i = -1;
                            if ((i = title.indexOf("|")) != -1) {
                                title = title.substring(0, i);
                            }

                            new SendMessage(this.groupId, this.groupName, title,
                                    getString(), this.returnTo).execute();
                            return;

                        } else if (this.mode == 3) {
                            // Mode 3 sends the body as a reply to the post's id.
                            new SendMessage(this.post.getId(), getString(),
                                    this.returnTo).execute();
                            return;
                        }
                        return;
                    }
                    break;
                case 5:
                    // Only OK joins; Cancel breaks out to goBack.
                    if (command.getLabel().equals("OK")) {
                        new GroupMembership(getString()).execute();
                        return;
                    }
                    break;
                default:
                    return;
            }
            // Reached by Cancel in every mode and by any non-OK command in modes 3, 4 and 5.
            ScreenManager.goBack();
            return;
        }
        // The picker pushed for modes 0 and 2 reports here; Cancel or no choice returns to this
        // box, while Select or OK sends the message to the chosen contact.
        if (displayable == this.contactPicker) {
            if ((command == AppConstants.cancelCommand)
                    || (this.contactPicker.getSelectedContact() == null)) {
                this.contactPicker = null;
                ScreenManager.navigateTo(this);
                return;
            }
            if ((command.getLabel().equals("Select")) || (command.getLabel().equals("OK")))
                new SendMessageOperation(this.message, this.contactPicker.getSelectedContact()).execute();
        }
    }

    /**
     * Saves the box text as a draft, then clears the message and the picker.
     */
    public final void onShow() {
        saveDraft();
        onHide();
    }

    private void saveDraft() {
        // message must be non-null here; empty text is stored on it but not saved, and a saved
        // draft is stamped with the current time.
        this.message.setText(getString());
        if ((this.message.getText() != null) && (this.message.getText().length() > 0)) {
            this.message.setTimestamp(System.currentTimeMillis());
            MessageManager.getInstance().saveMessage(this.message);
        }
    }

    /**
     * Clears the message and the picker; saveDraft needs a message, so it must not run after this.
     */
    public final void onHide() {
        this.message = null;
        this.contactPicker = null;
    }
}
