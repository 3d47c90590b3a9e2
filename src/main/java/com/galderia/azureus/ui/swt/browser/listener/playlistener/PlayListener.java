package com.galderia.azureus.ui.swt.browser.listener.playlistener;

import com.galderia.azureus.core.content.CancelException;
import com.galderia.azureus.core.download.StreamManager;
import com.galderia.azureus.core.download.StreamManagerDownload;
import com.galderia.azureus.core.download.StreamManagerDownloadListener;
import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.torrent.TOTorrent;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.pluginsimpl.local.PluginCoreUtils;
import org.lanlelin.azureus2.ui.swt.OpenTorrentWindow;
import org.lanlelin.azureus2.ui.swt.mainwindow.OpenContext;
import org.lanlelin.azureus2.ui.swt.mainwindow.TorrentOpener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;
import ru.normevel.search.UrlSearchResult;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.PlayableExtensions;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.torrents.TorrentsSearchResult;
import ru.quasatec.download.FileInfo;
import ru.quasatec.download.TorrentDownload;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * The page's play requests ("play": id, index of the file in a torrent, download, image, title). A torrent
 * result is opened in the engine and, unless it is only downloaded, its file streams to the player; a URL
 * result is copied to a file in the video folder while it plays. Starts run one after another in the
 * starting-player queue; the sessions that play are kept in the players container, by id.
 */
