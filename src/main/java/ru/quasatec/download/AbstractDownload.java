package ru.quasatec.download;

/**
 * An item of the download list with its figures and a changed flag, set when a figure moves. The URL it
 * comes from is not kept: nothing reads it.
 */
public abstract class AbstractDownload implements IDownload {

	private final String id;
	private volatile boolean changed = true;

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
