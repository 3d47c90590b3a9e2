/*
 * Drives streaming playback on a background thread while the file is still downloading. Every 250
 * ms it has the subclass refresh the ETA and buffer estimate and run its per-tick work. It then
 * feeds the buffer figures to a PlayerStateManager and reports stats to the download's listener.
 * Every fourth tick it builds a stats map and sends it to the player, either as play stats or as a
 * buffering notice, depending on whether the state manager judges the stream playable. The loop
 * ends on cancellation or when the player reports itself inactive. Any throwable goes to the
 * listener's failed callback, and the ETA processor is disposed in every case.
 */
package com.galderia.azureus.core.download.stream;

import com.galderia.azureus.core.download.stream.eta.IEtaProcessor;
import com.galderia.azureus.core.download.stream.playerstate.PlayerStateManager;
import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;

import java.util.HashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.core3.util.DisplayFormatters;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.download.DownloadStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.search.SearchResult;
import ru.normevel.search.zona.ZonaTorrentSearchResult;
import ru.quasatec.i18n.MessageText;

/**
 * E is the ETA processor type: one is created per run by createEtaProcessor and handed back to
 * updateETA on each tick.
 */
public abstract class AbstractMonitor<E extends IEtaProcessor> extends AEThread2 {
    private final static Logger logger = LoggerFactory.getLogger(AbstractMonitor.class);
    /**
     * Tick length in milliseconds, used as the sleep between loop passes.
     */
    final int TIMER_PERIOD = 250;
    final int PLAY_STATS_PERIOD = 1000;
    /**
     * 1000 / 250 = 4, so play stats are sent on every fourth tick.
     */
    final int PLAY_STATS_TICKS = PLAY_STATS_PERIOD / TIMER_PERIOD;
    final int DL_STARTUP_PERIOD = 5000;
    /**
     * 5000 / 250 = 20 ticks.
     */
    final int DL_STARTUP_TICKS = DL_STARTUP_PERIOD / TIMER_PERIOD;
    private final AbstractStreamManagerDownload abstractStreamManagerDownload;
    protected final VideoPlayer player;
    private final long streamStart;
    /**
     * Treated as milliseconds by secToByte, which divides it by 1000 to get seconds.
     */
    private final long duration;
    private final long bytesPerSec;
    private final DiskManagerFileInfo file;

    public AbstractMonitor(AbstractStreamManagerDownload abstractStreamManagerDownload,
                           VideoPlayer player,
                           long streamStart,
                           long duration,
                           long bytesPerSec,
                           DiskManagerFileInfo file) {
        super("streamMon");
        logger.debug("Video starting procedure log: AbstractMonitor::AbstractMonitor(" +
                "abstractStreamManagerDownload=" + abstractStreamManagerDownload +
                ", player=" + player +
                ", streamStart=" + streamStart +
                ", duration=" + duration +
                ", bytes_per_sec=" + bytesPerSec +
                ", file=" + file);
        this.abstractStreamManagerDownload = abstractStreamManagerDownload;
        this.player = player;
        this.streamStart = streamStart;
        this.duration = duration;
        this.bytesPerSec = bytesPerSec;
        this.file = file;
    }

