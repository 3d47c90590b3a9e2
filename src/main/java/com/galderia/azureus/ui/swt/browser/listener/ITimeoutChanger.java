/*
 * Maps a time delta to a timeout value, returned as an int.
 */
package com.galderia.azureus.ui.swt.browser.listener;

public interface ITimeoutChanger {
    int change(int timeDelta);
}
