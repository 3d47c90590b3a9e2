/*
 * Sets up playback once a video player exists. It reads the media's duration and frame size
 * through a transcode job and passes them to the player as metadata. It then derives an average
 * byte rate from the file length and starts an SMDStreamMonitor. Progress goes to the caller's
 * listener through a wrapper that also drives the player. The cancel checks and the active job and
 * semaphore are all kept on the SMDStreamImpl under its own lock, and any failure is reported to
 * the caller's listener and then cancels the stream.
 */
package com.galderia.azureus.core.download.stream;

import com.galderia.azureus.core.content.CancelException;
import com.galderia.azureus.core.devices.TranscodeJob;
import com.galderia.azureus.core.download.StreamManager;
import com.galderia.azureus.core.download.StreamManagerDownloadListener;
import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.ui.html.zona.VideoPlayer;

import java.util.HashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.AESemaphore;
import org.lanlelin.azureus2.core3.util.DisplayFormatters;
import org.lanlelin.azureus2.core3.util.SystemTime;

import ru.normevel.core.utils.ExceptionHelper;
import ru.quasatec.i18n.TimeFormatter;

public class SMDStreamPlayerListener extends AbstractPlayerListener {

    private StreamManagerDownloadListener originalListener;
    private final SMDStreamImpl smdStreamImpl;
    /**
     * Monotonic time taken when this listener is constructed and handed to the monitor, so stream
     * timing counts from that moment.
     */
    final long streamStart;


    public SMDStreamPlayerListener(StreamManagerDownloadListener originalListener, SMDStreamImpl smdStreamImpl) {
        this.originalListener = originalListener;
        this.smdStreamImpl = smdStreamImpl;
        this.streamStart = SystemTime.getMonotonousTime();
    }

    @Override
    public void playerCreated(VideoPlayer player) {
        try {
            // From here on, progress and failures go through the wrapper, which on failure also
            // tells the player and cancels the download.
            StreamManagerDownloadListener listener = new StreamManagerDownloadListenerWrapper(originalListener, smdStreamImpl, player);
            smdStreamImpl.setListener(listener);

            AzureusCoreImpl.getSingleton().getGlobalManager().pauseDownloads();

            Long duration = null;
            Long width = null;
            Long height = null;

            if (duration == null) {
                try {
                    TranscodeJob job = StreamManager.getTranscodeJob(
                            player,
                            new HashMap(),
                            listener,
                            smdStreamImpl.getFile());

                    AESemaphore sem;
                    final long[] data;
                    final Map hints;
                    final Throwable[] error;

                    try {
                        sem = new AESemaphore("analyserWait");

                        // The cancel check and the registration share the stream's lock. A cancel
                        // either comes first and aborts here, or comes later and finds the job and
                        // semaphore set.
                        synchronized (smdStreamImpl) {
                            if (smdStreamImpl.isCancelled()) {
                                throw new CancelException();
                            }
                            smdStreamImpl.setActiveSemaphore(sem);
                            smdStreamImpl.setActiveJob(job);
                        }

                        // analyseNow reports through these holders: data carries the duration in
                        // milliseconds, then width, then height, and error carries any failure so
                        // it can be rethrown on this thread.
                        data = new long[3];
                        hints = new HashMap();
                        error = new Throwable[]{null};

                        analyseNow(job, sem, data, hints, error);

                        // Waits on the semaphore until it is released, then checks again for a
                        // cancel that arrived during the wait.
                        sem.reserve();

                        synchronized (smdStreamImpl) {
                            if (smdStreamImpl.isCancelled()) {
                                throw new CancelException();
                            }
                            smdStreamImpl.setActiveJob(null);
                            smdStreamImpl.setActiveSemaphore(null);
                        }
                        if (error[0] != null) {
                            throw error[0];
                        }

                        duration = data[0];
                        width = data[1];
                        height = data[2];
                        smdStreamImpl.getFile().setDuration(duration);
                    } catch (Throwable e) {
                        // Any failure, a cancel included, force-removes the transcode job before
                        // the error moves on.
                        job.removeForce();
                        throw e;
                    }
                } catch (Throwable e) {
                    // A CancelException found as the cause is rethrown as it is; any other error
                    // is wrapped as a media analysis failure.
                    Throwable cause = ExceptionHelper.getCause(e);
                    if (cause instanceof CancelException) {
                        throw cause;
                    } else {
                        throw new Exception("Media analysis failed", e);
                    }
                }
            }

            // A duration under a second is rejected here, which also keeps the rate division below
            // from dividing by zero.
            if (duration < 1000) {
                throw new Exception("Media analysis failed - duration unknown");
            }

            listener.updateActivity("MetaData read: duration=" + TimeFormatter.formatColon(duration / 1000)
                    + ", width=" + width + ", height=" + height
            );

            Map metaData = new HashMap();
            metaData.put("duration", duration);
            // Width and height fall back to zero in the metadata when analysis gave none.
            if (width == null) width = 0L;
            metaData.put("width", width);
            if (height == null) height = 0L;
            metaData.put("height", height);
            player.setMetaData(metaData);

            // Bytes per second over the whole file. For example, a 734,003,200-byte file lasting
            // 5,400,000 ms gives 734,003,200 / 5400 = 135,926.
            long averageRate = smdStreamImpl.getFile().getLength() / (duration / 1000);
            listener.updateActivity("Average rate=" + DisplayFormatters.formatByteCountToKiBEtcPerSec(averageRate));

            // A last cancel check, so no monitor starts for a stream that was cancelled during
            // setup.
            synchronized (smdStreamImpl) {
                if (smdStreamImpl.isCancelled()) {
                    throw new CancelException();
                }
            }
            new SMDStreamMonitor(smdStreamImpl, player, streamStart, duration, averageRate, smdStreamImpl.getFile()).start();

        } catch (Throwable e) {
            // The stream is cancelled in the finally block even if the caller's failed handler
            // throws.
            try {
                originalListener.failed(e);
            } finally {
                smdStreamImpl.cancel();
            }
        }
        // Runs after success and failure alike, dropping the reference to the caller's listener.
        originalListener = null;
    }

    @Override
    public void playerDestroyed() {
        // Closing the player cancels the stream.
        smdStreamImpl.cancel();
    }

}
