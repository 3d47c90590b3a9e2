/*
 * Stand-in for the torrent engine's update failure.
 */
package org.lanlelin.azureus2.plugins.update;

public class UpdateException extends Exception {

	public UpdateException(String message) {
		super(message);
	}

	public UpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
