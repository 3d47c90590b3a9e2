package ru.quasatec.download;

/**
 * One item of the program's download list: a torrent of the engine or a stream copied to a file.
 */
public interface IDownload {

	String getId();

	/** Kept only while it plays, not as a download of its own. */
	boolean isPlayOnly();
}
