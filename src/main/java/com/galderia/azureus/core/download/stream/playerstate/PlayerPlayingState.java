/*
 * Keeps playback running, and pauses it with an ETA reset when the buffer drops below twenty
 * seconds before the file is complete.
 */
package com.galderia.azureus.core.download.stream.playerstate;

import java.util.Map;

// плеер работает, вот и все;
public class PlayerPlayingState extends AbstractPlayerState {
    public static final int MIN_PLAYING_BUF_SEC = 20;

    private int currentAvailableBufSec;

    public PlayerPlayingState(PlayerStateManager manager) {
        super(manager);
    }

    @Override
    public void nextTick(int tick, int availableBufSec, long availableBufBytes) {
        // Stored first because isPlayable, reached through the manager, reads it; e.g. 15 seconds
        // buffered on an incomplete file gives 15 < 20, so playback pauses and the force-paused
        // state takes over.
        currentAvailableBufSec = availableBufSec;

        PlayerStateManager manager = getManager();
        if (manager.isPlaybackStarted() && !manager.isPlayable()) {
            manager.getPlayer().pausePlayback();
            manager.getEtaProcessor().reset();
            manager.setState(new PlayerStartedAndForcePausedState(manager));
        }
    }

    @Override
    public Map<String, Object> getPlayStats() {
        return null;
    }

    @Override
    public boolean isPlayable() {
        return getManager().isFileDownloaded() || currentAvailableBufSec >= MIN_PLAYING_BUF_SEC;
    }
}
