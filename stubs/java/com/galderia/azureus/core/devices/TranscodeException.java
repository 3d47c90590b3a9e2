/*
 * Stand-in for the torrent engine's failure of a media analysis.
 */
package com.galderia.azureus.core.devices;

public class TranscodeException extends Exception {

	public TranscodeException(String message) {
		super(message);
	}

	public TranscodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
