/*
 * A factory that builds an IPlayer inside a given parent with options.
 */
package ru.quasatec.player.swt;

import org.eclipse.swt.widgets.Composite;

import ru.quasatec.player.PlayerOptions;

public interface IPlayerCreator {
    IPlayer createPlayer(Composite parent, PlayerOptions options);
}
