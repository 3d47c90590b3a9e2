package com.galderia.azureus.core.download.stream.playerstate;

import java.util.Map;

// финальное состояние - все плохо
public class PlayerFailState extends AbstractPlayerState {
    public PlayerFailState(PlayerStateManager manager) {
        super(manager);
    }

    /**
     * This is a final state. Ticks do nothing, and isPlayable is always false, so no tick leaves
     * this state.
     */
    @Override
    public void nextTick(int tick, int availableBufSec, long availableBufBytes) {
        // ну, фейл, и фейл - ничего уже здесь не поможет
    }

    @Override
    public Map<String, Object> getPlayStats() {
        return null;
    }

    @Override
    public boolean isPlayable() {
        return false;
    }
}
