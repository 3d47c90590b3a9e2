/*
 * Stand-in for the torrent engine's failure of a call between plugins.
 */
package org.lanlelin.azureus2.plugins.ipc;

public class IPCException extends Exception {

	public IPCException(String message) {
		super(message);
	}

	public IPCException(Throwable cause) {
		super(cause);
	}
}
