/*
 * Stand-in for the torrent engine's progressive download over one download: in progressive mode its
 * transfer fetches the pieces of the primary file from the provider position (where the file is read
 * through its channels) on first, and it tells how many bytes lie ready from a position on.
 */
package com.galderia.azureus.core.download;

import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.download.impl.DownloadManagerImpl;
import org.lanlelin.azureus2.core3.download.impl.DownloadTransfer;

import ru.normevel.core.utils.PairValue;

public class EnhancedDownloadManager {

	/** The progress of a progressive download. */
	public interface progressiveStats {

		/** The byte of the primary file that is read now. */
		long getCurrentProviderPosition(boolean live);

		/** The bytes per second the stream needs at least. */
		long getStreamBytesPerSecondMin();
	}

	private final DownloadManager dm;
	private volatile int primaryFile = -1;
	private volatile long streamBytesPerSecond;

	EnhancedDownloadManager(DownloadManager dm) {
		this.dm = dm;
	}

	private DownloadTransfer transfer() {
		return ((DownloadManagerImpl) dm).getTransfer();
	}

	/** The file set by setExplicitProgressive, else the largest. */
	public DiskManagerFileInfo getPrimaryFile() {
		DownloadTransfer transfer = transfer();
		int largest = 0;
		for (int i = 1; i < transfer.getFileCount(); i++) {
			largest = transfer.getFileLength(i) > transfer.getFileLength(largest) ? i : largest;
		}
		return dm.getDiskManagerFileInfoSet().getFiles()[primaryFile < 0 ? largest : primaryFile];
	}

	/** Bytes there without a gap from the byte from of the file on, to the end of the file (the callers' stopAt, 0). */
	public long getContiguousAvailableBytes(int fileIndex, long from, long stopAt) {
		return transfer().getContiguous(fileIndex, from);
	}

	/** The byte count rounded up to whole pieces. */
	public long roundByteToPiece(long bytes) {
		long piece = transfer().getPieceLength();
		return (bytes + piece - 1) / piece * piece;
	}

	/** The bytes there in [position, position + length) of the file, and the pieces there whose fetch stalled. */
	public PairValue<Long, Integer> getDownloadedBytesInRangeAndStalledPieceCount(int fileIndex, long position, long length) {
		long[] downloadedAndStalled = transfer().getDownloadedAndStalled(fileIndex, position, length);
		return new PairValue<Long, Integer>(downloadedAndStalled[0], (int) downloadedAndStalled[1]);
	}

	public progressiveStats getProgressiveStats() {
		return new progressiveStats() {

			@Override
			public long getCurrentProviderPosition(boolean live) {
				return transfer().getReadPosition(getPrimaryFile().getIndex());
			}

			@Override
			public long getStreamBytesPerSecondMin() {
				return streamBytesPerSecond;
			}
		};
	}

	/** true: starts the download if it isn't running, so that its data comes while the mode is set up. */
	public void prepareForProgressiveMode(boolean prepare) {
		if (prepare && !transfer().isRunning()) {
			dm.startDownload();
		}
	}

	/** The file to stream and the bytes per second it plays at; bufferSecs: how far ahead to keep (in order anyway). */
	public void setExplicitProgressive(int bufferSecs, long bytesPerSecond, int fileIndex) {
		streamBytesPerSecond = bytesPerSecond;
		primaryFile = fileIndex;
	}

	/** Whether the mode is now as asked: false for a download whose torrent could not be read. */
	public boolean setProgressiveMode(boolean active) {
		DownloadTransfer transfer = transfer();
		if (transfer == null) {
			return false;
		}
		transfer.setProgressive(active, getPrimaryFile().getIndex());
		if (active) {
			prepareForProgressiveMode(true);
		}
		return true;
	}
}
