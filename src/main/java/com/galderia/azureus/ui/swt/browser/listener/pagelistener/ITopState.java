/*
 * A top-page state that handles open requests and can be activated.
 */
package com.galderia.azureus.ui.swt.browser.listener.pagelistener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;

public interface ITopState {

	void open(String url, BrowserMessage message) throws Exception;

	void activate();
}
