/*
 * Checks that the server can be reached by queueing a minimal three-byte request, then reports the
 * outcome in an alert. On a reply the alert leads back to the screen given to the constructor. On
 * error it leads to an account form instead, where the network settings can be changed.
 */
package com.obtevio.operation;

import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.view.AccountForm;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.ScreenManager;

import javax.microedition.lcdui.Displayable;

public final class ConnectionTestOperation extends BaseOperation implements
		ResponseListener {
	private Displayable returnScreen;

	public ConnectionTestOperation(Displayable returnScreen) {
		super("Now testing, please wait.");
		this.returnScreen = returnScreen;
	}

	protected void doExecute() {
		// Only the arrival of a reply matters here; its content is never read.
		byte[] payload = new byte[] { 0, 0, 0 };
		Request r = new Request(payload, 2, this);
		SmsUploader.getInstance().enqueue(0, r);
	}

	public void onError(Request request) {
		ScreenManager.cancelWait();
		NotificationManager.showAlertThen("wap setup",
				"You can't connect to the server. \r\n\r\nPlease change your network config!!!",
				new AccountForm(1));
	}

	public void onResponse(Request request, PacketReader pr) {
		ScreenManager.cancelWait();
		NotificationManager
				.showAlertThen("wap setup",
						"You can connect to the server. \r\n\r\nPlease continue what you were doing.",
						returnScreen);
	}
}
