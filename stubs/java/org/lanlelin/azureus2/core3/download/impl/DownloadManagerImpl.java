/*
 * Stand-in for the torrent engine's download: it reads its torrent file, keeps its state, and on a
 * stop with removal deletes the torrent file and the data under the save path. An unreadable torrent
 * or save folder puts it in the error state and raises an alert about it. Started, it takes its data
 * through a DownloadTransfer (from the torrent's web seed), downloading until its wanted files are
 * complete (seeding). A piece it can't write for lack of room puts it in the error state, and DiskSpace
 * restarts it once there is room. Its files can be skipped; a recheck re-hashes
 * its data on disk. Each change that the global manager keeps (GlobalManagerImpl) is saved there.
 */
package org.lanlelin.azureus2.core3.download.impl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfoSet;
import org.lanlelin.azureus2.core3.download.DiskSpace;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.download.ForceRecheckListener;
import org.lanlelin.azureus2.core3.download.DownloadManagerInitialisationAdapter;
import org.lanlelin.azureus2.core3.download.DownloadManagerStats;
import org.lanlelin.azureus2.core3.download.DownloadManagerState;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.global.impl.GlobalManagerImpl;
import org.lanlelin.azureus2.core3.torrent.TOTorrent;
import org.lanlelin.azureus2.core3.torrent.TOTorrentException;
import org.lanlelin.azureus2.core3.torrent.TOTorrentFactory;
import org.lanlelin.azureus2.core3.util.AEThread2;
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
	private final DiskManagerFileInfo[] files;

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
		files = new DiskManagerFileInfo[transfer == null ? 0 : transfer.getFileCount()];
		for (int i = 0; i < files.length; i++) {
			files[i] = new FileInfo(i);
		}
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
			return transfer.isComplete();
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
		if (transfer != null && transfer.isRunning()) {
			return;
		}
		if (!FileUtil.mkdirs(new File(savePath))) {
			setFailed("can't create " + savePath);
			return;
		}
		downloadState = STATE_QUEUED;
		if (transfer != null) {
			transfer.start(() -> downloadState = STATE_DOWNLOADING, () -> downloadState = STATE_SEEDING, () -> {
				downloadState = STATE_ERROR;
				DiskSpace.getInstance().restartDownload(this);
			});
		}
		changed();
	}

	/** Has the global manager save its list of downloads. */
	private void changed() {
		((GlobalManagerImpl) globalManager).saveDownloads();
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
		changed();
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
				// This stub always gives 0, meaning unlimited, whereas the engine's stats give the
				// download limit set on this download.
				return 0;
			}

			@Override
			public int getDownloadCompleted(boolean live) {
				long wanted = 0;
				long there = 0;
				for (DiskManagerFileInfo file : files) {
					if (!file.isSkipped()) {
						wanted += file.getLength();
						there += file.getDownloaded();
					}
				}
				return wanted == 0 ? (getAssumedComplete() ? 1000 : 0) : (int) (there * 1000 / wanted);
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
		return () -> files.clone();
	}

	@Override
	public long getSize() {
		return torrent == null ? 0 : torrent.getSize();
	}

	@Override
	public File getAbsoluteSaveLocation() {
		return getSaveLocation().getAbsoluteFile();
	}

	@Override
	public void setStateQueued() {
		// This stub starts the transfer straight away, whereas the engine only puts the download
		// in the queued state and leaves the start to its queue.
		startDownload();
	}

	@Override
	public void forceRecheck(final ForceRecheckListener listener) {
		downloadState = STATE_CHECKING;
		new AEThread2("recheck:" + getDisplayName()) {
			@Override
			public void run() {
				transfer.recheck();
				downloadState = getAssumedComplete() ? STATE_SEEDING : STATE_STOPPED;
				listener.forceRecheckComplete(DownloadManagerImpl.this);
			}
		}.start();
	}

	@Override
	public int getPosition() {
		return globalManager.getDownloadManagers().indexOf(this) + 1;
	}

	/** A file of the download, its data as its transfer has it. */
	private class FileInfo implements DiskManagerFileInfo {

		private final int index;

		FileInfo(int index) {
			this.index = index;
		}

		@Override
		public DownloadManager getDownloadManager() {
			return DownloadManagerImpl.this;
		}

		@Override
		public int getIndex() {
			return index;
		}

		@Override
		public File getFile(boolean followLink) {
			// followLink is ignored here, whereas the engine gives the file's own path, not where
			// a link points, when it is false.
			return transfer.getFile(index);
		}

		@Override
		public long getLength() {
			return transfer.getFileLength(index);
		}

		@Override
		public long getDownloaded() {
			return transfer.getDownloaded(index);
		}

		@Override
		public boolean isSkipped() {
			return transfer.isSkipped(index);
		}

		/** A file wanted again in a complete download starts it again. */
		@Override
		public void setSkipped(boolean skipped) {
			transfer.setSkipped(index, skipped);
			if (!skipped && downloadState == STATE_SEEDING && !transfer.isComplete()) {
				startDownload();
			}
			changed();
		}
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
