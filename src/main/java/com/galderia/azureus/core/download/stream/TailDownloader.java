/*
 * Fetches selected byte ranges of a file over HTTP on a background thread. It reads the 24 MB
 * before each whole 2 GB boundary and the file's last 8 MB, sized from the content-length of a
 * HEAD request. While it reads, it tracks the bytes still to fetch and an ETA in seconds, using
 * the torrent's receive rate capped by the per-download and global limits. Callers poll the
 * volatile counters through the getters, and reads stop early once the SMDImpl is cancelled.
 */
package com.galderia.azureus.core.download.stream;

import com.galderia.azureus.core.util.average.Average;
import com.galderia.azureus.core.util.average.AverageFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.lanlelin.azureus2.core3.config.impl.TransferSpeedValidator;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TailDownloader {
    private static final Logger                 logger = LoggerFactory.getLogger(TailDownloader.class);

    private static final int CHUNK_SIZE = 256 * 1024;
    private static final int HTTP_READ_TIMEOUT = 3 * 60 * 1000;
    private static final long MB = 1048576L;
    private static final long GB = 1024 * MB;
    /**
     * Bytes read just before each whole 2 GB boundary inside the file.
     */
    private static final long DATA_SIZE = 24 * MB; // per 2GB
    /**
     * Bytes read at the very end of the file.
     */
    private static final long TAIL_SIZE = 8 * MB; // per 2GB

    private URL input_url;
    private DownloadManager dm;
    private SMDImpl smdImpl;

    /**
     * These three are written by the download thread and read by callers. They are volatile so
     * callers see the latest writes.
     */
    private volatile long remainingBytes;
    private volatile long tailSize;
    private volatile long eta;
    /**
     * Smooths the torrent's receive rate, sampled once per buffer read, for the ETA.
     */
    private Average capped_download_rate_average = AverageFactory.MovingImmediateAverage( 10 );

    public TailDownloader(URL input_url, DownloadManager dm, SMDImpl smdImpl) {
        logger.debug("Video starting procedure log: SMDMonitor::TailDownloader::TailDownloader(url=" +
                input_url + ", dm=" + dm + "{saveLocation=" + dm.getSaveLocation() +"})");
        this.input_url = input_url;
        this.dm = dm;
        this.smdImpl = smdImpl;
    }

    public void start() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                logger.debug("Video starting procedure log: SMDMonitor::TailDownloader::start(), into thread " + Thread.currentThread().getName());
                long totalBytes = -1;
                try {
                    URLConnection urlConnection = input_url.openConnection();
                    // Only HTTP connections are handled. For any other URL the thread ends without
                    // fetching anything, and the counters stay zero.
                    if (urlConnection instanceof HttpURLConnection) {
                        HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
                        httpConnection.setReadTimeout(HTTP_READ_TIMEOUT);
                        httpConnection.setRequestMethod("HEAD");
                        httpConnection.connect();

                        // get total bytes
                        try {
                            totalBytes = Long.parseLong( httpConnection.getHeaderField("content-length") );
                            // Worked example: a 5 GB file holds two whole 2 GB stretches, so 2 ×
                            // 24 MB + 8 MB = 56 MB are to be fetched. tailSize keeps this total
                            // for getDownloadedBytes.
                            remainingBytes = DATA_SIZE * (totalBytes/(2*GB)) + TAIL_SIZE;
                            tailSize = remainingBytes;
                            // no chunks needed: nothing is left to fetch
                            if (totalBytes < DATA_SIZE) {
                                remainingBytes = 0;
                                return;
                            }
                        } catch (Throwable t) {
                            // without a length no range can be placed: nothing is fetched
                            t.printStackTrace();
                            return;
                        }
                        httpConnection.disconnect();

                        // partialDownload is needed
                        for (int i = 1;  i <= totalBytes / (2 * GB) + 1; i++) {
                            // One pass per whole 2 GB boundary plus one for the end. For 5 GB,
                            // passes 1 and 2 start at 2 GB − 24 MB and 4 GB − 24 MB. Pass 3 falls
                            // past the end at 6 GB, so it starts at 5 GB − 8 MB instead.
                            long startPos = i * (2*GB);
                            long max = DATA_SIZE;
                            if (startPos > totalBytes) { // last chunk does not need to be 24mb
                                max = TAIL_SIZE;
                                startPos = totalBytes - max;
                            } else {
                                startPos = startPos - max;
                            }
                            logger.debug("Preparing "+max+" bytes from "+startPos);
                            HttpURLConnection connection = (HttpURLConnection)input_url.openConnection();
                            // An open-ended range from startPos. The loop below stops reading once
                            // max bytes have arrived, the stream ends, or the SMDImpl is
                            // cancelled.
                            connection.setRequestProperty("range", "bytes="+startPos+"-");
                            InputStream inputStream = connection.getInputStream();
                            byte[] buff = new byte[CHUNK_SIZE];
                            long alreadyRead = 0;
                            int read;
                            do {
                                // The rate is sampled on every buffer read. A zero rate is raised
                                // to 1 byte/s so the ETA division cannot fail.
                                long capped_download_rate_raw = dm.getStats().getDataReceiveRate();
                                capped_download_rate_average.update( capped_download_rate_raw );
                                long downloadBytesPerSecond = getDownloadBytesPerSecond();
                                if (downloadBytesPerSecond <= 0) {
                                    downloadBytesPerSecond = 1;
                                }
                                read = inputStream.read(buff);
                                if (read > 0) {
                                    alreadyRead += read;
                                    remainingBytes -= read;
                                }
                                // ETA in seconds: 56 MB left at 1,048,576 bytes/s gives 56.
                                eta = remainingBytes / downloadBytesPerSecond;
                            } while (alreadyRead < max && read != -1 && (smdImpl == null || !smdImpl.isCancelled()));
                            connection.disconnect();
                            logger.debug("Downloaded "+ max + " bytes from " + startPos);
                        }
                        // After all passes the ETA reads zero, while remainingBytes is left as
                        // counted.
                        eta = 0;
                        logger.debug("Video starting procedure log: SMDMonitor::TailDownloader::start(), method end");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "tail-downloader").start();
    }

    public long getETA() {
        return eta;
    }

    public long getTailSize() {
        return tailSize;
    }

    /**
     * Bytes fetched so far against the planned total. Before the HEAD reply is processed, both
     * fields are zero.
     */
    public long getDownloadedBytes() {
        return tailSize - remainingBytes;
    }

    /**
     * True whenever remainingBytes is zero or below, which includes the time before the HEAD reply
     * sets it.
     */
    public boolean isDownloaded() {
        return remainingBytes <= 0;
    }

    public long getRemainingBytes() {
        return remainingBytes;
    }

    /**
     * Smoothed receive rate, lowered to the download's own limit and then to the global limit
     * wherever either is above zero. For example, an average of 500,000 with a 200,000 limit gives
     * 200,000.
     */
    private long getDownloadBytesPerSecond() {
        long capped_download_rate = (long) capped_download_rate_average.getAverage();

        int	download_rate_limit = dm.getStats().getDownloadRateLimitBytesPerSecond();

        if ( download_rate_limit > 0 ){

            capped_download_rate = Math.min( capped_download_rate, download_rate_limit );
        }

        int	global_download_rate_limit = TransferSpeedValidator.getGlobalDownloadRateLimitBytesPerSecond();

        if ( global_download_rate_limit > 0 ){

            capped_download_rate = Math.min( capped_download_rate, global_download_rate_limit );
        }

        return capped_download_rate;
    }
}
