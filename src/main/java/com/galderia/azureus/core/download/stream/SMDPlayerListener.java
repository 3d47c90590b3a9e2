/*
 * Prepares a torrent stream once its player exists and then hands it to an SMDMonitor. It first
 * wraps the listener. It then takes the duration and frame size from the stored media info, or,
 * when no duration is stored, from a transcode analysis of the file. It checks those values and
 * derives the byte rate the file needs from its length and duration. With that rate it switches
 * the active EnhancedDownloadManager to progressive mode and starts the monitor. Every check of
 * the cancelled flag and every change of the active job or semaphore is done while holding
 * smdImpl's lock. Any failure is reported to the listener and then cancels smdImpl. Closing the
 * player cancels it and stops play-only downloads.
 */
package com.galderia.azureus.core.download.stream;

import com.galderia.azureus.core.content.CancelException;
import com.galderia.azureus.core.devices.TranscodeJob;
import com.galderia.azureus.core.download.StreamManager;
import com.galderia.azureus.core.download.StreamManagerDownloadListener;
import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.util.PlayUtils;

import java.util.HashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.AESemaphore;
import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.download.Download;
import org.lanlelin.azureus2.plugins.download.DownloadException;
import org.lanlelin.azureus2.pluginsimpl.local.PluginCoreUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.ExceptionHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.search.zona.ZonaTorrentSearchResult;
import ru.normevel.torrents.TorrentsSearchResult;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.download.IDownload;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.utils.DownloadUtil;
import ru.quasatec.utils.FileInfoUploader;

/**
 * prepares for playback (loading metadata and enabling progressive mode)
 * and starts the download monitor
 */
public class SMDPlayerListener extends AbstractPlayerListener {

	private static final Logger logger = LoggerFactory.getLogger(SMDPlayerListener.class);

	private final SMDImpl smdImpl;
	private StreamManagerDownloadListener originalListener;
	private final Download download;
	private final DiskManagerFileInfo file;
	/**
	 * Monotonic time taken when the listener is built, passed on as the monitor's stream start.
	 */
	final long streamStart;

	public SMDPlayerListener(SMDImpl smdImpl, Download download, DiskManagerFileInfo file,
							 StreamManagerDownloadListener originalListener)
	{
		this.smdImpl = smdImpl;
		this.download = download;
		this.file = file;
		streamStart = SystemTime.getMonotonousTime();
		this.originalListener = originalListener;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> analyze(TranscodeJob transcodeJob, VideoPlayer player) throws Throwable {
		final long[] properties = new long[3];
		final AESemaphore analyserWait = new AESemaphore("analyserWait");

		// The cancelled check and the registration of the semaphore and job form one step under
		// smdImpl's lock, so a cancel is seen either before the analysis starts or with both
		// already registered.
		synchronized (smdImpl) {
			if (smdImpl.isCancelled())
				throw new CancelException();
			smdImpl.setActiveSemaphore(analyserWait);
			smdImpl.setActiveJob(transcodeJob);
		}

		final Map<String, Object> fileInfo = new HashMap<String, Object>();

		final Throwable[] analyserError = {null};

		// analyseNow gets the semaphore, the map to fill and a one-slot array for an error; the
		// reserve below blocks until the semaphore is released.
		analyseNow(transcodeJob, analyserWait, properties, fileInfo, analyserError);

		analyserWait.reserve();

		// Checked again after the wait. When cancelled, the job and semaphore are left registered
		// and a CancelException is thrown; otherwise both are cleared.
		synchronized (smdImpl) {
			if (smdImpl.isCancelled()) {
				throw new CancelException();
			} else {
				smdImpl.setActiveJob(null);
				smdImpl.setActiveSemaphore(null);
			}
		}

		// An error recorded during analysis is rethrown only after the active job and semaphore
		// have been cleared.
		if (analyserError[0] != null) {
			throw analyserError[0];
		}
		return fileInfo;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void playerCreated(final VideoPlayer player) {
		logger.debug("Video starting procedure log: SMDPlayerListener::playerCreated(player=" + player + ")");
		try {
			{
				// The language is optional: any failure other than ThreadDeath is swallowed so
				// that it cannot stop playback.
				ZonaEntitySearchResult entity = ZonaBrowser.getInstance().getEntity(smdImpl.getId());
				if (entity != null) {
					try {
						player.setOriginalLanguage(entity.getLanguages());
					} catch (Throwable e) {
						if (e instanceof ThreadDeath)
							throw (ThreadDeath) e;
					}
				}
			}
			smdImpl.setListener(new StreamManagerDownloadListenerWrapper(originalListener, smdImpl, player));
			Long l_duration = null;
			Long l_width = null;
			Long l_height = null;
			// The stored info uses the keys d, w and h. A stored duration skips analysis entirely,
			// even when the width or height is missing.
			final Map<String, Object> media_info = DownloadUtil.getMediaInfo(file);
			if (media_info != null) {
				l_duration = (Long) media_info.get("d");
				l_width = (Long) media_info.get("w");
				l_height = (Long) media_info.get("h");
			}

			if (l_duration == null) {
				logger.debug("Video starting procedure log: SMDPlayerListener::playerCreated(player=" + player + "), l_duration == null");
				smdImpl.getActiveEnhancedDownloadManager().prepareForProgressiveMode(true);
				try {
					HashMap<String, String> hints = new HashMap<String, String>();
					TranscodeJob transcodeJob = StreamManager.getTranscodeJob(player, hints, originalListener, file);
					try {
						Map<String, Object> fileInfo = analyze(transcodeJob, player);
						l_duration = Utils.getLong(fileInfo, "duration_millis");
						l_width = Utils.getLong(fileInfo, "video_width");
						l_height = Utils.getLong(fileInfo, "video_height");
						// If the first pass gives a zero value while the file is still incomplete,
						// a second, fresh job is forced to read the file itself and its results
						// replace the first.
						if ((l_duration == 0 || l_width == 0 || l_height == 0)
								&& file.getDownloaded() < file.getLength())
						{
							transcodeJob = StreamManager.getTranscodeJob(player, hints, originalListener, file);
							transcodeJob.setForceUsingFile(true);
							fileInfo = analyze(transcodeJob, player);
							l_duration = Utils.getLong(fileInfo, "duration_millis");
							l_width = Utils.getLong(fileInfo, "video_width");
							l_height = Utils.getLong(fileInfo, "video_height");
						}
						final SearchResult searchResult = ZonaBrowser.getInstance().getSearchResult(smdImpl.getId());
						final Map<String, Object> finalFileInfo = fileInfo;
						// Raw info is uploaded on a separate thread, only for Zona torrent results
						// with a non-empty info map; a DownloadException there is only printed.
						if ((searchResult instanceof ZonaTorrentSearchResult) && !fileInfo.isEmpty()) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									String rawInfo = (String) finalFileInfo.get("raw_info");
									try {
										FileInfoUploader.instance()
											.uploadPartialFileInfo(((TorrentsSearchResult)searchResult).getHash(),
												smdImpl.getURL(), PluginCoreUtils.unwrap(file), rawInfo);
									} catch (DownloadException e) {
										e.printStackTrace();
									}
								}
							}, "MediaInfoUploadingThread").start();
						}
					} catch (Throwable e) {
						// The force is removed from whichever job is current, the second one if it
						// was made, before the error moves on.
						transcodeJob.removeForce();
						throw e;
					}
				} catch (Throwable e) {
					// A cancellation found as the root cause passes through unchanged; any other
					// error is wrapped with the localized analyzer message, keeping the original
					// as its cause.
					Throwable rootCause = ExceptionHelper.getCause(e);
					if (rootCause instanceof CancelException) {
						throw rootCause;
					} else {
						throw new Exception(
							MessageText.getString("SMDPlayerListener.error.analyzer"),
							e);
					}
				}
			}

