/*
 * Passes progress, stats and readiness straight through to another download listener. On failure
 * it also shows the error in the video player and cancels the stream download.
 */
package com.galderia.azureus.core.download.stream;

import com.galderia.azureus.core.download.StreamManagerDownloadListener;
import com.galderia.azureus.ui.html.zona.VideoPlayer;

import java.util.HashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.Debug;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamManagerDownloadListenerWrapper implements StreamManagerDownloadListener {
    private static final Logger logger = LoggerFactory.getLogger(StreamManagerDownloadListenerWrapper.class);

    private final StreamManagerDownloadListener originalListener;
    private final AbstractStreamManagerDownload streamManagerDownload;
    private final VideoPlayer player;


    public StreamManagerDownloadListenerWrapper(StreamManagerDownloadListener originalListener,
                                                AbstractStreamManagerDownload streamManagerDownload, VideoPlayer player) {
        logger.debug("Video starting procedure log: StreamManagerDownloadListenerWrapper::StreamManagerDownloadListenerWrapper(originalListener=" +
                originalListener + ", streamManagerDownload=" + streamManagerDownload + ", player=" + player + ")");
        this.originalListener = originalListener;
        this.streamManagerDownload = streamManagerDownload;
        this.player = player;
    }


    @Override
    public void updateActivity(String str) {
        originalListener.updateActivity(str);
    }

    @Override
    public void updateStats(int etaSecs, int bufferSecs, long bufferBytes, int lookAheadSecs) {
        originalListener.updateStats(etaSecs, bufferSecs, bufferBytes, lookAheadSecs);
    }

    @Override
    public void ready() {
        originalListener.ready();
    }

    @Override
    public void failed(Throwable e) {
        // The finally block cancels the download even when the wrapped listener's failed throws;
        // in that case the player is not told.
        try {
            originalListener.failed(e);
            Map<String, Object> properties = new HashMap<>();
            // The playback properties carry state 3 and the exception's message, which may be
            // null.
            properties.put("state", new Integer(3));
            properties.put("msg", e.getMessage());
            try {
                player.bufferingPlayback(properties);
            } catch (Throwable t) {
                Debug.out(t);
            }
        } finally {
            streamManagerDownload.cancel();
        }

    }
}
