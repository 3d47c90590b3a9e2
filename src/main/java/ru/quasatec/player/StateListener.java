package ru.quasatec.player;

/**
 * State listener for the media player
 *
 */
public interface StateListener {
	
	/**
	 * @return true if it has been processed
	 */
	public boolean stateChanged(MediaPlaybackState state);
}
