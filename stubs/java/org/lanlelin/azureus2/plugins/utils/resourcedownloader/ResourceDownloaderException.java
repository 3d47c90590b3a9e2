/*
 * Stand-in for the torrent engine's resource download failure.
 */
package org.lanlelin.azureus2.plugins.utils.resourcedownloader;

public class ResourceDownloaderException extends Exception {

	public ResourceDownloaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
