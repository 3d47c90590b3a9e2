/*
 * Handles "page" channel messages from the embedded browser. "closeSplash" hides the splash,
 * reports that JavaScript is initialized, starts the speed timer, applies the current speed limit,
 * and then focuses the browser. "open" runs a one-time first-page setup, records the page name and
 * key in static fields that other classes read, and calls the registered IPageListeners. Building
 * an instance overwrites the static INSTANCE, so the last one constructed is returned by
 * getInstance.
 */
package com.galderia.azureus.ui.swt.browser.listener.pagelistener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.InitXMLLoader;
import com.galderia.azureus.ui.html.zona.Splash;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.listener.ConfigListener;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.lanlelin.azureus2.core3.util.FileUtil;

public class PageListener extends AbstractBrowserMessageListener {

    public static final String DEFAULT_LISTENER_ID = "page";
    private static final String OPERATION_OPEN = "open";
    private static final String OPERATION_CLOSE_SPLASH = "closeSplash";
    /**
     * True until the first "open" message has been handled.
     */
    private static boolean firstPage = true;
    private static String currentPage;
    private ZonaBrowser browser;
    private static PageListener INSTANCE;

    public PageListener(ZonaBrowser browser) {
        super(DEFAULT_LISTENER_ID);
        this.browser = browser;
        INSTANCE = this;
    }

    public static PageListener getInstance() {
        return INSTANCE;
    }

    public static String getCurrentPage() {
        return currentPage;
    }

    private static String pageKey;
    public static interface IPageListener {
    	boolean pageLoaded();
    }
    private static List<IPageListener> listeners = new ArrayList<IPageListener>();
    public void handleMessage(BrowserMessage message) {
        String operationId = message.getOperationId();
        if (OPERATION_CLOSE_SPLASH.equals(operationId)) {
            Splash.hide();
            ZonaBrowser.getInstance().onJavaScriptInitialized();
            ConfigListener configListener = ZonaBrowser.getInstance().getConfigListener();
            configListener.startSpeedTimer();
            configListener.setCurrentSpeedLimit();
            // SWT widgets may only be touched on the UI thread, so the focus call is queued to it.
            Display.getDefault().asyncExec(new Runnable() {

                public void run() {
                    ZonaBrowser.getInstance().getBrowser().setFocus();
                }
            });
        } else if (OPERATION_OPEN.equals(operationId)) {
            if (firstPage) {
                try {
                    this.firstPageLoaded();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Cleared even when setup throws, so the setup is attempted only once.
                    firstPage = false;
                }
            }
            Map map = message.getDecodedMap();
            String name = (String) map.get("name");
            // A missing "pageKey" becomes the string "null", not a null reference.
            pageKey = String.valueOf(map.get("pageKey"));
            currentPage = name;
            // A listener whose pageLoaded() returns true is treated as one-shot and removed. The
            // lock is the one addListener and removeListener take.
            synchronized (PageListener.class) {
                for (Iterator<IPageListener> it = listeners.iterator(); it.hasNext();) {
                    IPageListener listener = it.next();
                    if (listener.pageLoaded()) it.remove();
                }
            }
        }
    }

    /**
     * True only while the last opened page name is "download".
     */
    public static boolean isDownloadPageShowing() {
        return "download".equals(currentPage);
    }

    public static boolean isPromoPageShowing() {
        return "iphone".equals(currentPage);
    }

    public static boolean isFirstPageLoaded() {
        return !firstPage;
    }
    
    public static String getPageKey() {
    	return pageKey;
    }
    
    /**
     * Static synchronized, so it takes the same PageListener.class lock as the notification loop
     * in handleMessage.
     */
    public static synchronized void addListener(IPageListener listener) {
    	listeners.add(listener);
    }
    
    public static synchronized void removeListener(IPageListener listener) {
    	listeners.remove(listener);
    }

    private void firstPageLoaded() throws IOException {
        firstPage = false;
        InitXMLLoader.INSTANCE.processAutoplay();
        // Acts as a marker file. It is written at the first page load and marked deleteOnExit, so
        // finding it at this point means the previous run did not end through a normal JVM
        // shutdown.
        File file = FileUtil.getUserFile("running.txt");
        if (file.exists()) {
            browser.setStoppedIncorrectly();
        }
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file));
            out.write("OK!");
            file.deleteOnExit();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs only after the marker has been written; an IOException from writing skips it.
        OpenMyPageListener.updateItemCounters();
    }
}
