/*
 * Default strategy with no tracks: every query returns null, both flags read false and their
 * setters do nothing, so MusicQueueProvider can call it before any page is chosen.
 */
package com.galderia.azureus.ui.swt.browser.musicqueue;

public class NullStrategy implements IQueueStrategy {
	
	public static final NullStrategy INSTANCE = new NullStrategy();

	private NullStrategy() {
		super();
	}
	
	@Override
	public String getNextMusicId(String ident, boolean auto) {
		return null;
	}

	@Override
	public String getPreviousMusicId(String ident) {
		return null;
	}

	@Override
	public void setShuffling(boolean value) {}

	@Override
	public boolean isShuffling() {
		return false;
	}

	@Override
	public void setRepeating(boolean value) {}

	@Override
	public boolean isReapeating() {
		return false;
	}
	
}
