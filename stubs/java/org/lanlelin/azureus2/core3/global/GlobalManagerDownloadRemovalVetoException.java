/*
 * Stand-in for the torrent engine's removal veto; silent when the user was already asked.
 */
package org.lanlelin.azureus2.core3.global;

public class GlobalManagerDownloadRemovalVetoException extends Exception {

	private final boolean silent;

	public GlobalManagerDownloadRemovalVetoException(String message, boolean silent) {
		super(message);
		this.silent = silent;
	}

	public boolean isSilent() {
		return silent;
	}
}
