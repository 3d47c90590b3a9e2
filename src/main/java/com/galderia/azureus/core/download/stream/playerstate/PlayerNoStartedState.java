/*
 * Tries to start playback once the current state allows it, then moves the manager to the playing
 * or fail state. Each tick first checks the manager's playability rule, which while this state is
 * current is its own: the file is fully downloaded or the ETA processor reports zero or less.
 * Local file URLs go straight to the main window player. Other URLs are opened through the
 * manager's player with up to three attempts, each polled until playback starts, followed by
 * subtitle lookup and loading-time statistics. The method blocks the calling thread while it
 * waits.
 */
package com.galderia.azureus.core.download.stream.playerstate;

import com.galderia.azureus.core.download.stream.AbstractStreamManagerDownload;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.shells.main.MainWindow;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.plugins.download.DownloadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.tools.FileHelper;
import ru.normevel.core.utils.ExceptionHelper;
import ru.normevel.core.utils.StringHelper;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.player.IMediaPlayer;
import ru.quasatec.stats.StatsManager;
import ru.quasatec.utils.ExternalResourceManager;

// пытаемся запустить воспроизведение
// стартуем на каждом tick'е, если можем запустить
public class PlayerNoStartedState extends AbstractPlayerState {

    private static final Logger LOG = LoggerFactory.getLogger(PlayerNoStartedState.class);

    public PlayerNoStartedState(PlayerStateManager manager) {
        super(manager);
    }

    /**
     * Number of open attempts; the loop test tries++ < 3 runs the body with tries equal to 1, 2
     * and 3.
     */
    final int PLAYER_OPEN_MAX_TRIES = 3;
    /**
     * Per-attempt wait in milliseconds, polled in 200 ms steps, so at most 150 sleeps per attempt
     * and about 90 seconds over three attempts.
     */
    final int PLAYER_OPEN_TIMEOUT = 30 * 1000;

