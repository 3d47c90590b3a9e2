/*
 * Stand-in for the torrent engine's download: its torrent, state, save location and stop.
 */
package org.lanlelin.azureus2.core3.download;

import java.io.File;

import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfoSet;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.torrent.TOTorrent;

public interface DownloadManager {

	int STATE_WAITING = 0;
	int STATE_QUEUED = 1;
	/** its data on disk is being checked (forceRecheck) */
	int STATE_CHECKING = 30;
	int STATE_DOWNLOADING = 2;
	/** complete: all its data is there */
	int STATE_SEEDING = 60;
	/** the value the program itself stops downloads with */
	int STATE_STOPPED = 70;
	int STATE_ERROR = 5;

	GlobalManager getGlobalManager();

	/** Null when the torrent file could not be read. */
	TOTorrent getTorrent();

	String getTorrentFileName();

	/** The state's display name, else the torrent's name. */
	String getDisplayName();

	DownloadManagerState getDownloadState();

	int getState();

	/** Whether all its data is there. */
	boolean getAssumedComplete();

	boolean isPersistent();

	File getSaveLocation();

	void startDownload();

	void stopIt(int stateAfterStopping, boolean removeTorrent, boolean removeData);

	DownloadManagerStats getStats();

	/** Values that others keep on the download, by key. */
	Object getUserData(Object key);

	void setUserData(Object key, Object value);

	DiskManagerFileInfoSet getDiskManagerFileInfoSet();

	/** The torrent's whole size in bytes. */
	long getSize();

	File getAbsoluteSaveLocation();

	/** A stopped or failed download queues and starts. */
	void setStateQueued();

	/** Re-hashes the pieces on disk of a download that has stopped (DiskSpace's restart), then tells the listener. */
	void forceRecheck(ForceRecheckListener listener);

	/** Its place in the global manager's queue, from 1. */
	int getPosition();
}
