/*
 * Stand-in for the torrent engine's resource download callbacks.
 */
package org.lanlelin.azureus2.plugins.utils.resourcedownloader;

import java.io.InputStream;

public interface ResourceDownloaderListener {

	/**
	 * @param data the whole resource, in memory (mark and reset work on it)
	 * @return whether the listener took the data
	 */
	boolean completed(ResourceDownloader downloader, InputStream data);

	void failed(ResourceDownloader downloader, ResourceDownloaderException e);
}
