/*
 * A scrolling canvas that is its own menu command sink, passing the commands labelled Select, Open
 * and Close to the GroupNode under the cursor as a click on the cursor row, an expand, or a
 * collapse; cursor items of other types are ignored.
 */
package com.obtevio.view;

import javax.microedition.lcdui.Command;

public class GroupListView extends ScrollCanvas implements MenuCommandSink
{
    public GroupListView(String title)
    {
        super(title, ScrollCanvas.modeScroll);
        this.setListener(this);
    }

    public void itemCommand(Command cmd, int cursorItem, int cursorRow)
    {
        if (cmd.getLabel().equals("Select"))
        {
            if (super.items.elementAt(cursorItem) instanceof GroupNode)
            {
                GroupNode item = (GroupNode) super.items.elementAt(cursorItem);
                item.handleClick(cursorRow);
            }
        }
        else if (cmd.getLabel().equals("Open"))
        {
            if (super.items.elementAt(cursorItem) instanceof GroupNode)
            {
                GroupNode tmp = (GroupNode) super.items.elementAt(cursorItem);
                tmp.expand();
            }
        }
        else if (cmd.getLabel().equals("Close"))
        {
            if (super.items.elementAt(cursorItem) instanceof GroupNode)
            {
                GroupNode tmp = (GroupNode) super.items.elementAt(cursorItem);
                tmp.collapse();
            }
        }
    }

    /**
     * Both accessors cast without checking, so they throw ClassCastException when the item is not
     * a GroupNode.
     */
    public final GroupNode getItem(int index)
    {
        return (GroupNode) super.items.elementAt(index);
    }
    public final GroupNode getSelectedItem()
    {
        return (GroupNode) super.items.elementAt(super.cursorItem);
    }
}