    @Override
    public void run() {
        logger.debug("Video starting procedure log: AbstractMonitor::run()");
        // True only when the concrete monitor is an SMDMonitor; the flag is passed on to the state
        // manager.
        boolean isSmd = this instanceof SMDMonitor;
        E etaProcessor = createEtaProcessor();
        ValueHolder<Boolean> isNewStartVH = new ValueHolder<Boolean>();
        PlayerStateManager playerStateManager = new PlayerStateManager(
                isSmd,
                player,
                file,
                abstractStreamManagerDownload,
                streamStart,
                etaProcessor);
        // The holder is given to the state manager before it has a value, so the value settled
        // below is shared with it; it is only computed here if it is still null afterwards.
        playerStateManager.setIsNewStart(isNewStartVH);
        try {
            if (isNewStartVH.getValue() == null) {
                SearchResult searchResult = OpenMyPageListener.getSearchResult(abstractStreamManagerDownload.getId());
                // A search result with a play count of zero counts as a new start. Otherwise a
                // file under 1% downloaded does: for example, 5 MB of 700 MB is about 0.7%, so
                // that is a new start. A zero-length file with nothing downloaded gives NaN, which
                // compares false, so it is not a new start.
                if (searchResult != null && searchResult instanceof ZonaTorrentSearchResult) {
                    isNewStartVH.setValue(((ZonaTorrentSearchResult) searchResult).getPlayCount() == 0);
                } else {
                    isNewStartVH.setValue(((double) file.getDownloaded() / (double) file.getLength()) < 0.01);
                }
            }

            int tick = 0;
            // Fixed at 60 for the whole run and passed to both updateETA and updateStats on each
            // tick.
            int futureSecs = 60;
            while (true) {

                // Checked at the top of each tick, so a cancel takes effect within one sleep plus
                // one tick of work; the return still runs the finally block.
                if (abstractStreamManagerDownload.isCancelled()) {

                    return;
                }

                tick++;

                updateETA(etaProcessor, futureSecs);

                // Read once per tick so the state manager and the listener both receive the same
                // buffer seconds and bytes.
                PairValue<Integer, Long> availableBufferSecsAndSize = getAvailableBufferSecsAndSize();

                processOneTick(tick);

                playerStateManager.nextTick(tick,
                        availableBufferSecsAndSize.getFirstValue(),
                        availableBufferSecsAndSize.getSecondValue());

                abstractStreamManagerDownload.getListener().updateStats(etaProcessor.getEta(),
                        availableBufferSecsAndSize.getFirstValue(),
                        availableBufferSecsAndSize.getSecondValue(),
                        futureSecs);

                // With 4 ticks per period, stats go out on ticks 4, 8, 12 and so on, once per
                // second.
                if (tick % PLAY_STATS_TICKS == 0) {

                    Map<String, Object> stats = new HashMap<String, Object>();

                    // A 20-second extra look-ahead, so 80 seconds' worth of bytes are discounted
                    // from the downloaded count.
                    stats.put("downloadedPercent", getDownloadPercent(20));

                    int etaSeconds = etaProcessor.getEta();

                    DownloadManager download = abstractStreamManagerDownload.getDownload();
                    if (download != null) {

                        long dlm_eta = download.getStats().getETA();

                        // The smaller of the two estimates is kept; for example, a processor ETA
                        // of 120 and a download-manager ETA of 45 gives 45.
                        if (dlm_eta < etaSeconds) {

                            etaSeconds = (int) dlm_eta;
                        }
                    }

                    stats.put("eta", etaSeconds);

                    // With no download or a zero receive rate, speed is sent as an empty string.
                    long xfer_rate = download == null ? 0L : download.getStats().getDataReceiveRate();

                    stats.put("speed",
                            xfer_rate > 0L ? DisplayFormatters.formatByteCountToKiBEtcPerSec(xfer_rate) : "");

                    addCustomPlayStatus(stats);

                    if (playerStateManager.isPlayable()) {

                        player.playStats(stats);
                    } else {
                        stats.put("state", new Integer(2));   // buffering

                        Boolean is_paused = null;

                        if (download != null) {

                            is_paused = (Boolean) download.getUserData("paused");
                        }

                        // A zero download average is reported as a connection problem.
                        if (getDownloadStats().getDownloadAverage() == 0L) {

                            stats.put("paused_msg", MessageText.getString("player.message.connection"));
                        }

                        // Evaluated after the connection check, so a user pause overwrites the
                        // connection message when both apply.
                        if (is_paused != null && is_paused) {

                            stats.put("paused_msg", MessageText.getString("player.message.paused"));
                        }

                        player.bufferingPlayback(stats);
                    }
                }

                // An interrupt during the sleep is caught by the outer handler and reported as a
                // failure.
                Thread.sleep(TIMER_PERIOD);

                try {
                    if (!player.isActive()) {

                        // player killed

                        abstractStreamManagerDownload.cancel();

                        // Leaving the loop after cancelling still runs the finally block, which
                        // disposes the processor.
                        break;
                    }
                } catch (Throwable e) {
                    // ignore and keep monitoring
                }
            }
        } catch (Throwable e) {

            // Catches throwables from the subclass hooks as well as from the loop itself.
            abstractStreamManagerDownload.getListener().failed(e);
        } finally {
            etaProcessor.dispose();
        }
    }

    protected abstract long getDownloaded();

    protected abstract DownloadStats getDownloadStats();

    protected abstract int getState();

    protected abstract long getFileLength();

    protected abstract void addCustomPlayStatus(Map<String, Object> status);

    /**
     * Receives the running tick count, which starts at 1.
     */
    protected abstract void processOneTick(int tick) throws Exception;

    protected abstract void updateETA(E eta_processor, int future_secs);

    /**
     * Returns the buffered playback seconds first and the buffered byte count second.
     */
    protected abstract PairValue<Integer, Long> getAvailableBufferSecsAndSize();

    protected abstract E createEtaProcessor();

    public AbstractStreamManagerDownload getStreamManagerDownload() {
        return abstractStreamManagerDownload;
    }

    public long getDuration() {
        return duration;
    }

    public long getBytesPerSec() {
        return bytesPerSec;
    }

    public VideoPlayer getPlayer() {
        return player;
    }

    /**
     * Derives an average byte rate from the file length over the duration in seconds. For example,
     * 700,000,000 bytes over 7,000,000 ms gives 100,000 B/s, so 80 seconds is 8,000,000 bytes. A
     * zero duration gives a rate of 0 and so 0 bytes.
     */
    private long secToByte(int sec) {

        double duration = getDuration() / 1000F;

        double bytesPerSecond = duration == 0 ? 0 : file.getLength()
                / duration;

        return (long) bytesPerSecond * sec;
    }

    /**
     * A complete file returns 100. Otherwise the look-ahead bytes for 60 + extra_look_secs are
     * subtracted from the subclass's downloaded count, clamped at zero, and divided by the length.
     * For example, 350 MB downloaded of 700 MB, less 8 MB of look-ahead, gives about 48.9%.
     */
    protected double getDownloadPercent(int extra_look_secs) {

        if (file.getLength() == file.getDownloaded()) {

            return 100;
        }

        return Math.max((double) getDownloaded() - secToByte(60 + extra_look_secs), 0)
                / file.getLength() * 100;
    }
}
