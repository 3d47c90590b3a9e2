/*
 * Estimates the seconds until a torrent has enough data. It counts down smoothly from a starting
 * guess rather than jumping to each new measurement. Callers push progress with updateDownload,
 * whose first call starts a background thread. Each second that thread lowers eta by a step dt,
 * recomputed every third tick, so that eta tracks bytes left divided by the average speed since
 * the last reset.
 */
package com.galderia.azureus.core.download.stream.eta;

public class TorrentEtaProcessor implements IEtaProcessor, Runnable {
    public static final double DEFAULT_AVG_TORRENT_START = 120.0;

    /**
     * dt is recomputed on every third one-second tick.
     */
    private static final int DT_UPDATE_PERIOD = 3;
    private static final double UNKNOWN_ETA = 10_000_000;
    private static final int UPDATE_PERIOD = 1000;

    long needBytes;
    long downloadedBytes;
    int stalledPieceCount;
    long downloadedBytesOnStart;
    long startTime;
    private final double avgTorrentStart;
    /**
     * Fractional seconds; getEta rounds half up, so 59.5 becomes 60.
     */
    volatile double eta = 60;
    volatile double dt;
    private Thread thread;
    private boolean isDisposed = false;

    public TorrentEtaProcessor(double avgTorrentStart) {
        this.avgTorrentStart = avgTorrentStart;
        eta = avgTorrentStart;
        reset();
    }

    @Override
    public void reset() {
        // Only a running thread is stopped and its figures cleared, and the next updateDownload
        // starts a new thread and a new speed baseline. The start time is reset in every case.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            thread = null;
            needBytes = -1;
            downloadedBytes = -1;
            eta = avgTorrentStart;
        }
        startTime = System.currentTimeMillis();
    }

    @Override
    public void dispose() {
        reset();
        isDisposed = true;
    }

    @Override
    public int getEta() {
        return (int) (eta + 0.5d);
    }

    public void updateDownload(long needBytes, long downloadedBytes, int stalledPieceCount) {
        // After dispose, any update throws.
        if (isDisposed) {
            throw new IllegalStateException("ETA processot is disposed");
        }
        this.stalledPieceCount = stalledPieceCount;
        this.needBytes = needBytes;
        this.downloadedBytes = downloadedBytes;
        if (thread == null) {
            downloadedBytesOnStart = downloadedBytes;
            thread = new Thread(this, "etaThread");
            thread.start();
        }
    }

    private double calcSpeed() {
        long timeDiff = System.currentTimeMillis() - startTime;
        double s = timeDiff / 1000.0;
        if (s < 1) {
            s = 1;
        }
        // If the downloaded count has gone down, the baseline follows it, so the speed is never
        // negative.
        if (downloadedBytesOnStart > downloadedBytes) {
            downloadedBytesOnStart = downloadedBytes;
        }
        return 1.0 * (downloadedBytes - downloadedBytesOnStart) / s;
    }

    @Override
    public void run() {
        int cnt = 0;
        boolean running = true;
        while (running) {
            if (cnt % DT_UPDATE_PERIOD == 0 || cnt == 0) {
                if (needBytes == -1) {
                    // With no progress pushed since a reset, eta is set to a very large value.
                    eta = UNKNOWN_ETA;
                } else if (eta > 0) {
                    double speed;
                    long leftBytes;
                    leftBytes = needBytes - downloadedBytes;
                    if (leftBytes <= 0) {
                        eta = 0;
                    } else {
                        speed = calcSpeed();
                        if (leftBytes < 0) {
                            leftBytes = 0;
                        }
                        if (speed == 0d) {
                            speed = 1;
                        }
                        // dt is the current eta over the measured time left, and eta falls by dt
                        // each second. With eta 60 and 10 MB left at 1 MB/s, dt = 60 / 10 = 6, so
                        // eta reaches 42 after three ticks before dt is recomputed.
                        dt = eta / (leftBytes / speed);
                        // Stalled pieces slow the countdown by dividing dt by their count times
                        // one plus the fraction done.
                        if (stalledPieceCount > 0) {
                            double d = 1d * downloadedBytes / needBytes;
                            dt /= 1.0 * stalledPieceCount * (1d + d);
                        }
                    }
                }
            }
            eta -= Math.max(0, dt);

            // eta never falls below the number of stalled pieces, nor below zero.
            if (eta < stalledPieceCount) {
                eta = stalledPieceCount;
            }
            if (eta < 0) {
                eta = 0;
            }
            try {
                Thread.sleep(UPDATE_PERIOD);
            } catch (InterruptedException e) {
                running = false;
            }
            cnt++;
        }
    }

}
