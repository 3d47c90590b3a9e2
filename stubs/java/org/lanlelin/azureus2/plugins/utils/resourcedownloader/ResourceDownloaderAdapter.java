/*
 * Stand-in for the torrent engine's resource download listener that does nothing by default.
 */
package org.lanlelin.azureus2.plugins.utils.resourcedownloader;

import java.io.InputStream;

public class ResourceDownloaderAdapter implements ResourceDownloaderListener {

	@Override
	public boolean completed(ResourceDownloader downloader, InputStream data) {
		return true;
	}

	@Override
	public void failed(ResourceDownloader downloader, ResourceDownloaderException e) {
	}
}
