package ru.quasatec.download;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.global.GlobalManagerDownloadRemovalVetoException;
import org.lanlelin.azureus2.core3.torrent.TOTorrentException;
import org.lanlelin.azureus2.core3.util.HashWrapper;
import org.lanlelin.azureus2.ui.swt.Utils;

import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;

import ru.normevel.bencoder.ByteFormatter;
import ru.normevel.search.SearchResult;
import ru.normevel.search.zona.PlayableExtensions;

/**
 * A torrent of the engine in the download list, under its hash (upper-case hex), which is also its
 * result's id: play-only when its kept result says so.
 */
public class TorrentDownload extends AbstractDownload {

	public TorrentDownload(String id) {
		super(id, null);
	}

	/** The id of the engine's download, null when its torrent could not be read. */
	public static String getId(DownloadManager dm) {
		try {
			return dm.getTorrent() == null ? null : HexFormat.of().withUpperCase().formatHex(dm.getTorrent().getHash());
		} catch (TOTorrentException e) {
			return null;
		}
	}

	/** The engine's download, null once it is gone. */
	public DownloadManager getDownloadManager() {
		return AzureusCoreImpl.getSingleton().getGlobalManager().getDownloadManager(new HashWrapper(ByteFormatter.decodeString(getId())));
	}

	@Override
	public boolean isPlayOnly() {
		SearchResult result = OpenMyPageListener.getSearchResult(getId());
		return result != null && result.isPlayOnly();
	}

	@Override
	public long getDownloadRate() {
		return getDownloadManager().getStats().getDataReceiveRate();
	}

	@Override
	public double getDownloadPercent() {
		return getDownloadManager().getStats().getDownloadCompleted(true) / 10.0;
	}

	@Override
	public long getSize() {
		return getDownloadManager().getSize();
	}

	@Override
	public boolean isDownloading() {
		int state = getDownloadManager().getState();
		return state == DownloadManager.STATE_WAITING || state == DownloadManager.STATE_QUEUED
				|| state == DownloadManager.STATE_DOWNLOADING || state == DownloadManager.STATE_CHECKING;
	}

	@Override
	public String getState() {
		return getDownloadManager().getState() == DownloadManager.STATE_ERROR ? "error" : super.getState();
	}

	@Override
	public int getPosition() {
		return getDownloadManager().getPosition();
	}

	/** Takes it and its torrent out of the engine (removeData: its files too); its result is no longer kept. */
	@Override
	protected void deleteFile(boolean deleteFromDisk) {
		DownloadManager dm = getDownloadManager();
		try {
			if (dm != null) {
				dm.getGlobalManager().removeDownloadManager(dm, true, deleteFromDisk);
			}
			OpenMyPageListener.removeResult(getId());
		} catch (GlobalManagerDownloadRemovalVetoException e) {
			e.printStackTrace();
		}
	}

	/** The files are no longer fetched and their data goes. */
	@Override
	public void deleteFiles(List<Integer> indexes) {
		DiskManagerFileInfo[] files = getDownloadManager().getDiskManagerFileInfoSet().getFiles();
		for (int index : indexes) {
			files[index].setSkipped(true);
			files[index].getFile(true).delete();
		}
	}

	@Override
	public void pause() {
		getDownloadManager().stopIt(DownloadManager.STATE_STOPPED, false, false);
	}

	@Override
	public void resume() {
		getDownloadManager().setStateQueued();
	}

	@Override
	public void pauseFiles(Set<Integer> indexes) {
		setSkipped(indexes, true);
	}

	@Override
	public void resumeFiles(Set<Integer> indexes) {
		setSkipped(indexes, false);
	}

	private void setSkipped(Set<Integer> indexes, boolean skipped) {
		DiskManagerFileInfo[] files = getDownloadManager().getDiskManagerFileInfoSet().getFiles();
		for (int index : indexes) {
			files[index].setSkipped(skipped);
		}
	}

	@Override
	public void moveUp() {
		DownloadManager dm = getDownloadManager();
		dm.getGlobalManager().moveUp(dm);
	}

	@Override
	public void moveDown() {
		DownloadManager dm = getDownloadManager();
		dm.getGlobalManager().moveDown(dm);
	}

	/** Its file, or the folder of its files, with the desktop's program for it. */
	@Override
	public void open() {
		Utils.launch(getDownloadManager().getAbsoluteSaveLocation().getPath());
	}

	@Override
	public void openFile(int index) {
		Utils.launch(getDownloadManager().getDiskManagerFileInfoSet().getFiles()[index].getFile(true).getPath());
	}

	/** A film or a song: the player plays it. */
	@Override
	public boolean isFilePlayable(int index) {
		String name = getDownloadManager().getDiskManagerFileInfoSet().getFiles()[index].getFile(true).getName();
		return PlayableExtensions.isPlayable(name) || PlayableExtensions.isAudioFile(name);
	}

	@Override
	public List<FileInfo> getFiles() {
		List<FileInfo> list = new ArrayList<FileInfo>();
		for (DiskManagerFileInfo file : getDownloadManager().getDiskManagerFileInfoSet().getFiles()) {
			list.add(new FileInfo(getId(), file.getIndex(), file.getFile(true), file.getLength(), file.getDownloaded(),
					file.isSkipped(), isFilePlayable(file.getIndex())));
		}
		return list;
	}
}
