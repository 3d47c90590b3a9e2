/*
 * Stand-in for the torrent engine's joins between its core objects and their plugin views.
 */
package org.lanlelin.azureus2.pluginsimpl.local;

import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.download.Download;
import org.lanlelin.azureus2.plugins.download.DownloadException;
import org.lanlelin.azureus2.pluginsimpl.local.download.DownloadImpl;

public class PluginCoreUtils {

	/** The plugin view of a core download. */
	public static Download wrap(DownloadManager dm) {
		return new DownloadImpl(dm);
	}

	/** The core file of a plugin file of a torrent download. */
	public static org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo unwrap(DiskManagerFileInfo file) throws DownloadException {
		if (file instanceof DownloadImpl.FileInfo) {
			return ((DownloadImpl.FileInfo) file).getCoreFile();
		}
		throw new DownloadException("not a file of a torrent download: " + file);
	}
}
