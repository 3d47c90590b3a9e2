/*
 * Singleton id-list strategy that MusicQueueProvider uses for the music and search pages.
 */
package com.galderia.azureus.ui.swt.browser.musicqueue;

public class SearchPageStrategy extends AbstractIdListStrategy {
	
	public static final SearchPageStrategy INSTANCE = new SearchPageStrategy();

	private SearchPageStrategy() {
		super();
	}

}
