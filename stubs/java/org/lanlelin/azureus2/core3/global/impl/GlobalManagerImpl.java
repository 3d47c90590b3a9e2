/*
 * Stand-in for the torrent engine's global manager: downloads made by DownloadManagerFactory, kept in
 * the order added; a removal first asks every will-be-removed listener, any of which may veto it.
 */
package org.lanlelin.azureus2.core3.global.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.download.DownloadManagerFactory;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.global.GlobalManagerDownloadRemovalVetoException;
import org.lanlelin.azureus2.core3.global.GlobalManagerDownloadWillBeRemovedListener;
import org.lanlelin.azureus2.core3.global.GlobalManagerListener;
import org.lanlelin.azureus2.core3.torrent.TOTorrentException;
import org.lanlelin.azureus2.core3.util.HashWrapper;

public class GlobalManagerImpl implements GlobalManager {

	private final List<DownloadManager> downloads = new CopyOnWriteArrayList<>();
	private final List<GlobalManagerListener> listeners = new CopyOnWriteArrayList<>();
	private final List<GlobalManagerDownloadWillBeRemovedListener> removalListeners = new CopyOnWriteArrayList<>();
	private final List<DownloadManager> paused = new ArrayList<>();

	@Override
	public List<DownloadManager> getDownloadManagers() {
		return new ArrayList<>(downloads);
	}

	@Override
	public DownloadManager getDownloadManager(HashWrapper hash) {
		for (DownloadManager dm : downloads) {
			try {
				if (dm.getTorrent() != null && dm.getTorrent().getHashWrapper().equals(hash)) {
					return dm;
				}
			} catch (TOTorrentException e) {
			}
		}
		return null;
	}

	@Override
	public synchronized DownloadManager addDownloadManager(String torrentFileName, String savePath) {
		DownloadManager dm = DownloadManagerFactory.create(this, null, torrentFileName, savePath, null, 0, true, false, null, null, true);
		if (dm.getTorrent() != null) {
			try {
				DownloadManager existing = getDownloadManager(dm.getTorrent().getHashWrapper());
				if (existing != null) {
					dm.stopIt(DownloadManager.STATE_STOPPED, false, false);
					return existing;
				}
			} catch (TOTorrentException e) {
			}
		}
		downloads.add(dm);
		for (GlobalManagerListener l : listeners) {
			l.downloadManagerAdded(dm);
		}
		return dm;
	}

	@Override
	public void removeDownloadManager(DownloadManager dm, boolean removeTorrent, boolean removeData)
			throws GlobalManagerDownloadRemovalVetoException {
		for (GlobalManagerDownloadWillBeRemovedListener l : removalListeners) {
			l.downloadWillBeRemoved(dm, removeTorrent, removeData);
		}
		dm.stopIt(DownloadManager.STATE_STOPPED, removeTorrent, removeData);
		if (downloads.remove(dm)) {
			for (GlobalManagerListener l : listeners) {
				l.downloadManagerRemoved(dm);
			}
		}
	}

	@Override
	public void addListener(GlobalManagerListener listener, boolean notifyOfCurrentDownloads) {
		listeners.add(listener);
		if (notifyOfCurrentDownloads) {
			for (DownloadManager dm : downloads) {
				listener.downloadManagerAdded(dm);
			}
		}
	}

	@Override
	public void removeListener(GlobalManagerListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void addDownloadWillBeRemovedListener(GlobalManagerDownloadWillBeRemovedListener listener) {
		removalListeners.add(listener);
	}

	/** Stops every running download and remembers it for resumeDownloads. */
	@Override
	public synchronized void pauseDownloads() {
		for (DownloadManager dm : downloads) {
			int state = dm.getState();
			if (state == DownloadManager.STATE_QUEUED || state == DownloadManager.STATE_DOWNLOADING) {
				dm.stopIt(DownloadManager.STATE_STOPPED, false, false);
				paused.add(dm);
			}
		}
	}

	@Override
	public synchronized void resumeDownloads() {
		for (DownloadManager dm : paused) {
			dm.startDownload();
		}
		paused.clear();
	}

	@Override
	public void stopGlobalManager() {
		for (GlobalManagerListener l : listeners) {
			l.destroyInitiated();
		}
		for (DownloadManager dm : downloads) {
			if (dm.getState() != DownloadManager.STATE_ERROR) {
				dm.stopIt(DownloadManager.STATE_STOPPED, false, false);
			}
		}
		for (GlobalManagerListener l : listeners) {
			l.destroyed();
		}
	}
}
