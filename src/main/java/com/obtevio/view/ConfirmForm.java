/*
 * Shows a message with OK and, unless it is a splash, back; OK swaps the current screen for the
 * target and other commands go back. Only the first command counts until unlock, which
 * ScreenManager calls each time the form is shown.
 */
package com.obtevio.view;

import com.obtevio.util.AppConstants;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ConfirmForm extends Form implements CommandListener, Resettable
{
    protected Object target;
    protected boolean enabled = true;

    public ConfirmForm(String title, String message, Object target, boolean isSplash)
    {
        super(title);
        this.append(message);
        this.target = target;
        this.setCommandListener(this);
        this.addCommand(new Command("OK", Command.OK, 0));
        if (!isSplash)
        {
            this.addCommand(AppConstants.backCommand);
        }
    }

    public void commandAction(Command command, Displayable source)
    {
        if (enabled)
        {
            enabled = false;
            // A null target makes OK go back like the back command; a non-null target that is not
            // a Displayable makes OK do nothing.
            if (command.getLabel().equals("OK") && target != null)
            {
                if (target instanceof Displayable)
                {
                    ScreenManager.replace((Displayable) target);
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
