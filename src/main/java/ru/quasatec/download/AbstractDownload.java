package ru.quasatec.download;

import java.util.LinkedHashMap;
import java.util.Map;

import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;

import ru.normevel.search.SearchResult;

/**
 * An item of the download list with its figures and a changed flag, set when a figure moves. The URL it
 * comes from is not kept: nothing reads it.
 */
public abstract class AbstractDownload implements IDownload {

	private final String id;
	private volatile boolean changed = true;
	/** its status as last given */
	private Map<String, Object> status;

	public AbstractDownload(String id, String downloadUrl) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isChanged() {
		return changed;
	}

	/** Bytes per second. */
	public abstract long getDownloadRate();

	public abstract double getDownloadPercent();

	public abstract long getSize();

	public abstract boolean isDownloading();

	/** "done" (all its wanted data is there), "downloading", "paused" or "error". */
	public String getState() {
		return getDownloadPercent() >= 100 ? "done" : isDownloading() ? "downloading" : "paused";
	}

	/** Its place in the queue of downloads, from 1; 0 for none. */
	public int getPosition() {
		return 0;
	}

	/** "music" for music, else its kept result's search type ("movie", "episode", ...); "" without one. */
	public String getType() {
		SearchResult result = OpenMyPageListener.getSearchResult(id);
		return result == null ? "" : result.isMusic() ? "music" : result.getSearchType();
	}

	/**
	 * The item as the download page shows it, with its kept result's name and picture; it is changed when
	 * it differs from the one given before.
	 */
	public synchronized Map<String, Object> getStatus() {
		SearchResult result = OpenMyPageListener.getSearchResult(id);
		Map<String, Object> now = new LinkedHashMap<String, Object>();
		now.put("id", id);
		now.put("name", result == null ? id : result.getName());
		now.put("image", result == null ? null : result.getImageUrl());
		now.put("type", getType());
		now.put("state", getState());
		now.put("percent", getDownloadPercent());
		now.put("rate", getDownloadRate());
		now.put("size", getSize());
		now.put("position", getPosition());
		now.put("playOnly", isPlayOnly());
		if (!now.equals(status)) {
			status = now;
			changed = true;
		}
		return new LinkedHashMap<String, Object>(now);
	}

	/** Takes it off the list; removeData deletes its files too. */
	public void delete(boolean removeData) {
		DownloadManager.instance().removeDownload(this);
		deleteFile(removeData);
	}

	protected abstract void deleteFile(boolean deleteFromDisk);
}
