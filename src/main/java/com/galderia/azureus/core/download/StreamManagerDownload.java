package com.galderia.azureus.core.download;

import java.net.URL;

import org.lanlelin.azureus2.core3.download.DownloadManager;

/**
 * One playback session that streams a file to the player: a file of a torrent, or a stream copied to a file.
 */
public interface StreamManagerDownload {

	String getId();

	/** What the player plays. */
	URL getURL();

	boolean getPreviewMode();

	void setPreviewMode(boolean previewMode);

	boolean isCancelled();

	/** The torrent's download, null for a stream. */
	DownloadManager getDownload();

	int getFileIndex();

	void cancel();
}
