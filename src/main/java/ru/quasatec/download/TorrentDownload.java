package ru.quasatec.download;

import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;

import ru.normevel.search.SearchResult;

/**
 * A torrent of the engine in the download list, under its result's id: play-only when its kept result
 * says so.
 */
public class TorrentDownload implements IDownload {

	private final String id;

	public TorrentDownload(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isPlayOnly() {
		SearchResult result = OpenMyPageListener.getSearchResult(id);
		return result != null && result.isPlayOnly();
	}
}
