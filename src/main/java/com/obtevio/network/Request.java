package com.obtevio.network;

import com.obtevio.operation.ResponseListener;
import com.obtevio.operation.RetryOperation;

/**
 * One queued request: its payload, how many more times a failed send is tried, and who hears the
 * answer. Without a listener a RetryOperation answers it.
 */
public final class Request {
	final byte[] payload;
	int retries;
	final ResponseListener listener;
	int priority;

	public Request(byte[] payload, int retries, ResponseListener listener) {
		this.payload = payload;
		this.retries = retries;
		this.listener = listener == null ? new RetryOperation() : listener;
	}
}
