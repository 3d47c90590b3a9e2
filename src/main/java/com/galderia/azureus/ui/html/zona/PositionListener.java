package com.galderia.azureus.ui.html.zona;

/**
 * Callback for player position changes; the return value reports whether it was handled.
 */
public interface PositionListener {
	/**
	 * изменена позиция плеера.
	 * 
	 * @param position
	 * @return true если позиция обработана
	 */
	public boolean positionChanged(float position);
}
