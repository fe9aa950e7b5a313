package com.obtevio.view;

import javax.microedition.lcdui.Command;

/**
 * Receives a command for the item and row under a list's cursor.
 */

public interface MenuCommandSink {

	/**
	 * item is the cursor's item index and row its row within that item.
	 */
	public void itemCommand(Command c, int item, int row);
}
