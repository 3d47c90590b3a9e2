/*
 * A top-page state that is created lazily as a single shared instance. Activating it enables the
 * search provider. Open requests are passed to the TopListener singleton.
 */
package com.galderia.azureus.ui.swt.browser.listener.pagelistener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.ui.swt.browser.listener.TopListener;

import ru.normevel.search.zona.ZonaSearchProvider;

public class DefaultTopState implements ITopState {
	private TopListener topListener;

	/**
	 * Double-checked locking: the volatile INSTANCE lets the unlocked first check see a fully
	 * built object, and the lock makes sure only one instance is created.
	 */
	public static ITopState getInstance() {
		if (INSTANCE == null) {
			synchronized (DefaultTopState.class) {
				if (INSTANCE == null) {
					INSTANCE = new DefaultTopState(TopListener.getInstance());
				}
			}
		}
		return INSTANCE;
	}

	private static volatile DefaultTopState INSTANCE;

	@Override
	public void activate() {
		ZonaSearchProvider.getInstance().setEnabled(true);
	}

	private DefaultTopState(TopListener topListener) {
		this.topListener = topListener;
	}

	@Override
	public void open(String url, BrowserMessage message) throws Exception {
		// The url is not used; only the message is forwarded.
		topListener.open(message);
	}

}
