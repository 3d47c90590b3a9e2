/*
 * The auto flag of getNextMusicId marks an automatic advance, under which the list-based
 * implementations replay the id when repeating and stop at the list's end.
 */
package com.galderia.azureus.ui.swt.browser.musicqueue;

/**
 * Стратегия выбора следующего и предыдущего трека
 */
public interface IQueueStrategy {

	String getNextMusicId(String ident, boolean auto);
	
	String getPreviousMusicId(String ident);
	
	void setShuffling(boolean value);
	
	boolean isShuffling();
	
	void setRepeating(boolean value);

	boolean isReapeating();

}