    @Override
    public void nextTick(int tick, int availableBufSec, long availableBufBytes) throws Throwable {
        PlayerStateManager manager = getManager();
        // Nothing happens until this state's rule holds; the manager delegates isPlayable to the
        // current state.
        if (!manager.isPlayable()) return;

        AbstractStreamManagerDownload streamManagerDownload = manager.getStreamManagerDownload();
        // The download listener is told it is ready before either playback branch, the local file
        // one included.
        streamManagerDownload.getListener().ready();
        URL url = streamManagerDownload.getURL();

        // Local file: plays the file's absolute path directly and returns before the retry loop,
        // so no playback statistics are recorded here.
        if ( url.getProtocol().equals( "file") ){
            // We don't prepare subs for the local files, so just play it
            MainWindow.playVideo(
                    manager.getDiskManagerFileInfo().getFile(true).getAbsolutePath(),
                    streamManagerDownload.getId(),
                    null,
                    manager.isTorrent()
            );

            // Only torrents are marked as watched in this branch.
            if (manager.isTorrent()) {
                streamManagerDownload.addWatched(streamManagerDownload.getId());
            }
            return;
        }

        File savedDirectory = null;
        // Subtitles are looked up in the parent of this path; if the save path cannot be read, the
        // file itself is used, so its own folder is searched instead.
        try {
            savedDirectory = new File(manager.getDiskManagerFileInfo().getDownload().getSavePath());
        } catch (DownloadException e) {
            savedDirectory = manager.getDiskManagerFileInfo().getFile(true);
        }

        // We have an online media. Check subtitles.

        int tries = 0;
        while (tries++ < PLAYER_OPEN_MAX_TRIES) {

            String ext = FileHelper.getExtension(url.toExternalForm());

            // URLs whose extension is exactly ts are opened with a fixed player string; all others
            // get the parent of the saved directory.
            if (!StringHelper.isEmpty(ext) && ext.equals("ts")) {
                manager.getPlayer().startPlayback(url, "zvlcj");
            } else {
                manager.getPlayer().startPlayback(url, savedDirectory.getParentFile());
            }

            long startTime = 0;
            // Polls the player's started flag every 200 ms until it reports started or 30000 ms
            // have been counted; sleep time is summed, not measured, so real waiting can run
            // longer.
            while(startTime < PLAYER_OPEN_TIMEOUT && !manager.isPlaybackStarted()) {
                Thread.sleep(200);
                startTime += 200;
            }

            // A failed attempt is reported and the loop opens the URL again.
            if (!manager.isPlaybackStarted()) {
                System.err.println("Playback start failed: retry " + tries);
            } else {
                // Subtitles are only added when a current media player exists; without one the
                // state still moves to playing.
                IMediaPlayer mediaPlayer = ZonaBrowser.getInstance().getCurrentMediaPlayer();
                if (mediaPlayer != null) {
                    // Try to find subtitles
                    try {
                        LOG.info("Try adding external subtitles to player");
                        // Failures in subtitle search go to the exception helper and do not stop
                        // the move to the playing state.
                        List<File> foundSubtitles = ExternalResourceManager.getInstance()
                                .detectSubtitles(manager.getDiskManagerFileInfo().getFile(), savedDirectory.getParentFile(),
                                        false);
                        StringBuilder stringForTorrentSubs = new StringBuilder("");
                        for (File subtitle : foundSubtitles) {
                            LOG.info("Found external subtitle: " + subtitle);
                            String absolutePath = subtitle.getPath();
                            mediaPlayer.addExternalSubtitle(absolutePath);
                            // Paths are joined with semicolons, e.g. a.srt and b.srt give
                            // a.srt;b.srt; and the trailing separator is then cut to a.srt;b.srt,
                            // while no subtitles leave the string empty.
                            stringForTorrentSubs.append(absolutePath).append(";");
                        }
                        if (stringForTorrentSubs.length() > 0) {
                            stringForTorrentSubs.setLength(stringForTorrentSubs.length() - 1);
                        }

                        // Storing the joined paths under recordedSubs is skipped when the stream
                        // has no download manager.
                        DownloadManager downloadManager = streamManagerDownload.getDownload();
                        if (downloadManager != null) {
                            downloadManager.setUserData("recordedSubs", stringForTorrentSubs.toString());
                        }
                    } catch (Throwable e) {
                        ExceptionHelper.handleThrowable(e);
                    }
                }

                // Leaves the loop on success; the state is switched before statistics are
                // recorded.
                manager.setState(new PlayerPlayingState(manager));
                break;
            }
        }

        // All three attempts failed: the player is stopped, the state becomes final failure, and
        // the caller gets an exception with a localized message.
        if (!manager.isPlaybackStarted()) {
            manager.getPlayer().stop();
            manager.setState(new PlayerFailState(manager));
            throw new Exception(MessageText.getString("AbstractMonitor.error.PlaybackFailed"));
        }

        // Loading time is this moment minus the manager's stream start, e.g. a start of 10000 and
        // now 14500 give 4500 ms.
        long streamStartTime = SystemTime.getMonotonousTime();

        if (manager.isTorrent()) {
            StatsManager.statIncrement("VIDEO_PLAYBACK_STARTED_TORRENT");
            // Torrent loading time is only recorded for a new start, while online loading time is
            // always recorded.
            if (manager.isNewStart()) {
                StatsManager.addTorrentLoadingTimeInMillis(manager.getStreamManagerDownload().getId(), streamStartTime - manager.getStreamStart());
            }
            streamManagerDownload.addWatched(streamManagerDownload.getId());
        } else {
            StatsManager.statIncrement("VIDEO_PLAYBACK_STARTED_ONLINE");
            StatsManager.addOnlineLoadingTimeInMillis(streamStartTime - manager.getStreamStart());
        }
    }

    @Override
    public Map<String, Object> getPlayStats() {
        return null;
    }

    @Override
    public boolean isPlayable() {
        PlayerStateManager manager = getManager();
        // Ready when the whole file is downloaded or the ETA estimate is zero or below, e.g. an
        // ETA of 12 on a partial file keeps waiting.
        return manager.isFileDownloaded() || manager.getEtaProcessor().getEta() <= 0;
    }
}
