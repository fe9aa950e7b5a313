package com.obtevio.view;

/**
 * Callbacks for a screen being shown or hidden.
 */
public interface ScreenLifecycle {

	/**
	 * onShow runs when the screen becomes current; onHide when it stops being shown.
	 */
	public void onShow();

	public void onHide();
}