public class PlayListener extends AbstractBrowserMessageListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(PlayListener.class);

	public static final String LISTENER_ID = "play";
	public static final String OPERATION_PLAY = "play";

	private final StartingPlayerQueue startingPlayerQueue = new StartingPlayerQueue();
	private final PlayersContainer playersContainer = new PlayersContainer();

	public PlayListener() {
		super(LISTENER_ID);
	}

	/** Finds the result by its id: one known to the page or kept (a film or series: its best torrent), a torrent by its hash, or a URL. */
	@Override
	public void handleMessage(BrowserMessage message) {
		Map<String, Object> params = message.getDecodedMap();
		String id = Utils.getString(params, "id");
		SearchResult result = ZonaBrowser.getInstance().getSearchResult(id);
		if (result == null) {
			result = OpenMyPageListener.getSearchResult(id);
		}
		try {
			if (result == null && id.matches("(?i)(http|file):.*")) {
				result = handleUrl(new URL(id), Utils.getString(params, "image"), Utils.getString(params, "title"));
			} else if (result == null) {
				result = ZonaSearchProvider.getTorrent(Collections.singletonMap("hash", id));
			} else if (result instanceof ZonaEntitySearchResult) {
				// a film or series plays by its best torrent, as ZonaBrowser.handleEntity does
				result = ((ZonaEntitySearchResult) result).getBestTorrent(true, Collections.<String, Object> emptyMap());
			}
		} catch (MalformedURLException e) {
			LOGGER.error("bad URL " + id, e);
		} catch (ZonaSearchException e) {
			LOGGER.error("no torrents of " + id, e);
		}
		if (result == null) {
			BrowserFunctionInvoker.showError("Nothing to play: " + id);
			return;
		}
		handleSearchResult(result, message.getOperationId(), params, Utils.getString(params, "image"));
	}

	public void handleSearchResult(final SearchResult result, String operation, Map<String, Object> params, String imageUrl) {
		if (!OPERATION_PLAY.equals(operation)) {
			return;
		}
		if (imageUrl != null) {
			result.setImageUrl(imageUrl);
		}
		final String id = result.getId();
		final int index = Utils.getInt(params, "index", -1);
		final boolean download = Utils.getBool(params, "download");
		ZonaBrowser.getInstance().addSearchResult(result);
		startingPlayerQueue.start(id, new Runnable() {
			@Override
			public void run() {
				try {
					if (result instanceof TorrentsSearchResult) {
						playTorrent((TorrentsSearchResult) result, index, download);
					} else if (!download) {
						playUrl(result);
					}
				} catch (Exception e) {
					LOGGER.error("can't play " + id, e);
					BrowserFunctionInvoker.showError(e.getMessage());
				}
			}
		});
	}

	private void playTorrent(TorrentsSearchResult result, int index, boolean download) throws Exception {
		String id = result.getId();
		// a download kept for itself stays so when it plays
		SearchResult kept = OpenMyPageListener.getSearchResult(id);
		boolean saved = kept != null && !kept.isPlayOnly() && ru.quasatec.download.DownloadManager.instance().hasDownload(id);
		DownloadManager dm = OpenTorrentWindow.openTorrent(AzureusCoreImpl.getSingleton().getGlobalManager(), result.getTorrent());
		if (dm == null || dm.getTorrent() == null) {
			throw new Exception("The torrent " + result.getTorrent() + " could not be opened");
		}
		result.setPlayOnly(!download && !saved);
		OpenMyPageListener.saveFile(result);
		ru.quasatec.download.DownloadManager.instance().addDownload(new TorrentDownload(id));
		if (download) {
			return;
		}
		int fileIndex = index >= 0 ? index : getBiggestPlayableFile(dm.getTorrent());
		DiskManagerFileInfo file = PluginCoreUtils.wrap(dm).getDiskManagerFileInfo(fileIndex);
		URL url = StreamManager.getContentURL(file, file.getFile(true).toURI().toURL());
		ru.quasatec.download.DownloadManager.instance().setCurrentDownloadPlaying(FileInfo.getItemId(id, fileIndex));
		playersContainer.add(id, StreamManager.stream(dm, fileIndex, url, id, new SessionListener(id)));
	}

	private static int getBiggestPlayableFile(TOTorrent torrent) {
		String[] paths = torrent.getFilePaths();
		long[] lengths = torrent.getFileLengths();
		int biggest = 0;
		for (int i = 0; i < paths.length; i++) {
			if (PlayableExtensions.isPlayable(paths[i]) && (!PlayableExtensions.isPlayable(paths[biggest]) || lengths[i] > lengths[biggest])) {
				biggest = i;
			}
		}
		return biggest;
	}

	private void playUrl(SearchResult result) throws Exception {
		final String id = result.getId();
		URL url = new URL(result.getPlayerUrl(Collections.<String, String> emptyMap()));
		String name = new File(url.getPath()).getName();
		File saveTo = new File(getDownloadDir("video", true), name);
		ru.quasatec.download.DownloadManager.instance().setCurrentDownloadPlaying(id);
		playersContainer.add(id, StreamManager.stream(url, saveTo, id, result.getName(), new SessionListener(id), target -> {
			// a complete copy goes to done/<id>
			File done = new File(new File(getDownloadDir("video", true), "done"), id);
			try {
				FileUtil.mkdirs(done);
				Files.move(target.toPath(), new File(done, target.getName()).toPath());
			} catch (Exception e) {
				LOGGER.error("can't keep " + target, e);
			}
		}));
	}

	/** The result of the URL, kept: the one kept before, else a new one with the image and the title. */
	public static SearchResult handleUrl(URL url, String image, String title) {
		SearchResult result = OpenMyPageListener.getSearchResult(url.toExternalForm());
		if (result == null) {
			String name = new File(url.getPath()).getName();
			result = new UrlSearchResult(url.toExternalForm(), image, title != null ? title : name, true, PlayableExtensions.isAudioFile(name));
			OpenMyPageListener.saveFile(result);
		}
		return result;
	}

	/** Adds the torrent of the URL to the downloads (the page's add-torrent form). */
	public static void handleUrl(URL url) {
		TorrentOpener.openTorrent(url.toExternalForm(), null, null, OpenContext.create(false));
	}

	/** The folder of the downloads of a kind (video, music) under the save path. */
	public static File getDownloadDir(String kind, boolean create) {
		String savePath = COConfigurationManager.getStringParameter("Default save path");
		File dir = new File(savePath != null ? new File(savePath) : FileUtil.getUserFile("downloads"), kind);
		if (create) {
			FileUtil.mkdirs(dir);
		}
		return dir;
	}

	/** Whether the copy of the stream with this id is complete (in done/&lt;id&gt;). */
	public static boolean isVideoFileExists(String id) {
		String[] files = new File(new File(getDownloadDir("video", false), "done"), id).list();
		return files != null && files.length > 0;
	}

	public StartingPlayerQueue getStartingPlayerQueue() {
		return startingPlayerQueue;
	}

	public PlayersContainer getPlayersContainer() {
		return playersContainer;
	}

	/** The starts of players, one after another. */
	public static class StartingPlayerQueue {
		private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
			Thread thread = new Thread(r, "starting-player");
			thread.setDaemon(true);
			return thread;
		});
		private final Map<String, Future<?>> starting = new ConcurrentHashMap<String, Future<?>>();

		synchronized void start(final String id, final Runnable start) {
			starting.put(id, executor.submit(() -> {
				try {
					start.run();
				} finally {
					synchronized (StartingPlayerQueue.this) {
						starting.remove(id);
					}
				}
			}));
		}

		/** Drops the start of this id that did not run yet. */
		public synchronized void cancelById(String id) {
			Future<?> start = starting.remove(id);
			if (start != null) {
				start.cancel(false);
			}
		}
	}

	/** The sessions that play, by id. */
	public static class PlayersContainer {
		private final Map<String, StreamManagerDownload> players = new ConcurrentHashMap<String, StreamManagerDownload>();

		void add(String id, StreamManagerDownload player) {
			players.put(id, player);
		}

		void remove(String id) {
			players.remove(id);
		}

		public void stopAndRemovePlayerById(String id) {
			StreamManagerDownload player = players.remove(id);
			if (player != null) {
				player.cancel();
			}
		}
	}

	/** Logs what a session tells; a failure goes to the page. */
	private class SessionListener implements StreamManagerDownloadListener {
		private final String id;

		SessionListener(String id) {
			this.id = id;
		}

		@Override
		public void updateActivity(String activity) {
			LOGGER.info(id + ": " + activity);
		}

		@Override
		public void updateStats(int etaSecs, int bufferSecs, long bufferBytes, int lookAheadSecs) {
			LOGGER.debug(id + ": eta " + etaSecs + " s, buffer " + bufferSecs + " s (" + bufferBytes + " bytes)");
		}

		@Override
		public void ready() {
			LOGGER.info(id + ": ready to play");
		}

		@Override
		public void failed(Throwable error) {
			playersContainer.remove(id);
			if (!(error instanceof CancelException)) {
				LOGGER.error(id + " failed", error);
				BrowserFunctionInvoker.showError(error.getMessage());
			}
		}
	}
}
