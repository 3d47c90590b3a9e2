package com.galderia.azureus.core.download;

import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.core.devices.TranscodeJob;
import com.galderia.azureus.core.download.stream.AbstractStreamManagerDownload;
import com.galderia.azureus.core.download.stream.SMDImpl;
import com.galderia.azureus.core.download.stream.SMDStreamDownload;
import com.galderia.azureus.core.download.stream.SMDStreamImpl;
import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.util.PlayUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;

/**
 * Starts the playback sessions: a file of a torrent, or a stream that is copied to a file while it plays;
 * and makes the media analysis jobs they need.
 */
public class StreamManager {

	/**
	 * Streams the file of the torrent's download to the player, not as a preview.
	 *
	 * @param url what the player plays
	 */
	public static StreamManagerDownload stream(DownloadManager dm, int fileIndex, URL url, String id, StreamManagerDownloadListener listener) {
		return start(new SMDImpl(dm, fileIndex, url, id, false, listener, null));
	}

	/**
	 * Copies the stream at url into saveTo and plays it from there; the download list holds it meanwhile.
	 */
	public static StreamManagerDownload stream(URL url, File saveTo, String id, String name, StreamManagerDownloadListener listener,
			DiskManagerFileInfoStreamDirect.DiskManagerFileInfoStreamListener onComplete) throws IOException {
		UrlStreamFactory factory = new UrlStreamFactory(url);
		DiskManagerFileInfoStreamDirect file = new DiskManagerFileInfoStreamDirect(factory, saveTo, factory.getLength(), id, onComplete);
		SMDStreamImpl smd = new SMDStreamImpl(file, getContentURL(file, url), id, true, name, listener);
		ru.quasatec.download.DownloadManager.instance().addDownload(new SMDStreamDownload(id, url.toExternalForm(), smd));
		return start(smd);
	}

	/** The URL of the media server for the file, the fallback when there is none. */
	public static URL getContentURL(DiskManagerFileInfo file, URL fallback) {
		try {
			PluginInterface upnp = PlayUtils.getUPnPPluginInterface();
			if (upnp != null) {
				return new URL(upnp.getIPC().invoke("getContentURL", new Object[] { file }).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fallback;
	}

	private static StreamManagerDownload start(final AbstractStreamManagerDownload smd) {
		new AEThread2("StreamManager:" + smd.getId(), true) {
			@Override
			public void run() {
				smd.run();
			}
		}.start();
		return smd;
	}

	/**
	 * A job of the "ztranscode" plugin that analyses the file (its duration, picture size).
	 */
	public static TranscodeJob getTranscodeJob(VideoPlayer player, HashMap<String, String> hints, StreamManagerDownloadListener listener,
			DiskManagerFileInfo file) throws Exception {
		listener.updateActivity("Analysing " + file.getFile(true).getName());
		PluginInterface transcoder = AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID("ztranscode", false);
		return (TranscodeJob) transcoder.getIPC().invoke("createJob", new Object[] { file });
	}
}
