/*
 * Stand-in for the torrent engine's global manager: the list of downloads, their adding and removal
 * (which listeners may veto), and pausing or resuming them all.
 */
package org.lanlelin.azureus2.core3.global;

import java.util.List;

import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.util.HashWrapper;

public interface GlobalManager {

	List<DownloadManager> getDownloadManagers();

	DownloadManager getDownloadManager(HashWrapper hash);

	/** The download of the torrent file, saved under savePath; the one already there for its hash. */
	DownloadManager addDownloadManager(String torrentFileName, String savePath);

	void removeDownloadManager(DownloadManager dm, boolean removeTorrent, boolean removeData)
			throws GlobalManagerDownloadRemovalVetoException;

	void addListener(GlobalManagerListener listener, boolean notifyOfCurrentDownloads);

	void removeListener(GlobalManagerListener listener);

	void addDownloadWillBeRemovedListener(GlobalManagerDownloadWillBeRemovedListener listener);

	void pauseDownloads();

	void resumeDownloads();

	void stopGlobalManager();
}
