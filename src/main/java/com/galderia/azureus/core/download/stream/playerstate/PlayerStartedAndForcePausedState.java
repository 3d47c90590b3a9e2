package com.galderia.azureus.core.download.stream.playerstate;

import java.util.Map;

// значит плеер был запущен, потом мы померили ETA, оказалось оно большое
// и теперь ставим паузу, что бы файл шуструе скачался
// Может скачался - тогда переходим в PlayerPlayingState
// может перемерили ETA - уж не обижайтесь тоже ставим сюда
public class PlayerStartedAndForcePausedState extends AbstractPlayerState {
    public PlayerStartedAndForcePausedState(PlayerStateManager manager) {
        super(manager);
    }

    @Override
    public void nextTick(int tick, int availableBufSec, long availableBufBytes) {
        PlayerStateManager manager = getManager();
        // Playback resumes on a complete file or an ETA at or below zero. The buffer is not
        // checked here, so the playing state may pause again on the next tick.
        if (manager.isPlaybackStarted() && manager.isPlayable()) {
            manager.getPlayer().resumePlayback();
            manager.setState(new PlayerPlayingState(manager));
        }
    }

    @Override
    public Map<String, Object> getPlayStats() {
        return null;
    }

    @Override
    public boolean isPlayable() {
        PlayerStateManager manager = getManager();
        return manager.isFileDownloaded() || manager.getEtaProcessor().getEta() <= 0;
    }
}
