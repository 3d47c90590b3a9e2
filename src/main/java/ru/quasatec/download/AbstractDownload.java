package ru.quasatec.download;

import java.util.List;
import java.util.Set;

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
