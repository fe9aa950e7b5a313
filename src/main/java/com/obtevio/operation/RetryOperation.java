/*
 * Queues the same request again on any network error and on result bytes -1 or 1. Result 0 and any
 * other code end it. Every retry uses the value 2.
 */
package com.obtevio.operation;

import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;

public final class RetryOperation implements ResponseListener {

	public void onError(Request request) {
		SmsUploader.getInstance().enqueue(2, request);
	}

	public void onResponse(Request request, PacketReader pr) {
		// Skips the reply type byte.
		pr.readByte();
		switch (pr.readByte()) {
		case 0:
			break;
		case -1: // Retry the request.
		case 1: // Retry the request.
			SmsUploader.getInstance().enqueue(2, request);
			break;
		default:
			// Do Nothing.
			break;
		}
	}

}
