/*
 * Stand-in for the torrent engine's page messenger over the SWT Browser. The page sends a message by
 * loading, in a new hidden iframe, the URL
 *   browser-message:<listener id>/<operation id>?<encodeURIComponent(JSON object of the parameters)>
 * which this context cancels, decodes (numbers as Long or Double, objects as Map, arrays as a List
 * whose toString is its JSON text) and hands, on a thread of its own, to the listener with that id.
 * executeInBrowser runs script in the page on the UI thread, from any thread. A navigation to a magnet
 * link is cancelled and its torrent opened (TorrentOpener) for download.
 */
package com.galderia.azureus.core.messenger;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Display;
import org.lanlelin.azureus2.ui.swt.mainwindow.OpenContext;
import org.lanlelin.azureus2.ui.swt.mainwindow.TorrentOpener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;

import ru.normevel.core.utils.JSON;

public class ClientMessageContext {

	public static final String MESSAGE_SCHEME = "browser-message:";

	private static final Logger LOGGER = LoggerFactory.getLogger(ClientMessageContext.class);

	private final Browser browser;
	private final Map<String, AbstractBrowserMessageListener> listeners = new ConcurrentHashMap<>();

	public ClientMessageContext(Browser browser) {
		this.browser = browser;
		browser.addLocationListener(new LocationAdapter() {
			@Override
			public void changing(LocationEvent event) {
				if (event.location != null && event.location.startsWith(MESSAGE_SCHEME)) {
					event.doit = false;
					dispatch(event.location.substring(MESSAGE_SCHEME.length()));
				} else if (event.location != null && event.location.startsWith("magnet:")) {
					event.doit = false;
					TorrentOpener.openTorrent(event.location, null, null, OpenContext.create(false));
				}
			}
		});
	}

	public void addMessageListener(AbstractBrowserMessageListener listener) {
		listener.setContext(this);
		listeners.put(listener.getId(), listener);
	}

	public void executeInBrowser(final String script) {
		Display display = browser.isDisposed() ? null : browser.getDisplay();
		if (display == null || display.isDisposed()) {
			LOGGER.warn("page gone, not run: {}", script);
			return;
		}
		Runnable run = () -> {
			if (!browser.isDisposed()) {
				browser.execute(script);
			}
		};
		if (display.getThread() == Thread.currentThread()) {
			run.run();
		} else {
			display.asyncExec(run);
		}
	}

	/** "listener/operation?params": unknown listeners and undecodable messages are logged and dropped. */
	@SuppressWarnings("unchecked")
	private void dispatch(String message) {
		final BrowserMessage decoded;
		try {
			int slash = message.indexOf('/');
			int query = message.indexOf('?', slash);
			String params = query < 0 ? "" : URLDecoder.decode(message.substring(query + 1), StandardCharsets.UTF_8);
			Object map = params.isEmpty() ? null : toMessageValue(JSON.parse(params));
			decoded = new BrowserMessage(message.substring(0, slash), message.substring(slash + 1, query < 0 ? message.length() : query),
					map instanceof Map ? (Map<String, Object>) map : new LinkedHashMap<>());
		} catch (RuntimeException e) {
			LOGGER.warn("bad page message " + message, e);
			return;
		}
		final AbstractBrowserMessageListener listener = listeners.get(decoded.getListenerId());
		if (listener == null) {
			LOGGER.warn("no listener for page message {}", decoded);
			return;
		}
		Thread thread = new Thread(() -> {
			try {
				listener.handleMessage(decoded);
			} catch (Throwable e) {
				LOGGER.error("page message " + decoded + " failed", e);
			}
		}, "Browser message " + decoded.getListenerId());
		thread.setDaemon(true);
		thread.start();
	}

	/** JSON.parse's arrays become lists that print as JSON, in maps and lists alike. */
	@SuppressWarnings("unchecked")
	private static Object toMessageValue(Object value) {
		if (value instanceof Object[]) {
			JSONList list = new JSONList();
			for (Object item : (Object[]) value) {
				list.add(toMessageValue(item));
			}
			return list;
		}
		if (value instanceof Map) {
			((Map<String, Object>) value).replaceAll((key, item) -> toMessageValue(item));
		}
		return value;
	}

	private static class JSONList extends ArrayList<Object> {
		@Override
		public String toString() {
			return JSON.toString(this);
		}
	}
}
