package com.obtevio.view;

/**
 * A screen whose content can be refreshed when new data arrives.
 */
public interface Refreshable {

	/**
	 * NotificationManager calls this on the shown screen when items arrive; it ignores the result.
	 */
	public boolean refreshIfNeeded();
}
