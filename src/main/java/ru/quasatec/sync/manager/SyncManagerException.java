/*
 * Checked exception for sync failures, thrown when a server reply contains an error entry.
 */
package ru.quasatec.sync.manager;

public class SyncManagerException extends Exception {

	public SyncManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public SyncManagerException(String message) {
		super(message);
	}

}
