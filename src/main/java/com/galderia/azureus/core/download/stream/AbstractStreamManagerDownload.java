/*
 * Holds shared state for a streaming download: its id, URL, preview flag, listener, active
 * transcode job and semaphore, and a volatile cancelled flag. addWatched bumps the play count of
 * the matching search result, saves it, and for non-trailers records the watch on a separate
 * thread. checkPlugin makes sure a plugin is present and operational. If it is missing,
 * checkPlugin installs it, blocks until the install ends, then polls for up to 30 seconds.
 * Cancellation is checked under this object's lock before and after the wait and throws
 * CancelException.
 */
package com.galderia.azureus.core.download.stream;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.core.content.CancelException;
import com.galderia.azureus.core.devices.TranscodeJob;
import com.galderia.azureus.core.download.StreamManagerDownload;
import com.galderia.azureus.core.download.StreamManagerDownloadListener;
import com.galderia.azureus.ui.UIFunctions;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;
import com.galderia.azureus.ui.swt.plugininstall.SimplePluginInstaller;
import com.galderia.azureus.ui.swt.plugininstall.SimplePluginInstallerListener;

import java.net.URL;

import org.lanlelin.azureus2.core3.util.AERunnable;
import org.lanlelin.azureus2.core3.util.AESemaphore;
import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.PluginManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.search.SearchResult;
import ru.normevel.search.zona.ZonaTorrentSearchResult;
import ru.quasatec.i18n.MessageText;

public abstract class AbstractStreamManagerDownload extends AERunnable implements StreamManagerDownload {
    private final static Logger logger = LoggerFactory.getLogger(AbstractStreamManagerDownload.class);
    private String id;
    private URL url;
    private TranscodeJob activeJob;
    private boolean previewMode;
    /**
     * Volatile so loops on other threads, such as a monitor, see a cancel without taking the lock.
     */
    private volatile boolean cancelled = false;
    private StreamManagerDownloadListener listener;
    private AESemaphore activeSemaphore;

    public AbstractStreamManagerDownload(String id, URL url, boolean previewMode, StreamManagerDownloadListener listener) {
        logger.debug("Video starting procedure log: AbstractStreamManagerDownload::AbstractStreamManagerDownload(" +
                "id=" + id +
                ", url=" + url +
                ", previewMode=" + previewMode +
                ", listener=" + listener +
                ")");
        this.id = id;
        this.url = url;
        this.previewMode = previewMode;
        this.listener = listener;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public URL getURL() {
        return url;
    }

    public TranscodeJob getActiveJob() {
        return activeJob;
    }

    public void setActiveJob(TranscodeJob activeJob) {
        this.activeJob = activeJob;
    }

    @Override
    public boolean getPreviewMode() {
        return previewMode;
    }

    @Override
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public StreamManagerDownloadListener getListener() {
        return listener;
    }

    public void setListener(StreamManagerDownloadListener listener) {
        this.listener = listener;
    }

    public AESemaphore getActiveSemaphore() {
        return activeSemaphore;
    }

    public void setActiveSemaphore(AESemaphore activeSemaphore) {
        this.activeSemaphore = activeSemaphore;
    }

    public void addWatched(String id) {
        SearchResult sr = OpenMyPageListener.getSearchResult(id);
        // Only results of the Zona type carry a play count; any other result, or none, leaves
        // everything unchanged.
        if (sr != null && sr instanceof ZonaTorrentSearchResult) {
            ((ZonaTorrentSearchResult) sr).incrementPlayCount();
            OpenMyPageListener.saveFile(sr);
            if (!sr.isTrailer()) {
                // Run on its own thread so addWatched returns without waiting for the record to be
                // added.
                new AEThread2("add-watched-entity") {
                    public void run() {
                        OpenMyPageListener.addWatched(
                                (ZonaTorrentSearchResult) sr);
                    }
                }.start();
            }
        }
    }

    protected PluginInterface checkPlugin(String pluginId, String name) throws Throwable {
        logger.debug("Video starting procedure log: AbstractStreamManagerDownload::checkPlugin(id=" + pluginId + ", name=" + name + ")");
        PluginManager pm = AzureusCoreFactory.getSingleton().getPluginManager();
        PluginInterface qt = pm.getPluginInterfaceByID(pluginId, false);
        if (qt == null) {
            getListener().updateActivity(
                    MessageText.getString("Plugin.downloading", new String[]{name}));
            final Throwable[] error = {null};
            final AESemaphore sem = new AESemaphore("analyserWait");
            // The cancel check and the semaphore registration happen together under this object's
            // lock.
            synchronized (this) {
                if (isCancelled()) {
                    throw new CancelException();
                }
                setActiveSemaphore(sem);
            }
            new SimplePluginInstaller(pluginId, "dlg.install." + pluginId, new UIFunctions.actionListener() {
                public void actionComplete(Object result) {
                    try {
                        // A Boolean result means the install ended without error; any other result
                        // is taken as the failure cause.
                        if (!(result instanceof Boolean)) {
                            error[0] = (Throwable) result;
                        }
                    } finally {
                        sem.release();
                    }
                }
            }, new SimplePluginInstallerListener() {
                private int percentage = 0;

                public void progress(int percentage) {
                    // Progress is only forwarded when the percentage changes, so repeated values
                    // add no activity updates.
                    if (percentage == this.percentage) {
                        return;
                    }
                    listener.updateActivity(
                            MessageText.getString("Plugin.downloading.percent", new String[]{name, (percentage + "%")}));
                    this.percentage = percentage;
                }

                @Override
                public void amount(long kb, long sec, double avg_kb) {
                }

                @Override
                public void finished() {
                }

                @Override
                public void failed(Throwable error) {
                    error.printStackTrace();
                }
            });
            // Blocks until actionComplete releases the semaphore.
            sem.reserve();
            synchronized (this) {
                if (isCancelled()) {
                    throw new CancelException();
                }
                setActiveSemaphore(null);
            }
            // The install error is rethrown only after the semaphore has been cleared.
            if (error[0] != null) {
                throw (error[0]);
            }
            long start = SystemTime.getMonotonousTime();
            getListener().updateActivity(
                    MessageText.getString("Plugin.configuring"));
            while (true) {
                if (isCancelled()) {
                    throw (new CancelException());
                }
                // Polls every 250 ms for up to 30,000 ms, about 120 checks, before timing out.
                if (SystemTime.getMonotonousTime() - start < 30 * 1000) {
                    qt = pm.getPluginInterfaceByID(pluginId, false);
                    if (qt != null && qt.getPluginState().isOperational()) {
                        break;
                    }
                    Thread.sleep(250);
                    continue;
                }
                throw (new Exception("Timeout waiting for " + name + " to initialise"));
            }
        } else if (!qt.getPluginState().isOperational()) {
            // A plugin that is present but not operational fails at once, with no install and no
            // waiting.
            throw (new Exception(name + " not operational"));
        }
        return qt;
    }
}
