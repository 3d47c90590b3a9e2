/*
 * Stand-in for the torrent engine's global manager: the list of downloads, their adding and removal
 * (which listeners may veto), and pausing or resuming them all.
 */
package org.lanlelin.azureus2.core3.global;

import java.util.List;

import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.download.DownloadManagerInitialisationAdapter;
import org.lanlelin.azureus2.core3.util.HashWrapper;

public interface GlobalManager {

	List<DownloadManager> getDownloadManagers();

	DownloadManager getDownloadManager(HashWrapper hash);

	/**
	 * The download of the torrent file, saved under savePath; the one already there for its hash. The
	 * adapter (may be null) sees a new download before it starts and before the listeners are told of it.
	 */
	DownloadManager addDownloadManager(String torrentFileName, String savePath, DownloadManagerInitialisationAdapter adapter);

	void removeDownloadManager(DownloadManager dm, boolean removeTorrent, boolean removeData)
			throws GlobalManagerDownloadRemovalVetoException;

	void addListener(GlobalManagerListener listener, boolean notifyOfCurrentDownloads);

	void removeListener(GlobalManagerListener listener);

	void addDownloadWillBeRemovedListener(GlobalManagerDownloadWillBeRemovedListener listener);

	void pauseDownloads();

	void resumeDownloads();

	void stopGlobalManager();

	/** Moves the download one place up (towards 1) in the queue. */
	void moveUp(DownloadManager dm);

	void moveDown(DownloadManager dm);

	/** The transfer rates of all downloads. */
	GlobalManagerStats getStats();
}
