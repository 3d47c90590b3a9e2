package ru.quasatec.download;

import java.util.List;
import java.util.Set;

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

	@Override
	public void delete(boolean removeData) {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public void deleteFiles(List<Integer> indexes) {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public void pause() {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public void resume() {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public void pauseFiles(Set<Integer> indexes) {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public void resumeFiles(Set<Integer> indexes) {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public void moveUp() {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public void moveDown() {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public void open() {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public void openFile(int index) {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public boolean isFilePlayable(int index) {
		throw new UnsupportedOperationException("issue 13");
	}

	@Override
	public List<FileInfo> getFiles() {
		throw new UnsupportedOperationException("issue 13");
	}
}
