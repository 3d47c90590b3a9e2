/*
 * Stand-in for the torrent engine's cancellation of a running operation.
 */
package com.galderia.azureus.core.content;

public class CancelException extends Exception {

	public CancelException() {
	}

	public CancelException(String message) {
		super(message);
	}
}
