package ru.quasatec.download;

/**
 * One item of the program's download list: a torrent of the engine or a stream copied to a file.
 */
public interface IDownload {

	String getId();

	/** Bytes per second. */
	long getDownloadRate();

	double getDownloadPercent();

	long getSize();

	boolean isDownloading();

	/** Kept only while it plays, not as a download of its own. */
	boolean isPlayOnly();

	/** Takes it off the list; removeData deletes its files too. */
	void delete(boolean removeData);
}
