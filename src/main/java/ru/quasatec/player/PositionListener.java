package ru.quasatec.player;

/**
 * Position listener for the media player
 * 
 * 
 */
public interface PositionListener {

	/**
	 * Called when position changed
	 * 
	 * @param newPosition
	 *            new position value
	 */
	public void positionChanged(double newPosition);
}
