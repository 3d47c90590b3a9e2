/*
 * Stand-in for the torrent engine's plugin view of a download (PluginCoreUtils.wrap of a core one).
 */
package org.lanlelin.azureus2.plugins.download;

import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;

public interface Download {

	DiskManagerFileInfo getDiskManagerFileInfo(int index);

	DownloadStats getStats();

	/** The file of a single-file torrent, else the folder of its files. */
	String getSavePath();
}
