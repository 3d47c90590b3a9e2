/*
 * IOException that carries the offending length and the limit, so callers such as getLength can
 * read the size from it.
 */
package ru.normevel.core.download;

import java.io.IOException;
import java.text.MessageFormat;

public class SizeLimitExceededException extends IOException {

	private static final long serialVersionUID = 7237750789842821378L;
	private long length;
	private long sizeMax;

	public SizeLimitExceededException(long pLength, long pSizeMax) {
		super(generateError(pLength, pSizeMax));
		length = pLength;
		sizeMax = pSizeMax;
	}

	public static String generateError(long pLength, long pSizeMax) {
		return MessageFormat.format(
				"the request was rejected because its size ({0}) exceeds the configured maximum ({1})",
				Long.toString(pLength), Long.toString(pSizeMax));
	}

	/**
	 * @return the length
	 */
	public long getLength() {
		return length;
	}

	/**
	 * @return the sizeMax
	 */
	public long getSizeMax() {
		return sizeMax;
	}

}
