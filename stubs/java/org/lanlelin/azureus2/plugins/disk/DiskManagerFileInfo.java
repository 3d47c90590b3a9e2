/*
 * Stand-in for the torrent engine's plugin view of one file of a download: its progress, its file on
 * disk, its download, and channels that read its data as it arrives.
 */
package org.lanlelin.azureus2.plugins.disk;

import java.io.File;

import org.lanlelin.azureus2.plugins.download.Download;
import org.lanlelin.azureus2.plugins.download.DownloadException;

public interface DiskManagerFileInfo {

	/** Bytes of the file that are there. */
	long getDownloaded();

	long getLength();

	File getFile();

	File getFile(boolean followLink);

	/** Its index among the files of its download. */
	int getIndex();

	byte[] getDownloadHash() throws DownloadException;

	Download getDownload() throws DownloadException;

	/** A reader of the file's data that waits for the data still missing. */
	DiskManagerChannel createChannel() throws DownloadException;
}
