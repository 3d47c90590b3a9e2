/*
 * Singleton that sends next and previous requests to the strategy for the page in view, starting
 * with NullStrategy so queries return null until a page is chosen. For the search strategy it
 * checks each id found against ZonaBrowser's search results and, when the id is absent, promotes
 * the pending id list and asks again.
 */
package com.galderia.azureus.ui.swt.browser.musicqueue;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

public class MusicQueueProvider {
	
	public static final MusicQueueProvider INSTANCE = new MusicQueueProvider();
	
	private IQueueStrategy currentStrategy = NullStrategy.INSTANCE;
	
	private MusicQueueProvider() {
		super();
	}
		
	public void setCurrentStrategy(IQueueStrategy strategy) {
		currentStrategy = strategy;
	}
	
	/**
	 * Page names other than download, music and search leave the current strategy unchanged.
	 */
	public void setCurrentStrategy(String pageName) {
		if ("download".equals(pageName)) {
			DownloadPageStrategy.INSTANCE.init();
			setCurrentStrategy(DownloadPageStrategy.INSTANCE);
		} else if ("music".equals(pageName) || "search".equals(pageName)) {
			setCurrentStrategy(SearchPageStrategy.INSTANCE);
			SearchPageStrategy.INSTANCE.useNextList(); //если первый заход после подгрузки списка
		}
	}

	public IQueueStrategy getCurrentStrategy() {
		return currentStrategy;
	}
	
	/**
	 * Retries only once. If the pending list is empty, useNextList changes nothing and the same id
	 * comes back; if ident is absent from the new list, the strategy yields its first id.
	 */
	public String getNextMusicId(String ident, boolean auto) {
		String nextId = currentStrategy.getNextMusicId(ident, auto);
		//если следущий id не в текущем списке - берем следущую часть списка
		if (nextId != null
				&& ZonaBrowser.getInstance().getSearchResult(nextId) == null
				&& currentStrategy instanceof SearchPageStrategy) {
			((SearchPageStrategy)currentStrategy).useNextList();
			nextId = currentStrategy.getNextMusicId(ident, auto);
		}
		return nextId;
	}

	/**
	 * Applies the same single retry as getNextMusicId to the previous-id query.
	 */
	public String getPreviousMusicId(String ident) {
		String nextId = currentStrategy.getPreviousMusicId(ident);
		//если предыдущий id не в текущем списке - берем следущую часть списка
		if (nextId != null
				&& ZonaBrowser.getInstance().getSearchResult(nextId) == null
				&& currentStrategy instanceof SearchPageStrategy) {
			((SearchPageStrategy)currentStrategy).useNextList();
			nextId = currentStrategy.getPreviousMusicId(ident);
		}
		return nextId;
	}
	
}