			// Values still missing become 0, which the checks below reject where they matter.
			long duration = l_duration == null ? 0 : l_duration;
			long width = l_width == null ? 0 : l_width;
			long height = l_height == null ? 0 : l_height;

			// Video needs both dimensions; a music result or an audio file may lack them.
			if (!ZonaBrowser.getInstance().getSearchResult(smdImpl.getId()).isMusic() &&
				!PlayUtils.isAudioFile(file.getFile(false)) &&
				(width == 0 || height == 0)) {
				throw new Exception(MessageText.getString("SMDPlayerListener.error.analyzer.video"));
			}

			// under a second the rate below would divide by zero
			if (duration < 1000) {
				throw new Exception(
					MessageText.getString("SMDPlayerListener.error.analyzer.duration"));
			}

			Map<String, Object> metaData = new HashMap<String, Object>();
			metaData.put("duration", duration);
			metaData.put("width", width);
			metaData.put("height", height);

			player.setMetaData(metaData);

			// Duration is in milliseconds. For example, 700,000,000 bytes over 5,400,000 ms gives
			// 700,000,000 / 5400 = 129,629 B/s.
			long downloadBytesPerSecond = file.getLength() / (duration / 1000);

			// Progressive mode is set under the lock after a last cancellation check, so a cancel
			// cannot interleave with it. If setProgressiveMode returns false, the stream fails.
			synchronized (smdImpl) {
				if (smdImpl.isCancelled()) {
					throw new CancelException();
				} else {
					smdImpl.getActiveEnhancedDownloadManager().setExplicitProgressive(60, downloadBytesPerSecond, smdImpl.getFileIndex());
					if (!smdImpl.getActiveEnhancedDownloadManager().setProgressiveMode(true)) {
						throw new Exception("Failed to set download as progressive");
					}
					smdImpl.setActiveEdmActivated(true);
				}
			}

			// The monitor is started only after every step above has succeeded.
			new SMDMonitor(smdImpl, player, streamStart, duration, downloadBytesPerSecond, file, download).start();
		} catch (Throwable error) {
			// failed is reported first, and cancel sits in finally so that it still runs if the
			// listener throws.
			try {
				smdImpl.getListener().failed(error);
			} finally {
				smdImpl.cancel();
			}
		}
	}

	@Override
	public void playerDestroyed() {

		// Cancelled first. A core download is then stopped into STATE_STOPPED only for a play-only
		// entry that has a non-null manager.
		smdImpl.cancel();

		IDownload d = DownloadManager.instance().getDownload(smdImpl.getId());
		if ( d != null && d.isPlayOnly()){
			org.lanlelin.azureus2.core3.download.DownloadManager dm = smdImpl.getDownloadManager();
			if ( dm != null ){
				logger.debug("Video starting procedure log: SMDPlayerListener::playerDestroyed(), stop dm " +
					"because video player was closed");
				dm.stopIt( org.lanlelin.azureus2.core3.download.DownloadManager.STATE_STOPPED, false, false );
			}
		}
	}
}
