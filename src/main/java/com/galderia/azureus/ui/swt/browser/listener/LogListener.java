/*
 * Prints log lines sent by the embedded browser's scripts to standard output, with the message
 * time and text.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;

import java.util.Date;
import java.util.Map;

public class LogListener extends AbstractBrowserMessageListener {
    public static final String VIDEO_STARTING_LOG_MSG = "Video starting procedure log: ";

    private static final String LISTENER_ID = "log";
    /**
     * The flag is constant true, so every message is printed.
     */
    private static final boolean LOG_ENABLE = true;

    public LogListener() {
        super(LISTENER_ID);
    }

    @Override
    public synchronized void handleMessage(BrowserMessage message) {
        Map m = message.getDecodedMap();
        // "time" must be a Long holding epoch milliseconds. If it is missing, unboxing fails; if
        // it has another type, the cast fails.
        Date d = new Date((Long)m.get("time"));
        String msg = (String)m.get("message");
        if(LOG_ENABLE) {
            System.out.println("JS LOG: " + d + " " + msg);
        }
    }
}
