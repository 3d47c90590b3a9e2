/*
 * Stand-in for the torrent engine's plugin download failure.
 */
package org.lanlelin.azureus2.plugins.download;

public class DownloadException extends Exception {

	public DownloadException(String message) {
		super(message);
	}

	public DownloadException(String message, Throwable cause) {
		super(message, cause);
	}
}
