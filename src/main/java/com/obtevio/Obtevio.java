package com.obtevio;

import com.obtevio.network.SmsUploader;
import com.obtevio.view.AccountForm;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.ScreenManager;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the notifier and the uploader, then shows the network setup.
 */
public final class Obtevio extends MIDlet {
	private static Obtevio midlet;

	public Obtevio() {
		midlet = this;
	}

	public static Obtevio getMidlet() {
		return midlet;
	}

	protected void startApp() {
		NotificationManager.getInstance().start();
		SmsUploader.getInstance();
		// startApp runs again after a pause; the first screen is shown only once.
		if (Display.getDisplay(this).getCurrent() == null) {
			ScreenManager.push(new AccountForm(1));
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		SmsUploader.getInstance().shutdown();
	}
}
