/*
 * Stand-in for the torrent engine's global manager: downloads made by DownloadManagerFactory, kept in
 * the order added, which is their queue order (moveUp/moveDown); a removal first asks every
 * will-be-removed listener, any of which may veto it. A new download's room on disk is checked
 * (DiskSpace). The list (torrent, save path, stopped or not, files skipped) is
 * kept in downloads.config in the user folder on each change and restored, started as it was, by
 * loadDownloads.
 */
package org.lanlelin.azureus2.core3.global.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.core3.download.DiskSpace;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.download.DownloadManagerFactory;
import org.lanlelin.azureus2.core3.download.DownloadManagerInitialisationAdapter;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.global.GlobalManagerDownloadRemovalVetoException;
import org.lanlelin.azureus2.core3.global.GlobalManagerDownloadWillBeRemovedListener;
import org.lanlelin.azureus2.core3.global.GlobalManagerListener;
import org.lanlelin.azureus2.core3.global.GlobalManagerStats;
import org.lanlelin.azureus2.core3.torrent.TOTorrentException;
import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.core3.util.Debug;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.core3.util.HashWrapper;

import ru.normevel.core.utils.JSON;

public class GlobalManagerImpl implements GlobalManager {

	private static final String DOWNLOADS_FILE = "downloads.config";

	private final List<DownloadManager> downloads = new CopyOnWriteArrayList<>();
	private final List<GlobalManagerListener> listeners = new CopyOnWriteArrayList<>();
	private final List<GlobalManagerDownloadWillBeRemovedListener> removalListeners = new CopyOnWriteArrayList<>();
	private final List<DownloadManager> paused = new ArrayList<>();
	/** no saving while the list is loaded or the downloads stop with the program */
	private volatile boolean saving;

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
	public synchronized DownloadManager addDownloadManager(String torrentFileName, String savePath, DownloadManagerInitialisationAdapter adapter) {
		DownloadManager dm = DownloadManagerFactory.create(this, null, torrentFileName, savePath, null, 0, true, false, null, adapter, true);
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
		added(dm);
		if (dm.getTorrent() != null) {
			new AEThread2("DiskSpace") {
				@Override
				public void run() {
					DiskSpace.getInstance().isEnoughSpaceForDownload(dm);
				}
			}.start();
		}
		return dm;
	}

	private void added(DownloadManager dm) {
		downloads.add(dm);
		saveDownloads();
		for (GlobalManagerListener l : listeners) {
			l.downloadManagerAdded(dm);
		}
	}

	@Override
	public void removeDownloadManager(DownloadManager dm, boolean removeTorrent, boolean removeData)
			throws GlobalManagerDownloadRemovalVetoException {
		for (GlobalManagerDownloadWillBeRemovedListener l : removalListeners) {
			l.downloadWillBeRemoved(dm, removeTorrent, removeData);
		}
		dm.stopIt(DownloadManager.STATE_STOPPED, removeTorrent, removeData);
		if (downloads.remove(dm)) {
			saveDownloads();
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
				paused.add(dm);
				dm.stopIt(DownloadManager.STATE_STOPPED, false, false);
			}
		}
	}

	@Override
	public synchronized void resumeDownloads() {
		for (DownloadManager dm : new ArrayList<>(paused)) {
			paused.remove(dm);
			dm.startDownload();
		}
	}

	/** Keeps the list as it is, then stops the downloads. */
	@Override
	public void stopGlobalManager() {
		for (GlobalManagerListener l : listeners) {
			l.destroyInitiated();
		}
		saveDownloads();
		saving = false;
		for (DownloadManager dm : downloads) {
			if (dm.getState() != DownloadManager.STATE_ERROR) {
				dm.stopIt(DownloadManager.STATE_STOPPED, false, false);
			}
		}
		for (GlobalManagerListener l : listeners) {
			l.destroyed();
		}
	}

	@Override
	public void moveUp(DownloadManager dm) {
		move(dm, -1);
	}

	@Override
	public void moveDown(DownloadManager dm) {
		move(dm, 1);
	}

	private synchronized void move(DownloadManager dm, int by) {
		List<DownloadManager> order = new ArrayList<>(downloads);
		int from = order.indexOf(dm);
		if (from >= 0 && from + by >= 0 && from + by < order.size()) {
			Collections.swap(order, from, from + by);
			downloads.clear();
			downloads.addAll(order);
			saveDownloads();
		}
	}

	@Override
	public GlobalManagerStats getStats() {
		return new GlobalManagerStats() {

			@Override
			public int getDataReceiveRate() {
				long rate = 0;
				for (DownloadManager dm : downloads) {
					rate += dm.getStats().getDataReceiveRate();
				}
				return (int) rate;
			}

			@Override
			public int getDataSendRate() {
				// Always 0 in this stub, because its transfers only receive data from a web seed;
				// the real global manager reports the bytes per second actually sent to peers.
				return 0;
			}
		};
	}

	/** Writes the list to downloads.config (while it is kept). */
	public synchronized void saveDownloads() {
		if (!saving) {
			return;
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (DownloadManager dm : downloads) {
			if (dm.getTorrent() == null) {
				continue;
			}
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("torrent", dm.getTorrentFileName());
			entry.put("save", dm.getSaveLocation().getParent());
			entry.put("stopped", dm.getState() == DownloadManager.STATE_STOPPED && !paused.contains(dm));
			List<Object> skipped = new ArrayList<>();
			for (DiskManagerFileInfo file : dm.getDiskManagerFileInfoSet().getFiles()) {
				skipped.add(file.isSkipped());
			}
			entry.put("skipped", skipped);
			list.add(entry);
		}
		try {
			// This stub writes the list as JSON text, unlike the real global manager, which keeps
			// downloads.config as a bencoded map.
			Files.write(FileUtil.getUserFile(DOWNLOADS_FILE).toPath(), JSON.toString(list).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Debug.out("can't save the downloads", e);
		}
	}

	/** Restores the list that downloads.config keeps (DownloadManagerFactory's recovered form), starting each one that wasn't stopped. */
	@SuppressWarnings("unchecked")
	public synchronized void loadDownloads() {
		File file = FileUtil.getUserFile(DOWNLOADS_FILE);
		try {
			Object[] list = file.isFile() ? (Object[]) JSON.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new Object[0];
			for (Object item : list) {
				Map<String, Object> entry = (Map<String, Object>) item;
				if (!new File((String) entry.get("torrent")).isFile()) {
					Debug.out("the torrent of a kept download is gone: " + entry.get("torrent"));
					continue;
				}
				DownloadManager dm = DownloadManagerFactory.create(this, null, (String) entry.get("torrent"), (String) entry.get("save"), null, 0, true, true, false, null);
				DiskManagerFileInfo[] files = dm.getDiskManagerFileInfoSet().getFiles();
				Object[] skipped = (Object[]) entry.get("skipped");
				for (int i = 0; i < files.length && i < skipped.length; i++) {
					files[i].setSkipped((Boolean) skipped[i]);
				}
				if (dm.getState() != DownloadManager.STATE_ERROR) {
					if (Boolean.TRUE.equals(entry.get("stopped"))) {
						dm.stopIt(DownloadManager.STATE_STOPPED, false, false);
					} else {
						dm.startDownload();
					}
				}
				added(dm);
			}
		} catch (IOException | RuntimeException e) {
			Debug.out("can't read " + file, e);
		}
		saving = true;
	}
}
