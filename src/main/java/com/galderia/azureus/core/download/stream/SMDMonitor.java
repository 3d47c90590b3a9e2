/*
 * Supplies the figures that AbstractMonitor asks for while a torrent is streamed, reading them
 * from the active EnhancedDownloadManager of smdImpl and from the plugin Download. For video files
 * a TailDownloader is built here and started when run begins. While its tail is still missing, the
 * tail's size and downloaded bytes are added to the ETA totals, and the ETA range is measured from
 * the start of the file. Each tick pushes the download percent to the browser only when the
 * progress width, on a 200-step scale, changes. The ETA processor starts from the search result's
 * average loading time when that is positive.
 */
package com.galderia.azureus.core.download.stream;

import com.galderia.azureus.core.download.EnhancedDownloadManager;
import com.galderia.azureus.core.download.stream.eta.TorrentEtaProcessor;
import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.util.PlayUtils;

import java.util.Map;

import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.download.Download;
import org.lanlelin.azureus2.plugins.download.DownloadStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.PairValue;
import ru.normevel.search.SearchResult;
import ru.normevel.search.zona.ZonaTorrentSearchResult;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class SMDMonitor extends AbstractMonitor<TorrentEtaProcessor> {

	private static final Logger logger = LoggerFactory.getLogger(SMDMonitor.class);

	final DiskManagerFileInfo file;
	private final SMDImpl smdImpl;
	private final Download download;

	private int prevProgressWidth = 0;
	/**
	 * Null for audio files, so every use below checks for null before touching the tail.
	 */
	private TailDownloader tailDownloader;

	public SMDMonitor(SMDImpl smd, VideoPlayer player,
					  long streamStart, long duration, long bytesPerSec,
					  DiskManagerFileInfo file, Download download)
	{
		super(smd, player, streamStart, duration, bytesPerSec, file);
		logger.debug("Video starting procedure log: SMDMonitor::SMDMonitor(" +
			"smdImpl=" + smd + ", player=" + player + ", stremStart=" + streamStart + ", duration=" + duration +
			", bytes_per_sec=" + bytesPerSec + ", file=" + file + ", download=" + download + ")");
		this.file = file;
		smdImpl = smd;
		this.download = download;

		// The audio test is made on the URI path of the local file, and audio files get no tail
		// download at all.
		if ( !PlayUtils.isAudioFile(file.getFile().toURI().getPath())) {
			tailDownloader = new TailDownloader(smd.getURL(), smd.getDownloadManager(), smd);
		}
	}

	////////////////////////
	///// abstract methods
	////////////////////////

	@Override
	protected long getDownloaded() { return smdImpl.getActiveEnhancedDownloadManager().getContiguousAvailableBytes(smdImpl.getActiveEnhancedDownloadManager().getPrimaryFile().getIndex(), 0, 0); }

	@Override
	protected DownloadStats getDownloadStats() { return download.getStats(); }

	@Override
	protected int getState() { return smdImpl.getDownloadManager().getState(); }

	@Override
	protected long getFileLength() { return file.getLength(); }

	@Override
	protected void addCustomPlayStatus(Map<String, Object> map) {
		// noop
	}

	@Override
	protected TorrentEtaProcessor createEtaProcessor() {
		// The default estimate stays when the id is null, when the result is not a
		// ZonaTorrentSearchResult, or when its average is zero or negative.
		double downloadTimeEstimateSec = TorrentEtaProcessor.DEFAULT_AVG_TORRENT_START;
		String downloadId = getStreamManagerDownload().getId();
		if (downloadId != null) {
			SearchResult searchResult = ZonaBrowser.getInstance().getSearchResult(downloadId);
			if (searchResult instanceof ZonaTorrentSearchResult) {
				double loadingTimeAvgSec = ((ZonaTorrentSearchResult)searchResult).getLoadingTimeAvgSec();
				if (loadingTimeAvgSec > 0)
					downloadTimeEstimateSec = loadingTimeAvgSec;
			}
		}
		return new TorrentEtaProcessor(downloadTimeEstimateSec);
	}

	/////////////////////
	///// life cycle
	/////////////////////

	@Override
	public void run() { // initialize progress bar
		// Resetting to 0 means a tick at 0% sends nothing, and the first change of width is sent.
		prevProgressWidth = 0;
		if (tailDownloader != null)
			tailDownloader.start();
		super.run();
	}

	@Override
	protected void processOneTick(int monitorTickCount) throws Exception {
		double downloadPercent = getDownloadPercent(0);
		// The percent is mapped to a width from 0 to 200. For example, 37.4% gives 0.374 * 200 =
		// 74.8, which becomes 74, so the browser is told at most once per half percent of
		// progress.
		int progressWidth = (int) (downloadPercent / 100 * 200);
		if (progressWidth != prevProgressWidth) {
			BrowserFunctionInvoker.setPlayerDownloadProgress(smdImpl.getId(), downloadPercent);
			prevProgressWidth = progressWidth;
		}
	}

	@Override
	protected void updateETA(TorrentEtaProcessor etaProcessor, int stalledOffsetSecs) {
		EnhancedDownloadManager edm = smdImpl.getActiveEnhancedDownloadManager();
		// These are the bytes the player consumes during the stalled offset, rounded by the
		// manager to a piece boundary. For example, 30 s at 129,629 B/s is 3,888,870 bytes before
		// rounding.
		long etaBytes = edm.roundByteToPiece(stalledOffsetSecs * getBytesPerSec());
		long total = etaBytes + (tailDownloader != null && !tailDownloader.isDownloaded() ? tailDownloader.getTailSize() : 0);

		EnhancedDownloadManager.progressiveStats stats = edm.getProgressiveStats();
		// While the tail is pending, the range is counted from byte 0 instead of the current
		// provider position.
		long position = (tailDownloader != null && !tailDownloader.isDownloaded())? 0 : stats.getCurrentProviderPosition(false);
		PairValue<Long, Integer> pair =
				edm.getDownloadedBytesInRangeAndStalledPieceCount(edm.getPrimaryFile().getIndex(), position, etaBytes);

		// The tail's downloaded bytes are added here because its size was added to total, so both
		// figures cover the same range.
		long downloaded = pair.getFirstValue() + (tailDownloader != null && !tailDownloader.isDownloaded() ? tailDownloader.getDownloadedBytes() : 0);

		etaProcessor.updateDownload(total, downloaded, pair.getSecondValue());
	}

	@Override
	protected PairValue<Integer, Long> getAvailableBufferSecsAndSize() {
		EnhancedDownloadManager edm = smdImpl.getActiveEnhancedDownloadManager();
		EnhancedDownloadManager.progressiveStats stats = edm.getProgressiveStats();
		long position = stats.getCurrentProviderPosition(false);
		// The buffer is the run of contiguous bytes of the primary file starting at the position
		// the player is being fed from.
		long bufferSize = edm.getContiguousAvailableBytes(edm.getPrimaryFile().getIndex(), position, 0);

		int bufferSecs;
		// Seconds are the buffer divided by the minimum stream rate. For example, 2,000,000 bytes
		// at 129,629 B/s gives 15 s. A rate of zero or less yields Integer.MAX_VALUE instead of
		// dividing.
		long bitRate = stats.getStreamBytesPerSecondMin();
		if (bitRate <= 0)
			bufferSecs = Integer.MAX_VALUE;
		else
			bufferSecs = (int) (bufferSize / bitRate);

		return new PairValue<Integer, Long>(bufferSecs, bufferSize);
	}

}
