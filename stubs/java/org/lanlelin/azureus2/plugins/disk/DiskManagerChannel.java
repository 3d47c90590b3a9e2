/*
 * Stand-in for the torrent engine's plugin channel: reads of one file through requests.
 */
package org.lanlelin.azureus2.plugins.disk;

public interface DiskManagerChannel {

	DiskManagerRequest createRequest(IProcessor processor);

	DiskManagerFileInfo getFile();

	/** The position the last request reached. */
	long getPosition();

	boolean isDestroyed();

	void destroy();
}
