/*
 * Stand-in for the torrent engine's progressive download over one download: in progressive mode the
 * pieces of the primary file are fetched in order from the provider position (where the player reads)
 * on, and it tells how many bytes lie ready from a position on.
 */
package com.galderia.azureus.core.download;

import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.core3.download.DownloadManager;

import ru.normevel.core.utils.PairValue;

public class EnhancedDownloadManager {

	/** The progress of a progressive download. */
	public interface progressiveStats {

		/** The byte of the primary file that the player reads now. */
		long getCurrentProviderPosition(boolean live);

		/** The bytes per second the stream needs at least. */
		long getStreamBytesPerSecondMin();
	}

	private final DownloadManager dm;
	private volatile int primaryFile;
	private volatile long streamBytesPerSecond;
	private volatile boolean progressive;

	EnhancedDownloadManager(DownloadManager dm) {
		this.dm = dm;
	}

	public DiskManagerFileInfo getPrimaryFile() {
		return null;
	}

	/** Bytes there without a gap from the byte from of the file on (to the end of the file; stopAt 0: no limit). */
	public long getContiguousAvailableBytes(int fileIndex, long from, long stopAt) {
		return 0;
	}

	/** The byte count rounded up to whole pieces. */
	public long roundByteToPiece(long bytes) {
		return bytes;
	}

	/** The bytes there in [position, position + length) of the file, and the pieces there that are stalled. */
	public PairValue<Long, Integer> getDownloadedBytesInRangeAndStalledPieceCount(int fileIndex, long position, long length) {
		return new PairValue<Long, Integer>(0L, 0);
	}

	public progressiveStats getProgressiveStats() {
		return new progressiveStats() {

			@Override
			public long getCurrentProviderPosition(boolean live) {
				return 0;
			}

			@Override
			public long getStreamBytesPerSecondMin() {
				return streamBytesPerSecond;
			}
		};
	}

	/** Gets the download ready (running) before its progressive mode is set; false undoes it. */
	public void prepareForProgressiveMode(boolean prepare) {
	}

	/** The file to stream, the bytes per second it plays at and how many seconds to keep ahead. */
	public void setExplicitProgressive(int bufferSecs, long bytesPerSecond, int fileIndex) {
		streamBytesPerSecond = bytesPerSecond;
		primaryFile = fileIndex;
	}

	/** Whether the mode is now as asked. */
	public boolean setProgressiveMode(boolean active) {
		progressive = active;
		return true;
	}
}
