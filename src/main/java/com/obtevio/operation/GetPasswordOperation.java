/*
 * Asks the server to send the user's password by SMS for a country prefix and phone number, which
 * are saved in the profile before the request goes out. The reply's second byte selects the
 * outcome. With -2, a URL is sent through the uploader, and then the whole operation runs again.
 * With 0, 1 and -1, the wait ends and an alert leads to an account form. Any other code returns
 * without ending the wait.
 */
package com.obtevio.operation;

import com.obtevio.database.UserProfile;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.AccountForm;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.ScreenManager;

public final class GetPasswordOperation extends BaseOperation implements
		ResponseListener {
	private String prefix;
	private String phoneNumber;

	public GetPasswordOperation(String prefix, String phoneNumber) {
		super("Please wait..");
		this.prefix = prefix;
		this.phoneNumber = phoneNumber;
	}

	protected void doExecute() {
		UserProfile.updatePrefixAndPhone(this.prefix, this.phoneNumber);
		
		// The country code and phone are sent joined into one string.
		byte[] payload = new PacketWriter().writeByte(4).writeString(
				prefix + phoneNumber).toByteArray();
		Request r = new Request(payload, 2, this);
		SmsUploader.getInstance().enqueue(0, r);
	}

	public void onError(Request request) {
		ScreenManager.cancelWait();
		NotificationManager
				.showAlertThen("Get Password Error",
						"Net error, fail to connect to server.",
						new AccountForm(1));
	}

	public void onResponse(Request request, PacketReader pr) {
		// Skips the reply type byte.
		pr.readByte();
		String title, message;
		AccountForm form;
		switch (pr.readByte()) {
		case -2:
			String url = pr.readString();
			SmsUploader.getInstance().send(url);
			// Re-running execute shows the wait screen again and repeats doExecute on a new
			// thread, so the profile is updated a second time too.
			execute();
			return;
		case 0:
			ScreenManager.cancelWait();
			title = "Get Password Success";
			message = "Get password order has been accepted, please wait for the sms with password.";
			form = new AccountForm(1);
			break;
		case 1:
			ScreenManager.cancelWait();
			title = "Get Password Error";
			message = "The phone number owner is not our user yet.";
			form = new AccountForm(1);
			break;
		case -1:
			ScreenManager.cancelWait();
			title = "Get Password Error";
			message = "Net error, fail to connect to server.";
			form = new AccountForm(1);
			break;
		default:
			return;
		}
		NotificationManager.showAlertThen(title, message, form);
	}
}
