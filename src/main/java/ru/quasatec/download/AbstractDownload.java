package ru.quasatec.download;

/**
 * An item of the download list with its figures, the URL it comes from and a changed flag that tells the
 * downloads page to refresh it.
 */
public abstract class AbstractDownload implements IDownload {

	private final String id;
	private final String downloadUrl;
	private volatile boolean changed = true;

	public AbstractDownload(String id, String downloadUrl) {
		this.id = id;
		this.downloadUrl = downloadUrl;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/** Bytes per second. */
	public abstract long getDownloadRate();

	public abstract double getDownloadPercent();

	public abstract long getSize();

	public abstract boolean isDownloading();

	/** Takes it off the list; removeData deletes its files too. */
	public void delete(boolean removeData) {
		DownloadManager.instance().removeDownload(this);
		deleteFile(removeData);
	}

	protected abstract void deleteFile(boolean deleteFromDisk);
}
