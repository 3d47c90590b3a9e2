package com.galderia.azureus.ui.html.zona;

/**
 * Callback for playback changes: true when playback starts, false when it ends.
 */
public interface PlayPauseListener {
	/**
	 * Вызывается при смене состояния воспроизведения.
	 * 
	 * @param start
	 *            - true если начался просмоторщик, false если он закончился
	 */
	public void stateChanged(boolean start);
}
