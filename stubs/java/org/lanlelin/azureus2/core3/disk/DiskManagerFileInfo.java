/*
 * Stand-in for the torrent engine's core view of one file of a download (what PluginCoreUtils.unwrap
 * gives for a plugin file).
 */
package org.lanlelin.azureus2.core3.disk;

import java.io.File;

import org.lanlelin.azureus2.core3.download.DownloadManager;

public interface DiskManagerFileInfo {

	DownloadManager getDownloadManager();

	int getIndex();

	File getFile(boolean followLink);

	long getLength();

	/** The bytes of it there, in whole pieces checked. */
	long getDownloaded();

	/** A skipped file is not fetched (the pieces it shares with a wanted file are). */
	boolean isSkipped();

	void setSkipped(boolean skipped);
}
