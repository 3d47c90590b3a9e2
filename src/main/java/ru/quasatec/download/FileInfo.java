package ru.quasatec.download;

/**
 * One file of a download in the download list. An item id names a whole download or, with a file
 * index, one file of it.
 */
public class FileInfo {

	/** The download part of an item id. */
	public static String getDownloadId(String itemId) {
		throw new UnsupportedOperationException("issue 13");
	}

	/** The file index of an item id, -1 when it names a whole download. */
	public static int getFileIndex(String itemId) {
		throw new UnsupportedOperationException("issue 13");
	}
}
