/*
 * Idle state: ticks do nothing, and playability still follows the download-complete or zero-ETA
 * rule.
 */
package com.galderia.azureus.core.download.stream.playerstate;

import java.util.Map;

public class PlayerStopState extends AbstractPlayerState {
    public PlayerStopState(PlayerStateManager manager) {
        super(manager);
    }

    @Override
    public void nextTick(int tick, int availableBufSec, long availableBufBytes) {
        // Stop, и не смотрит на других.
    }

    @Override
    public Map<String, Object> getPlayStats() {
        return null;
    }

    @Override
    public boolean isPlayable() {
        PlayerStateManager manager = getManager();
        // An ETA of zero or less, or a complete file, makes it playable; e.g. ETA 5 on a partial
        // file gives false.
        return manager.isFileDownloaded() || (manager.getEtaProcessor().getEta() <= 0);
    }
}
