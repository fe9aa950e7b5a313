package com.obtevio.operation;

import com.obtevio.Obtevio;
import com.obtevio.view.ScreenManager;

import javax.microedition.lcdui.Display;

public abstract class BaseOperation extends Operation {
	private String title;

	public BaseOperation(byte flags, String title) {
		this.title = title;
		this.flags = flags;
	}

	public BaseOperation(String title) {
		this.title = title;
	}

	public BaseOperation() {
		this.title = null;
	}

	/**
	 * Shows the wait screen when a title is set, then runs doExecute on a new thread. Without a
	 * title it starts at once.
	 */
	public final void execute() {
		if (title != null) {
			ScreenManager.showWaitWithCancel(title);
		}
		new Thread(new Runnable() {
			public void run() {
				// Wait until the wait screen is actually shown; when the wait is over before that
				// (cancelled, or replaced), nothing runs.
				while (title != null
						&& Display.getDisplay(Obtevio.getMidlet()).getCurrent() != ScreenManager
								.getWaitScreen()) {
					if (!ScreenManager.isWaiting()) {
						return;
					}
					// Polls every 500 ms; an interrupt just leads to another check.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				doExecute();
			}

		}).start();
	}

	protected abstract void doExecute();
}
