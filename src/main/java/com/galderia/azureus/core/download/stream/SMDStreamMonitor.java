package com.galderia.azureus.core.download.stream;

import com.galderia.azureus.core.download.DiskManagerFileInfoStreamDirect;
import com.galderia.azureus.core.download.stream.eta.StreamEtaProcessor;
import com.galderia.azureus.ui.html.zona.VideoPlayer;

import java.util.Map;

import org.lanlelin.azureus2.core3.logging.Logger;
import org.lanlelin.azureus2.plugins.download.DownloadStats;

import ru.normevel.core.utils.PairValue;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * Supplies AbstractMonitor with figures for a direct stream, taking bytes, stats and state from
 * the DiskManagerFileInfoStreamDirect and the play time from the player. The ETA is the file's own
 * estimate. The buffer is the contiguous bytes available from the current play time divided by the
 * file's average byte rate. Each tick sends the percent to the browser when the 200-step width
 * changes, and logs an error when the copy is in its error state once startup ticks are over.
 */
public class SMDStreamMonitor extends AbstractMonitor<StreamEtaProcessor> {
	final DiskManagerFileInfoStreamDirect file;
	private final SMDStreamImpl smdStreamImpl;
	/**
	 * Last width sent to the browser. It starts at 0, so a stream at 0% sends nothing until its
	 * width first changes.
	 */
	private int prevProgressWidth = 0;

	public SMDStreamMonitor(SMDStreamImpl smdsi, VideoPlayer player,
							long streamStart, long duration, long bytesPerSec,
							DiskManagerFileInfoStreamDirect file)
	{
		super(smdsi, player, streamStart, duration, bytesPerSec, file);
		this.file = file;
		this.smdStreamImpl = smdsi;
	}

	////////////////////////
	///// abstract methods
	////////////////////////

	@Override
	protected long getDownloaded() { return file.getDownloaded(); }

	@Override
	protected DownloadStats getDownloadStats() { return file.getStats(); }

	@Override
	protected int getState() { return file.getState(); }

	@Override
	protected long getFileLength() { return file.getLength(); }

	@Override
	protected void addCustomPlayStatus(Map<String, Object> map) {
		// Marks the play status as coming from a plain stream.
		map.put("plain_stream", true);
	}

	@Override
	protected StreamEtaProcessor createEtaProcessor() {
		return new StreamEtaProcessor();
	}

	@Override
	protected void processOneTick(int monitorTickCount) throws Exception {
		double downloadPercent = getDownloadPercent(0);
		int progressWidth = (int) (downloadPercent / 100 * 200);
		if (progressWidth != prevProgressWidth) {
			BrowserFunctionInvoker.setPlayerDownloadProgress(smdStreamImpl.getId(), downloadPercent);
			prevProgressWidth = progressWidth;
		}

		// Only logs and does not stop monitoring. It logs on every tick from tick 20 onward while
		// the copy has failed.
		if (DiskManagerFileInfoStreamDirect.STATE_ERROR == getState() && monitorTickCount >= DL_STARTUP_TICKS) {
			Logger.logError(getClass(), "Streaming abandoned, download isn't running");
		}
	}

	@Override
	protected void updateETA(StreamEtaProcessor etaProcessor, int stalledOffsetSecs) {
		double currentTimeSecs = getPlayer().getCurrentTimeSecs();
		// Milliseconds to whole seconds, so 5,400,000 ms becomes 5400.
		int durationSecs = (int)(getDuration() / 1000);
		etaProcessor.setEta(file.getETA(currentTimeSecs, durationSecs, stalledOffsetSecs));
	}

	@Override
	protected PairValue<Integer, Long> getAvailableBufferSecsAndSize() {
		double currentTimeSecs = getPlayer().getCurrentTimeSecs();
		long availableBytes = file.getContiguousAvailableBytes(currentTimeSecs);

		int timeLeft;
		// bytes per second; duration is in milliseconds
		long bitRate = file.getLength() * 1000 / getDuration();
		if (bitRate <= 0)
			timeLeft = Integer.MAX_VALUE;
		else
			timeLeft = (int)(availableBytes / bitRate);

		return new PairValue<Integer, Long>(timeLeft, availableBytes);
	}
}
