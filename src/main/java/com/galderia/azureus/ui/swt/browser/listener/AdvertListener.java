/*
 * Relays advertisement events from the embedded browser to the player listener that was registered
 * last. Only "flashEvent" messages are read. Their "event" key selects between "adLoaded" and
 * "adError", and "adError" also passes on the "message" text. Other events, and events that arrive
 * while no listener is set, are dropped.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;

import java.util.Map;

import ru.normevel.core.utils.Utils;
import ru.quasatec.advert.IAdvertListener;

public class AdvertListener extends AbstractBrowserMessageListener {
    private static final String LISTENER_ID = "ad";

    /**
     * Each call to setPlayerAdvertListener replaces this field. It may be null, so the handler
     * checks it before every callback.
     */
    private IAdvertListener currentPlayerListener;

    public AdvertListener() {
        super(LISTENER_ID);
    }

    @Override
    public void handleMessage(BrowserMessage message) {
        String operationId = message.getOperationId();
        if("flashEvent".equals(operationId)) {
            Map m = message.getDecodedMap();
            String event = Utils.getString(m, "event");

            if("adLoaded".equals(event)) {
                if (currentPlayerListener!=null)
                    currentPlayerListener.adLoaded();
            } else if ("adError".equals(event)) {
                String err = Utils.getString(m, "message");
                if (currentPlayerListener!=null)
                    currentPlayerListener.adError(err);
            }
        }
    }

    /**
     * Passing null detaches the player, and later ad events are then ignored.
     */
    public void setPlayerAdvertListener(IAdvertListener playerListener) {
        this.currentPlayerListener = playerListener;
    }
}
