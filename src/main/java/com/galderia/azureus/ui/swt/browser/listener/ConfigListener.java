package com.galderia.azureus.ui.swt.browser.listener;

/**
 * The transfer speeds shown on the page and the speed limit applied to the engine.
 */
public class ConfigListener {

	public void startSpeerTimer() {
		throw new UnsupportedOperationException("issue 13");
	}

	public void setCurrentSpeedLimit() {
		throw new UnsupportedOperationException("issue 13");
	}
}
