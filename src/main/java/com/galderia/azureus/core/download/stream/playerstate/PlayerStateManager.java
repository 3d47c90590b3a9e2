/*
 * Holds the player, the downloaded file and the current player state, and drives the state machine
 * one tick at a time. Each tick first checks whether the file has finished downloading, then hands
 * the buffer figures to the current state, which may replace itself through setState. Playability
 * questions are answered by whichever state is current, so the same call gives different rules as
 * the state changes. The machine starts in the not-started state.
 */
package com.galderia.azureus.core.download.stream.playerstate;

import com.galderia.azureus.core.download.stream.AbstractStreamManagerDownload;
import com.galderia.azureus.core.download.stream.eta.IEtaProcessor;
import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.ui.html.zona.VideoPlayer;

import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.ValueHolder;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class PlayerStateManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ru.quasatec.playerManager");

    protected final VideoPlayer player;
    private IPlayerState currentState;
    private final DiskManagerFileInfo file;
    private final AbstractStreamManagerDownload streamManagerDownload;
    /**
     * Latched: once set true it is never reset, so completion handling runs at most once.
     */
    private boolean isFileDownloaded = false;
    private final boolean isTorrent;
    private final long streamStart;
    private final IEtaProcessor etaProcessor;
    private ValueHolder<Boolean> isNewStart = null;

    public PlayerStateManager(boolean isTorrent,
                              VideoPlayer player,
                              DiskManagerFileInfo file,
                              AbstractStreamManagerDownload streamManagerDownload,
                              long streamStart,
                              IEtaProcessor etaProcessor) {
        this.isTorrent = isTorrent;
        this.player = player;
        this.file = file;
        this.streamManagerDownload = streamManagerDownload;
        this.streamStart = streamStart;
        this.etaProcessor = etaProcessor;

        // Every manager begins in the not-started state, which tries to open the player.
        currentState = new PlayerNoStartedState(this);
    }

    public void setState(IPlayerState state) {
        if (LOGGER.isDebugEnabled()) {
            // Null states are logged as <null>; the null is still stored.
            String oldClassSimpleName = (currentState == null) ? "<null>" : currentState.getClass().getSimpleName();
            String newClassSimpleName = (state == null) ? "<null>" : state.getClass().getSimpleName();
            LOGGER.debug(String.format("Set state, old=%s, new=%s", oldClassSimpleName, newClassSimpleName));
        }

        this.currentState = state;
    }

    public void nextTick(int tick, int availableBufSec, long availableBufBytes) throws Throwable {
        // Completion is checked before the state acts, so a state sees the updated downloaded flag
        // on the same tick.
        checkFile();
        currentState.nextTick(tick, availableBufSec, availableBufBytes);
    }

    private void checkFile() {
        // Complete when downloaded bytes equal the file length; a zero-length file counts as
        // complete on the first tick.
        if (!isFileDownloaded() && (file.getLength() == file.getDownloaded())) {
            isFileDownloaded = true;
            onFileDownloaded();
        }
    }

    private void onFileDownloaded() {
        BrowserFunctionInvoker.setPlayerDownloadProgress(streamManagerDownload.getId(), 100.0);
        if (!isTorrent) {
            // For non-torrent streams, all downloads in the global manager are resumed once the
            // file is complete.
            AzureusCoreImpl.getSingleton().getGlobalManager().resumeDownloads();
        }
        player.setDownloadComplete(true);
    }

    public boolean isFileDownloaded() {
        return isFileDownloaded;
    }

    public boolean isPlaybackStarted() {
        return player.isPlaybackStarted();
    }

    public boolean isPlayable() {
        return currentState.isPlayable();
    }

    public VideoPlayer getPlayer() {
        return player;
    }

    public AbstractStreamManagerDownload getStreamManagerDownload() {
        return streamManagerDownload;
    }

    public DiskManagerFileInfo getDiskManagerFileInfo() {
        return file;
    }

    public boolean isTorrent() {
        return isTorrent;
    }

    public long getStreamStart() {
        return streamStart;
    }

    public IEtaProcessor getEtaProcessor() {
        return etaProcessor;
    }

    public boolean isNewStart() {
        // A missing holder or a null value counts as false.
        return isNewStart != null && isNewStart.getValue() != null && isNewStart.getValue();
    }

    public void setIsNewStart(ValueHolder<Boolean> isNewStart) {
        this.isNewStart = isNewStart;
    }
}
