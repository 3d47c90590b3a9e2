/*
 * Starts a media analysis on a transcode job and returns the outcome through caller-supplied
 * holders. On success it writes the duration, width and height into the properties array, copies
 * the analysis result map, and saves the positive values as media info on the job's file. On
 * failure it stores the exception in error[0]. Either way it force-removes the job and releases
 * the semaphore forever, so the holders should only be read once the semaphore has been released.
 */
package com.galderia.azureus.core.download.stream;

import com.galderia.azureus.core.devices.TranscodeAnalysisListener;
import com.galderia.azureus.core.devices.TranscodeException;
import com.galderia.azureus.core.devices.TranscodeJob;
import com.galderia.azureus.core.devices.TranscodeProviderAnalysis;
import com.galderia.azureus.ui.html.zona.VideoPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.AESemaphore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.ExceptionHelper;
import ru.quasatec.utils.DownloadUtil;

public abstract class AbstractPlayerListener implements VideoPlayer.IPlayerListener {
    private final static Logger logger = LoggerFactory.getLogger(AbstractPlayerListener.class);

    /**
     * Returns as soon as the listener is registered, and the callbacks fill the holders later.
     * properties needs at least three slots and error at least one.
     */
    protected void analyseNow(TranscodeJob tj,
                              final AESemaphore sem,
                              final long[] properties,
                              final Map<String, Object> result,
                              final Throwable[] error) throws TranscodeException {
        logger.debug("Video starting procedure log: AbstractPlayerListener::analyseNow(" +
                "tj=" + tj + "{" +
                "name=" + tj.getName() +
                "}, sem=" + sem +
                ", properties=" + Arrays.asList(new long[][]{properties}) +
                ", error=" + Arrays.asList(error) +
                ")");
        tj.analyseNow(new TranscodeAnalysisListener() {
            public void analysisComplete(TranscodeJob file, TranscodeProviderAnalysis analysis) {
                logger.debug("Video starting procedure log: AbstractPlayerListener::analyseNow(...), into analysisComplete(" +
                        "file=" + file +
                        ", analysis=" + analysis +
                        ")");
                try {
                    // duration, width, height
                    properties[0] = analysis.getLongProperty(TranscodeProviderAnalysis.PT_DURATION_MILLIS);
                    properties[1] = analysis.getLongProperty(TranscodeProviderAnalysis.PT_VIDEO_WIDTH);
                    properties[2] = analysis.getLongProperty(TranscodeProviderAnalysis.PT_VIDEO_HEIGHT);
                    try {
                        result.putAll(analysis.getResult());
                        Map<String, Object> meta = new HashMap<String, Object>();
                        // Only positive values are stored; for example, width 1280 with height 0
                        // stores no w or h entries.
                        if (properties[0] > 0) {
                            meta.put("d", properties[0]);
                        }
                        if (properties[1] > 0 && properties[2] > 0) {
                            meta.put("w", properties[1]);
                            meta.put("h", properties[2]);
                        }
                        DownloadUtil.setMediaInfo(
                                file.getFile(),
                                meta);
                    } catch (Throwable t) {
                        ExceptionHelper.handleThrowable(t);
                    }

                    tj.removeForce();
                } finally {
                    // Released in finally so a waiter is freed even if job removal throws.
                    sem.releaseForever();
                }
            }

            public void analysisFailed(TranscodeJob file, TranscodeException reason) {
                try {
                    error[0] = reason;
                    tj.removeForce();
                } finally {
                    sem.releaseForever();
                }
            }
        });
    }
}
