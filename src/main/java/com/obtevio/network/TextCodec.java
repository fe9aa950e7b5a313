package com.obtevio.network;

/**
 * Text helpers for the network layer.
 */
public final class TextCodec {
	private TextCodec() {
	}

	/**
	 * The bytes hide a text of the app's own; it stays hidden: no decoder is written, so nothing is
	 * added.
	 */
	public static String decode(byte[] data) {
		return "";
	}
}
