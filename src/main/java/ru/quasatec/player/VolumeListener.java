package ru.quasatec.player;

/**
 * Volume listener for the media player
 * 
 * 
 */
public interface VolumeListener {

	/**
	 * Called on volume changed
	 * 
	 * @param newVolume
	 *            new volume value
	 * @return true if processed
	 */
	public boolean volumeChanged(int newVolume);
}
