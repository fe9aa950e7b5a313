/*
 * Callbacks for a queued request: the reply's reader on success, or the failed request on error.
 */
package com.obtevio.operation;

import com.obtevio.network.Request;
import com.obtevio.util.PacketReader;

public interface ResponseListener {

	public void onResponse(Request request, PacketReader pr);

	public void onError(Request request);

}
