/*
 * Text box whose commandReady flag lets subclasses ignore commands until unlock sets it again; its
 * commandAction does nothing, so subclasses supply the handling.
 */
package com.obtevio.view;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class BaseTextBox extends TextBox implements CommandListener, Resettable
{
  protected boolean commandReady = true;

  public BaseTextBox(String title, String text, int maxSize, int constraints)
  {
    super(title, text, maxSize, constraints);
  }

  public void commandAction(Command command, Displayable displayable)
  {
  }

  public final void unlock()
  {
    this.commandReady = true;
  }
}
