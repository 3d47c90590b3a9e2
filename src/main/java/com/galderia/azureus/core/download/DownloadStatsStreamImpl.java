/*
 * Gives a stream file's download statistics by passing each request for the download average
 * straight to the wrapped file, storing no figures of its own.
 */
package com.galderia.azureus.core.download;

import org.lanlelin.azureus2.plugins.download.DownloadStats;

/**
 * The download figures of a stream file.
 */
public class DownloadStatsStreamImpl implements DownloadStats {

	private final DiskManagerFileInfoStreamDirect file;

	public DownloadStatsStreamImpl(DiskManagerFileInfoStreamDirect file) {
		this.file = file;
	}

	@Override
	public long getDownloadAverage() {
		return file.getDownloadAverage();
	}
}
