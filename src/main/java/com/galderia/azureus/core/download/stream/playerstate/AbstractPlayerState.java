/*
 * Base for player states, holding the PlayerStateManager they read and switch through, fixed at
 * construction.
 */
package com.galderia.azureus.core.download.stream.playerstate;

public abstract class AbstractPlayerState implements IPlayerState {
    private final PlayerStateManager manager;

    public AbstractPlayerState(PlayerStateManager manager) {
        this.manager = manager;
    }

    public PlayerStateManager getManager() {
        return manager;
    }
}
