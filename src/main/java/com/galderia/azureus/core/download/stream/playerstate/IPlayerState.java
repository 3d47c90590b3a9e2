/*
 * Player state contract: advance per tick, report play stats, and decide whether playback may run.
 */
package com.galderia.azureus.core.download.stream.playerstate;

import java.util.Map;

public interface IPlayerState {
    void nextTick(int tick, int availableBufSec, long availableBufBytes) throws Throwable;

    Map<String, Object> getPlayStats();

    boolean isPlayable();
}
