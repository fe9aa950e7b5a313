package com.obtevio.view;

import javax.microedition.lcdui.Command;

/**
 * Receives commands together with a type and a priority.
 */

public interface MenuCommandSink {

	/**
	 * The type and priority are given apart from those held in c.
	 */
	public void addCommand2(Command c, int type, int pri); 
}
