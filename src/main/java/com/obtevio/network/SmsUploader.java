package com.obtevio.network;

import com.obtevio.Obtevio;
import com.obtevio.database.UserProfile;
import com.obtevio.operation.MessageSyncOperation;
import com.obtevio.util.PacketReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The single sender. Queued requests go out one at a time, priority 0 first, each as an HTTP POST
 * to the server that the MIDlet property Obtevio-Server names; with the CMWap proxy chosen they go
 * through the gateway of Obtevio-Gateway. While online it polls the server when idle.
 */
public final class SmsUploader implements Runnable {
	private static final long SHORTEST_PAUSE = 5000;

	/**
	 * Longest pause between polls, one per AppConstants.reminderOptions entry; 0 means no polling.
	 */
	private static final long[] LONGEST_PAUSE = { 5 * 60000, 10 * 60000, 30 * 60000, 0 };

	private static final long RETRY_PAUSE = 1000;

	private static SmsUploader instance;

	private final Vector[] queues = { new Vector(), new Vector(), new Vector() };
	private Thread thread;
	private boolean online;
	private String session;
	private long pause = SHORTEST_PAUSE;
	private long lastSent = System.currentTimeMillis();

	private SmsUploader() {
	}

	public static synchronized SmsUploader getInstance() {
		if (instance == null) {
			instance = new SmsUploader();
		}
		return instance;
	}

	/**
	 * Queues the request and wakes the sender, starting it when it is not running.
	 */
	public synchronized void enqueue(int priority, Request request) {
		request.priority = priority;
		queues[priority].addElement(request);
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		notifyAll();
	}

	public static void flush() {
		SmsUploader uploader = getInstance();
		synchronized (uploader) {
			uploader.notifyAll();
		}
	}

	public boolean isOnline() {
		return online;
	}

	public synchronized void setOnline(boolean online) {
		this.online = online;
		notifyAll();
	}

	public synchronized void resetBackoff() {
		pause = SHORTEST_PAUSE;
		notifyAll();
	}

	/**
	 * Drops what is queued, stops the sender and goes offline, so polling waits for the next
	 * login; a reply still on its way is dropped too. The next enqueue starts a new sender.
	 */
	public synchronized void shutdown() {
		for (int i = 0; i < queues.length; i++) {
			queues[i].removeAllElements();
		}
		thread = null;
		online = false;
		notifyAll();
	}

	/**
	 * Requests a URL that the server handed over, before the operation runs again.
	 */
	public void send(String url) {
		transfer(url, null);
	}

	public void run() {
		Thread self = Thread.currentThread();
		while (true) {
			Request request = null;
			boolean poll = false;
			synchronized (this) {
				while (thread == self && (request = next()) == null) {
					long longest = LONGEST_PAUSE[UserProfile.getInstance().getOfflineReminder()];
					long wait = lastSent + pause - System.currentTimeMillis();
					if (!online || longest == 0) {
						waitFor(0);
					} else if (wait > 0) {
						waitFor(wait);
					} else {
						pause = Math.min(pause * 2, longest);
						poll = true;
						break;
					}
				}
				if (thread != self) {
					return;
				}
				lastSent = System.currentTimeMillis();
			}
			if (poll) {
				new MessageSyncOperation().execute();
				continue;
			}
			byte[] reply = transfer(Obtevio.getMidlet().getAppProperty("Obtevio-Server"), request.payload);
			synchronized (this) {
				if (thread != self) {
					return;
				}
				if (reply == null && request.retries-- > 0) {
					// tried again first, after a short pause
					queues[request.priority].insertElementAt(request, 0);
					waitFor(RETRY_PAUSE);
					continue;
				}
			}
			try {
				if (reply == null) {
					request.listener.onError(request);
				} else {
					request.listener.onResponse(request, new PacketReader(reply));
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private Request next() {
		for (int i = 0; i < queues.length; i++) {
			if (!queues[i].isEmpty()) {
				Request request = (Request) queues[i].firstElement();
				queues[i].removeElementAt(0);
				return request;
			}
		}
		return null;
	}

	private void waitFor(long millis) {
		try {
			wait(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * POSTs the payload, or GETs the URL when there is none. Returns the reply body, or null when
	 * the send fails or the status is not 200.
	 */
	private byte[] transfer(String url, byte[] payload) {
		HttpConnection connection = null;
		try {
			if (UserProfile.getInstance().isProxyOn()) {
				// CMWap: the gateway takes the request and the server's host travels in a header.
				int hostStart = url.indexOf("//") + 2;
				int pathStart = url.indexOf('/', hostStart);
				if (pathStart < 0) {
					pathStart = url.length();
				}
				String gateway = Obtevio.getMidlet().getAppProperty("Obtevio-Gateway");
				if (gateway.endsWith("/")) {
					gateway = gateway.substring(0, gateway.length() - 1);
				}
				connection = (HttpConnection) Connector.open(gateway + url.substring(pathStart));
				connection.setRequestProperty("X-Online-Host", url.substring(hostStart, pathStart));
			} else {
				connection = (HttpConnection) Connector.open(url);
			}
			if (session != null) {
				connection.setRequestProperty("X-Session", session);
			}
			if (payload != null) {
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = connection.openOutputStream();
				out.write(payload);
				out.close();
			}
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			if (connection.getHeaderField("X-Session") != null) {
				session = connection.getHeaderField("X-Session");
			}
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
