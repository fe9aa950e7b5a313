/*
 * Fetches the user's settings with a one-byte request of type 115 and applies part of the reply to
 * the profile. Every field is read in order, including unused ones such as username, limit and
 * rank, so the reader follows the reply layout. A nonzero result goes to handleError, and network
 * errors are ignored.
 */
package com.obtevio.operation;

import com.obtevio.database.UserProfile;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

public final class ReceiveMessageOperation extends Operation implements
		ResponseListener {

	public final void execute() {
		byte[] payload = new PacketWriter().writeByte(115).toByteArray();

		Request request = new Request(payload, 2, this);
		SmsUploader.getInstance().enqueue(1, request);
	}

	public void onError(Request request) {
	}

	public void onResponse(Request request, PacketReader pr) {
		// Skips the reply type byte.
		pr.readByte();
		byte result = pr.readByte();
		switch (result) {
		case 0:
			String username = pr.readString();
			long limit = pr.readLong();
			String rankName = pr.readString();
			// Read as a short and widened to int.
			int rankStrength = pr.readShort();
			byte timezoneHours = pr.readByte();
			byte ringType = pr.readByte();
			byte fontSize = pr.readByte();
			byte offlineReminder = pr.readByte();
			byte reportFlags = pr.readByte();
			String tagLine = pr.readString();
			String note = pr.readString();

			// The timezone fix keeps the profile's current value rather than taking one from the
			// reply.
			UserProfile.setOptions(ringType, fontSize,
					UserProfile.getInstance().isTimezoneFix(), reportFlags);
			UserProfile.setTimezoneHours(timezoneHours);
			UserProfile.getInstance().setNote(note);
			UserProfile.getInstance().setTagLine(tagLine);
			UserProfile.getInstance().setOfflineReminder(offlineReminder);

			break;
		default:
			handleError(result, "Receive Message Error");
			break;
		}
	}
}
