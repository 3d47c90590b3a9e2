/*
 * Stand-in for the torrent engine's download: it reads its torrent file, keeps its state, and on a
 * stop with removal deletes the torrent file and the data under the save path. An unreadable torrent
 * or save folder puts it in the error state and raises an alert about it. Started, it takes its data
 * through a DownloadTransfer (from the torrent's web seed), downloading until it is complete (seeding).
 */
package org.lanlelin.azureus2.core3.download.impl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfoSet;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.download.ForceRecheckListener;
import org.lanlelin.azureus2.core3.download.DownloadManagerInitialisationAdapter;
import org.lanlelin.azureus2.core3.download.DownloadManagerStats;
import org.lanlelin.azureus2.core3.download.DownloadManagerState;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.torrent.TOTorrent;
import org.lanlelin.azureus2.core3.torrent.TOTorrentException;
import org.lanlelin.azureus2.core3.torrent.TOTorrentFactory;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.ui.swt.Alerts;

import ru.normevel.core.tools.FileHelper;

public class DownloadManagerImpl implements DownloadManager {

	private final GlobalManager globalManager;
	private final String torrentFileName;
	private final String savePath;
	private final boolean persistent;
	private final TOTorrent torrent;
	private final DownloadTransfer transfer;
	private final State state = new State();
	private volatile int downloadState = STATE_WAITING;
	private final Map<Object, Object> userData = new ConcurrentHashMap<>();

	public DownloadManagerImpl(GlobalManager globalManager, byte[] hash, String torrentFileName, String savePath,
			String filter, int numPieces, boolean persistent, boolean recovered, boolean forSeeding, boolean notQuick,
			List trackers, DownloadManagerInitialisationAdapter adapter, boolean toRun) {
		this.globalManager = globalManager;
		this.torrentFileName = torrentFileName;
		this.savePath = savePath;
		this.persistent = persistent;
		TOTorrent t = null;
		try {
			t = TOTorrentFactory.deserialiseFromBEncodedFile(new File(torrentFileName));
		} catch (TOTorrentException e) {
			setFailed(e.getMessage());
		}
		torrent = t;
		transfer = t == null ? null : new DownloadTransfer(t, savePath);
		if (adapter != null) {
			adapter.initialised(this);
		}
		if (toRun && torrent != null) {
			startDownload();
		}
	}

	private void setFailed(String details) {
		downloadState = STATE_ERROR;
		Alerts.showErrorMessageBox(new Object[] {this}, getDisplayName() + ": " + details);
	}

	@Override
	public GlobalManager getGlobalManager() {
		return globalManager;
	}

	@Override
	public TOTorrent getTorrent() {
		return torrent;
	}

	@Override
	public String getTorrentFileName() {
		return torrentFileName;
	}

	@Override
	public String getDisplayName() {
		String name = state.getDisplayName();
		if (name == null) {
			name = torrent == null ? new File(torrentFileName).getName() : new String(torrent.getName(), StandardCharsets.UTF_8);
		}
		return name;
	}

	@Override
	public DownloadManagerState getDownloadState() {
		return state;
	}

	@Override
	public int getState() {
		return downloadState;
	}

	/** Whether each of its pieces is there (of a torrent with no web seed: each of its files has its full length). */
	@Override
	public boolean getAssumedComplete() {
		if (torrent == null) {
			return false;
		}
		if (transfer.hasSource()) {
			return transfer.getDownloaded() == torrent.getSize();
		}
		String[] paths = torrent.getFilePaths();
		long[] lengths = torrent.getFileLengths();
		for (int i = 0; i < paths.length; i++) {
			File file = new File(savePath, paths[i]);
			if (!file.isFile() || file.length() != lengths[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isPersistent() {
		return persistent;
	}

	@Override
	public File getSaveLocation() {
		return torrent == null ? new File(savePath) : new File(savePath, new String(torrent.getName(), StandardCharsets.UTF_8));
	}

	@Override
	public void startDownload() {
		if (!FileUtil.mkdirs(new File(savePath))) {
			setFailed("can't create " + savePath);
			return;
		}
		downloadState = STATE_QUEUED;
		if (transfer != null) {
			transfer.start(() -> downloadState = STATE_DOWNLOADING, () -> downloadState = STATE_SEEDING);
		}
	}

	/** Null when the torrent could not be read. */
	public DownloadTransfer getTransfer() {
		return transfer;
	}

	@Override
	public void stopIt(int stateAfterStopping, boolean removeTorrent, boolean removeData) {
		downloadState = stateAfterStopping;
		if (transfer != null) {
			transfer.stop();
		}
		if (removeTorrent) {
			new File(torrentFileName).delete();
		}
		if (removeData && torrent != null) {
			FileHelper.delete(getSaveLocation());
		}
	}

	@Override
	public DownloadManagerStats getStats() {
		return new DownloadManagerStats() {

			@Override
			public long getETA() {
				long left = torrent == null ? 0 : torrent.getSize() - transfer.getDownloaded();
				long rate = getDataReceiveRate();
				return left == 0 ? 0 : rate == 0 ? Long.MAX_VALUE : (left + rate - 1) / rate;
			}

			@Override
			public long getDataReceiveRate() {
				return transfer == null ? 0 : transfer.getRate();
			}

			@Override
			public int getDownloadRateLimitBytesPerSecond() {
				return 0;
			}
		};
	}

	@Override
	public Object getUserData(Object key) {
		return userData.get(key);
	}

	@Override
	public void setUserData(Object key, Object value) {
		if (value == null) {
			userData.remove(key);
		} else {
			userData.put(key, value);
		}
	}

	@Override
	public DiskManagerFileInfoSet getDiskManagerFileInfoSet() {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public long getSize() {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public File getAbsoluteSaveLocation() {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public void forceRecheck(ForceRecheckListener listener) {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public void setStateQueued() {
		throw new UnsupportedOperationException("issue 13");
	}

	private static class State implements DownloadManagerState {

		private volatile long flags;
		private volatile String displayName;
		private final Map<String, Long> parameters = new ConcurrentHashMap<>();

		@Override
		public boolean getFlag(long flag) {
			return (flags & flag) != 0;
		}

		@Override
		public synchronized void setFlag(long flag, boolean set) {
			flags = set ? flags | flag : flags & ~flag;
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}

		@Override
		public void setDisplayName(String name) {
			displayName = name;
		}

		@Override
		public long getLongParameter(String name) {
			return parameters.getOrDefault(name, 0L);
		}

		@Override
		public void setLongParameter(String name, long value) {
			parameters.put(name, value);
		}
	}
}
