/*
 * Stand-in for the torrent engine's page message listener: the messages whose listener id is its id
 * come to handleMessage, off the UI thread; context is the page it is registered with.
 */
package com.galderia.azureus.core.messenger.browser.listeners;

import com.galderia.azureus.core.messenger.ClientMessageContext;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;

public abstract class AbstractBrowserMessageListener {

	private final String id;

	protected ClientMessageContext context;

	public AbstractBrowserMessageListener(String id) {
		this.id = id;
	}

	public abstract void handleMessage(BrowserMessage message);

	public String getId() {
		return id;
	}

	public void setContext(ClientMessageContext context) {
		this.context = context;
	}
}
