/*
 * Navigates the music downloads reported by DownloadManager through a singleton. Its init stores
 * the list that DownloadManager returns and a shuffled copy of it, and both queries return null
 * until init has run.
 */
package com.galderia.azureus.ui.swt.browser.musicqueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.quasatec.download.DownloadManager;
import ru.quasatec.download.IDownload;

public class DownloadPageStrategy implements IQueueStrategy {

	private List<IDownload> musicList;
	private List<IDownload> shuffledList;

	public static final DownloadPageStrategy INSTANCE =
			new DownloadPageStrategy();

	private boolean shuffling;
	private boolean repeating;

	private DownloadPageStrategy() {
		super();
	}

	/**
	 * MusicQueueProvider calls this on every switch to the download page, so each visit reshuffles
	 * the copy.
	 */
	public void init() {
		musicList = DownloadManager.instance().getMusicDownloads();
		shuffledList = new ArrayList<IDownload>(musicList);
		Collections.shuffle(shuffledList);
	}

	/**
	 * Scans for the item whose id equals ident and returns the one after it, and repeating with
	 * auto returns ident itself. At the last item, auto gives null and a manual step wraps to the
	 * first; an ident not in the list gives null.
	 */
	@Override
	public String getNextMusicId(String ident, boolean auto) {
		if (musicList == null) {
			return null;
		}
		if (auto && repeating) {
			return ident;
		}
		List<IDownload> list = shuffling ? shuffledList : musicList; 
		boolean needNext = false;
		for (IDownload item : list) {
			if (needNext) {
				return item.getId();
			}
			if (ident.equals(item.getId())) {
				needNext = true;
			}
		}
		if (!auto && needNext && list.size() > 0) {
			return list.get(0).getId();
		}
		return null;
	}

	/**
	 * Runs the same scan backwards. It ignores the repeating flag, wraps from the first item to
	 * the last, and returns null for an unknown ident.
	 */
	@Override
	public String getPreviousMusicId(String ident) {
		if (musicList == null) {
			return null;
		}
		boolean needNext = false;
		List<IDownload> list = shuffling ? shuffledList : musicList; 
		for (int i = list.size() - 1; i >= 0; i--) {
			IDownload item = list.get(i);
			if (needNext) {
				return item.getId();
			}
			if (ident.equals(item.getId())) {
				needNext = true;
			}
		}
		if (needNext && list.size() > 0) {
			return list.get(list.size() - 1).getId();
		}
		return null;
	}

	@Override
	public void setShuffling(boolean value) {
		this.shuffling = value;
	}

	@Override
	public boolean isShuffling() {
		return shuffling;
	}

	@Override
	public void setRepeating(boolean value) {
		this.repeating = value;
	}

	@Override
	public boolean isReapeating() {
		return repeating;
	}

}
