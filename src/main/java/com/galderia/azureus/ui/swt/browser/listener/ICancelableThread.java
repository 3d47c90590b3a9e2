/*
 * Lets a running task be polled for whether it was canceled.
 */
package com.galderia.azureus.ui.swt.browser.listener;

public interface ICancelableThread {
    boolean isCanceled();
}
