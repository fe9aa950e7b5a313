/*
 * Edits the name of a phonebook group shown in a PhoneBookScreen: mode 0 creates a group and
 * inserts its node at the top of the parent's list, mode 1 renames the group under the parent's
 * cursor. Both modes share one name field capped at 17 characters; on a valid OK the name is
 * written through PhoneBookGroupManager, shown in the node's label with the member count, and the
 * form goes back. The enabled flag admits one command per showing.
 */
package com.obtevio.view;

import com.obtevio.database.PhoneBookGroupManager;
import com.obtevio.database.Tag;
import com.obtevio.database.UserProfile;
import com.obtevio.util.AppConstants;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class GroupEditForm extends Form implements CommandListener, Resettable
{
    private PhoneBookScreen parent;
    private TextField nameField = new TextField("Group Name: ", "", 17, TextField.ANY);
    private Tag group;
    /**
     * 0 for a new group, 1 for renaming; other values build no field and no commands.
     */
    private int mode;
    private boolean enabled = true;
    /**
     * Creates the form for a new group (mode 0) or for renaming the selected group (mode 1).
     *
     * @param thisMode new group or change group
     * @param thisParent screen holding the group list
     */
    public GroupEditForm(int thisMode, PhoneBookScreen thisParent)
    {
        super("Edit Group");
        parent = thisParent;
        this.setCommandListener(this);
        this.mode = thisMode;
        switch (mode)
        {
            case 0:
                buildCreateForm();
                break;
            case 1:
                buildEditForm();
                break;
            default:
        }
    }

    private void buildCreateForm()
    {
         this.append(nameField);
         this.addCommand(new Command("OK", Command.OK, 0));
         this.addCommand(AppConstants.cancelCommand);
    }

    private void buildEditForm()
    {
        this.append(nameField);

        // Reads the group from the node at the parent's cursor, so that cursor must rest on a
        // GroupNode when the form is built.
        group=(Tag)((GroupNode)parent.items.elementAt(parent.cursorItem)).tag;
        nameField.setString(group.getText());

        this.addCommand(new Command("OK", Command.OK, 0));
        this.addCommand(AppConstants.cancelCommand);
    }

    public final void commandAction(Command cmd, Displayable source)
    {
        if (enabled)
        {
            enabled = false;
            if (cmd.getLabel().equals("OK"))
            {
                if (UserProfile.isValidLabel(nameField.getString()))
                {
                    // The cursor node is fetched in both modes but only used when renaming.
                    GroupNode item=(GroupNode)parent.items.elementAt(parent.cursorItem);
                    if (mode==0)
                    {
                        Tag node=PhoneBookGroupManager.getInstance().getOrAddGroup(nameField.getString());
                        GroupNode newItem=new GroupNode(nameField.getString(), this.getWidth());
                        newItem.tag=node;
                        // A new group starts with its count shown as zero, e.g. "Friends (0)".
                        newItem.setLabel(nameField.getString() + " (0)");
                        parent.insertItem(newItem,0);
                    }
                    else
                    {
                        if (mode==1)
                        {
                        // The member count is kept to rebuild the label, e.g. renaming to Work
                        // with 4 members gives "Work (4)".
                        int count=group.getCount();
                        // System groups are refused with an alert and the form is left open.
                        if(PhoneBookGroupManager.getInstance().isSystemGroupId(group.getId()))
                        {
                            NotificationManager.showAlert("ERROR", "System Group can't be edited or deleted.");
                            return;
                        }

                        group.setText(nameField.getString());

                        PhoneBookGroupManager.getInstance().updateGroup(group);
                        item.setLabel(nameField.getString() + " (" + count + ")");
                        }
                    }
                    ScreenManager.goBack();
                }
                else
                {
                    // After an invalid name the form stays open with the entered text.
                    NotificationManager.showAlert("ERROR", "Group name can't be empty or more than 17!");
                }
            }
            else
            {
                ScreenManager.goBack();
            }
        }
    }

    public final void unlock()
    {
        enabled = true;
    }
}
