package com.galderia.azureus.ui.html.zona;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.vkontakte.VkontakteRunnable;

/**
 * The page's searches: the type of the last one, and VK calls made for a page.
 */
public class SearchListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(SearchListener.class);

	private static volatile String lastQueryType;

	/**
	 * The type of the search or top the page showed last ("top" for the top pages).
	 */
	public static void setLastQueryType(String type) {
		lastQueryType = type;
	}

	/**
	 * Runs a VK call for the page of pageKey on a thread of its own, off the UI thread; a failure is logged.
	 */
	public static void executeVkontakteRunnable(final String pageKey, final VkontakteRunnable runnable) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (IOException e) {
					LOGGER.error("VK call for page " + pageKey + " failed", e);
				}
			}
		}, "VkontakteRunnable " + pageKey);
		thread.setDaemon(true);
		thread.start();
	}
}
