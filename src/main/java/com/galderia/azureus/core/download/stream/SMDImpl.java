/*
 * Streams a single file of a torrent held by a DownloadManager. runSupport registers the enhanced
 * download manager under the lock and ensures the media analyser plugin is available. A complete
 * file is played directly: progress is set to 100, the watch is counted, and this stream is
 * cancelled. Otherwise the video player is opened on the partial file with an SMDPlayerListener.
 * Any failure is reported to the listener, followed by a cancel. cancel sets the flag and copies
 * the job, semaphore and enhanced manager under the lock, then removes the job and turns off
 * progressive mode outside it.
 */
package com.galderia.azureus.core.download.stream;

import com.galderia.azureus.core.content.CancelException;
import com.galderia.azureus.core.devices.TranscodeJob;
import com.galderia.azureus.core.download.DownloadManagerEnhancer;
import com.galderia.azureus.core.download.EnhancedDownloadManager;
import com.galderia.azureus.core.download.StreamManagerDownloadListener;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.shells.main.MainWindow;
import com.galderia.azureus.util.PlayUtils;

import java.io.File;
import java.net.URL;

import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.util.AESemaphore;
import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.download.Download;
import org.lanlelin.azureus2.plugins.ipc.IPCException;
import org.lanlelin.azureus2.plugins.torrent.TorrentAttribute;
import org.lanlelin.azureus2.pluginsimpl.local.PluginCoreUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.StringHelper;
import ru.quasatec.platform.PlatformManager;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.stats.StatsManager;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class SMDImpl extends AbstractStreamManagerDownload {
    private final static Logger logger = LoggerFactory.getLogger(SMDImpl.class);
    private final DownloadManager dm;
    private final int file_index;
    /**
     * Zero means no preview-mode change has been accepted yet.
     */
    private long preview_mode_last_change = 0;
    private AESemaphore active_sem;
    private EnhancedDownloadManager activeEnhancedDownloadManager;
    private boolean activeEdmActivated;
    private final TorrentAttribute torrentAttribute;

    public SMDImpl(DownloadManager dm,
                   int file_index,
                   URL url,
                   String id,
                   boolean previewMode,
                   StreamManagerDownloadListener listener, TorrentAttribute torrentAttribute) {
        super(id,
                url,
                previewMode,
                listener);
        logger.debug("Video starting procedure log: SMDImpl::SMDImpl(" +
                "dm=" + dm + "{" +
                "saveLocation=" + dm.getSaveLocation() +
                "}, file_index=" + file_index +
                ", url=" + url +
                ", id=" + id +
                ", previewMode=" + previewMode +
                ", listener=" + listener +
                ", torrentAttribute=" + torrentAttribute +
                ")");
        this.dm = dm;
        this.file_index = file_index;
        this.torrentAttribute = torrentAttribute;
    }

    public DownloadManager getDownload() {
        return (dm);
    }

    public int getFileIndex() {
        return (file_index);
    }

    public void setPreviewMode(boolean previewMode) {
        long now = SystemTime.getMonotonousTime();
        // Changes within 500 ms of the last accepted one are dropped; for example, changes at 1000
        // and 1300 keep only the first, while one at 1600 is accepted.
        if (preview_mode_last_change == 0 || now - preview_mode_last_change > 500) {
            preview_mode_last_change = now;
            super.setPreviewMode(previewMode);
        }
    }

    public void runSupport() {
        try {

            logger.debug("Video starting procedure log: SMDImpl::runSupport()");

            synchronized (SMDImpl.this) {
                if (isCancelled()) {

                    throw (new CancelException());
                }
                // Set under the same lock as the cancel check, so either cancel sees this manager
                // or the run stops first.
                setActiveEnhancedDownloadManager(DownloadManagerEnhancer.getSingleton().getEnhancedDownload(dm));
            }

            Download download = PluginCoreUtils.wrap(dm);

            DiskManagerFileInfo info = download.getDiskManagerFileInfo(file_index);

            // Throws if the plugin cannot be made operational, which sends control to the catch
            // below.
            checkPlugin("ztranscode", "media analyser");

            boolean finished = info.getDownloaded() == info.getLength();

            if (finished) {
                // the file is already complete, so play it directly
                BrowserFunctionInvoker.setPlayerDownloadProgress(getId(), 100);

                File file = new File(info.getDownload().getSavePath());

                MainWindow.playVideo(customizeUrl(info), file.getParentFile(),
                        getId(), null, true);


                addWatched(getId());

                StatsManager.statIncrement("VIDEO_PLAYBACK_STARTED_DONE");

                // Cancelling after a direct play releases this stream's job and progressive mode,
                // since the player no longer needs them.
                cancel();

                return;
            }

            final ZonaBrowser zb = ZonaBrowser.getInstance();

            zb.getVideoPlayer().createPlayer(
                    info.getFile(true).getAbsolutePath(), getId(), true,
                    new SMDPlayerListener(SMDImpl.this, download, info, getListener()));

        } catch (Throwable e) {

            try {
                getListener().failed(e);
            } finally {
                // In finally so the stream is cancelled even if the listener's failed callback
                // throws.
                cancel();
            }
        }
    }

    /**
     * Returns a path or URL chosen in order: the plain absolute path if it is ASCII, the platform
     * short path if that is ASCII, then a UPnP content URL, falling back to the plain path.
     */
    private synchronized String customizeUrl(DiskManagerFileInfo info) {
        String playUrl = info.getFile(true).getAbsolutePath();
        if (StringHelper.isUSASCII(playUrl)) {
            return playUrl;
        }

        try {
            PlatformManager platform = PlatformManagerFactory.getPlatformManager();
            if (platform != null) {
                // A null platform, a non-ASCII short path or any throwable falls through to the
                // UPnP attempt.
                String shortPath = platform.getShortPathName(playUrl);
                if (StringHelper.isUSASCII(shortPath)) {
                    return shortPath;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            Object result = PlayUtils.getUPnPPluginInterface().getIPC().invoke("getContentURL", new Object[]{info});
            // A null IPC result falls back to the original absolute path.
            if (result == null) {
                return playUrl;
            }
            return result.toString();
        } catch (IPCException e1) {

            e1.printStackTrace();
        }
        return playUrl;
    }

    public void cancel() {
        TranscodeJob j;
        EnhancedDownloadManager activeEnhancedDownloadManager;
        // Copied under the lock so that the slower job removal and progressive-mode calls run
        // without holding it.
        final boolean activeEdmActivated;
        synchronized (SMDImpl.this) {
            setCancelled(true);
            j = getActiveJob();
            if (active_sem != null) {
                active_sem.releaseForever();
            }
            activeEnhancedDownloadManager = getActiveEnhancedDownloadManager();
            activeEdmActivated = isActiveEdmActivated();
        }
        if (j != null) {
            j.removeForce();
        }
        if (activeEnhancedDownloadManager != null) {
            // An activated manager has progressive mode switched off; otherwise only its
            // preparation is undone.
            if (activeEdmActivated) {
                activeEnhancedDownloadManager.setProgressiveMode(false);
            } else {
                activeEnhancedDownloadManager.prepareForProgressiveMode(false);
            }
        }
    }

    public TorrentAttribute getTorrentAttribute() {
        return torrentAttribute;
    }

    public EnhancedDownloadManager getActiveEnhancedDownloadManager() {
        return activeEnhancedDownloadManager;
    }

    public void setActiveEnhancedDownloadManager(EnhancedDownloadManager activeEnhancedDownloadManager) {
        this.activeEnhancedDownloadManager = activeEnhancedDownloadManager;
    }

    public DownloadManager getDownloadManager() {
        return dm;
    }

    public boolean isActiveEdmActivated() {
        return activeEdmActivated;
    }

    public void setActiveEdmActivated(boolean activeEdmActivated) {
        this.activeEdmActivated = activeEdmActivated;
    }
}
