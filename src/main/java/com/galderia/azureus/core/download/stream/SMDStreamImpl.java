/*
 * Starts playback of a direct stream: runSupport checks the cancelled flag and two required
 * plugins, then asks the browser's video player to create a player on the stream file with an
 * SMDStreamPlayerListener. Any failure is reported to the listener and then cancels the stream. It
 * has no core download, so getDownload returns null and the file index is 0.
 */
package com.galderia.azureus.core.download.stream;

import com.galderia.azureus.core.content.CancelException;
import com.galderia.azureus.core.devices.TranscodeJob;
import com.galderia.azureus.core.download.DiskManagerFileInfoStreamDirect;
import com.galderia.azureus.core.download.StreamManagerDownloadListener;
import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.net.URL;

import org.lanlelin.azureus2.core3.download.DownloadManager;

public class SMDStreamImpl extends AbstractStreamManagerDownload{

	private DiskManagerFileInfoStreamDirect file;
	private String name;

	public SMDStreamImpl(DiskManagerFileInfoStreamDirect file, URL url, String id, boolean play_only, String name, StreamManagerDownloadListener listener){
		super(id, url, play_only, listener);

		this.file	= file;
		this.name = name;
	}

	@Override
	public DownloadManager getDownload() {
		return null;
	}

	@Override
	public int getFileIndex() {
		return 0;
	}

	@Override
	public void
	cancel() {
		// All downloads in the global manager are resumed first. Then, under the lock, the stream
		// is marked cancelled and any waiting semaphore is released for good. The job's force is
		// removed outside the lock.
		TranscodeJob job = null;
		AzureusCoreImpl.getSingleton().getGlobalManager().resumeDownloads();
		synchronized (this) {
			setCancelled(true);
			job = getActiveJob();
			if (getActiveSemaphore() != null) {
				getActiveSemaphore().releaseForever();
			}
		}
		if (job != null) {
			job.removeForce();
		}
	}

	@Override
	public void runSupport() {
		try {
			synchronized(this) {
				if (isCancelled())
					throw new CancelException();
			}
			checkPlugin("zplayerswt", "media player");
			checkPlugin("ztranscode", "media analyser");
			ZonaBrowser.getInstance().getVideoPlayer().createPlayer(file.getFile(true).getAbsolutePath(), getId(), false,
				new SMDStreamPlayerListener(getListener(), this));
		} catch (Throwable e) {
			try {
				getListener().failed(e);
			} finally {
				cancel();
			}
		}
	}

	public DiskManagerFileInfoStreamDirect getFile() {
		return file;
	}

}
