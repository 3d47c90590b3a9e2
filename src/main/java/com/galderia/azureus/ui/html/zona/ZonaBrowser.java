package com.galderia.azureus.ui.html.zona;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.ui.swt.mainwindow.OpenContext;
import org.lanlelin.azureus2.ui.swt.mainwindow.TorrentOpener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galderia.azureus.core.messenger.ClientMessageContext;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.ui.swt.browser.listener.AdvertListener;
import com.galderia.azureus.ui.swt.browser.listener.ConfigListener;
import com.galderia.azureus.ui.swt.browser.listener.GameListener;
import com.galderia.azureus.ui.swt.browser.listener.LinkListener;
import com.galderia.azureus.ui.swt.browser.listener.LogListener;
import com.galderia.azureus.ui.swt.browser.listener.MyDownloadsListener;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;
import com.galderia.azureus.ui.swt.browser.listener.TopListener;
import com.galderia.azureus.ui.swt.browser.listener.VkontakteListener;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;
import com.galderia.azureus.ui.swt.browser.listener.playlistener.PlayListener;
import com.galderia.azureus.ui.swt.browser.listener.user.UserListener;

import ru.normevel.core.utils.ValueHolder;
import ru.normevel.search.SearchResult;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.image.AsynchCachedImageFactory;
import ru.normevel.search.zona.DataProviderFactory;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.ZonaTorrentSearchResult;
import ru.normevel.search.zona.filter.FilterParams;
import ru.normevel.search.zona.filter.FilterStatePersister;
import ru.quasatec.player.IMediaPlayer;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * The embedded page: the browser in the main shell, the page listeners and what they share.
 */
public class ZonaBrowser {
	private static final Logger LOGGER = LoggerFactory.getLogger(ZonaBrowser.class);

	/**
	 * Set: the provider plugin copies its page into the html folder at start; null: the folder is deleted.
	 */
	public static final ValueHolder<Boolean> NO_COVER = new ValueHolder<Boolean>(Boolean.TRUE);

	/**
	 * The relative links of a page, a style sheet or a script: src="…", href="…" and url(…).
	 */
	private static final Pattern LINK = Pattern.compile("(?:src|href)\\s*=\\s*[\"']([^\"'#?]+)|url\\(\\s*[\"']?([^\"')#?]+)");

	/**
	 * Told once the page's script runs (the page's closeSplash).
	 */
	public interface IJavaScriptInitializeListener {
		void onJavaScriptInitialized();
	}

	private static volatile ZonaBrowser instance;

	private final Browser browser;
	private final ClientMessageContext context;
	private final VideoPlayer videoPlayer;
	private final PlayListener playListener = new PlayListener();
	private final AdvertListener advertListener = new AdvertListener();
	private final ConfigListener configListener = new ConfigListener();
	private final List<IJavaScriptInitializeListener> javaScriptInitializeListeners = new CopyOnWriteArrayList<IJavaScriptInitializeListener>();
	/** The results looked up by id so far. */
	private final Map<String, SearchResult> searchResults = new ConcurrentHashMap<String, SearchResult>();
	private volatile boolean minimized;
	private volatile boolean stoppedIncorrectly;

	private ZonaBrowser(Shell shell) {
		StackLayout layout = new StackLayout();
		shell.setLayout(layout);
		browser = new Browser(shell, SWT.NONE);
		layout.topControl = browser;
		context = new ClientMessageContext(browser);
		videoPlayer = new VideoPlayer(shell, browser);
		initUserDataDirectoryDependentClasses();
		addListener(new PageListener(this));
		addListener(new LogListener());
		addListener(new LinkListener());
		addListener(playListener);
		addListener(advertListener);
		addListener(new VkontakteListener());
		addListener(new GameListener());
		addListener(new MyDownloadsListener(this));
		TopListener topListener = new TopListener();
		addListener(topListener);
		addListener(new SearchListener(topListener));
		OpenMyPageListener.initMyDownloads();
		UserListener userListener = new UserListener();
		addListener(userListener);
		userListener.startSyncManager(false);
		shell.layout();
	}

	public static ZonaBrowser getInstance() {
		return instance;
	}

	/**
	 * Builds the page in the main shell, with its message listeners and the video player, and loads it.
	 */
	public static void registerBrowser(Shell shell) {
		instance = new ZonaBrowser(shell);
		instance.browser.setUrl(new File(getHtmlDir(), "index.html").toURI().toString());
	}

	private void addListener(AbstractBrowserMessageListener listener) {
		context.addMessageListener(listener);
		if (listener instanceof IJavaScriptInitializeListener) {
			javaScriptInitializeListeners.add((IJavaScriptInitializeListener) listener);
		}
	}

	public Browser getBrowser() {
		return browser;
	}

	public ClientMessageContext getContext() {
		return context;
	}

	public VideoPlayer getVideoPlayer() {
		return videoPlayer;
	}

	public PlayListener getPlayListener() {
		return playListener;
	}

	public AdvertListener getAdvertListener() {
		return advertListener;
	}

	/** Plays as the page's play request with these parameters does. */
	public void play(Map<String, Object> params) {
		playListener.handleMessage(new BrowserMessage(PlayListener.LISTENER_ID, PlayListener.OPERATION_PLAY, params));
	}

	/** The media engine of the player that plays, null for none. */
	public IMediaPlayer getCurrentMediaPlayer() {
		return videoPlayer.getMediaPlayer();
	}

	/**
	 * The entity with this id: the one looked up before (a known torrent's own entity), else the search
	 * index's (null when it has none); for a torrent's hash, the entity of the search's torrent of that hash.
	 */
	public ZonaEntitySearchResult getEntity(String id) throws ZonaSearchException {
		SearchResult known = searchResults.get(id);
		if (known instanceof ZonaEntitySearchResult) {
			return (ZonaEntitySearchResult) known;
		}
		if (known instanceof ZonaTorrentSearchResult) {
			return ((ZonaTorrentSearchResult) known).getEntity();
		}
		if (id.matches("[0-9A-Fa-f]{40}")) {
			ZonaTorrentSearchResult torrent = ZonaSearchProvider.getTorrent(Collections.singletonMap("hash", id));
			return torrent == null ? null : torrent.getEntity();
		}
		ZonaEntitySearchResult entity = ZonaSearchProvider.getEntity(id);
		if (entity != null) {
			searchResults.put(id, entity);
		}
		return entity;
	}

	/**
	 * The result with this id among those known or shown by the top pages, null for any other.
	 */
	public SearchResult getSearchResult(String id) {
		SearchResult known = searchResults.get(id);
		try {
			return known != null ? known : TopListener.getSearchResult(id);
		} catch (IOException e) {
			return null;
		}
	}

	/** Known from now on by its id. */
	public void addSearchResult(SearchResult result) {
		searchResults.put(result.getId(), result);
	}

	/**
	 * The main window's state: minimised (or in the tray) or not.
	 */
	public void setMinimized(boolean minimized) {
		this.minimized = minimized;
	}

	public void onJavaScriptInitialized() {
		for (IJavaScriptInitializeListener listener : javaScriptInitializeListeners) {
			listener.onJavaScriptInitialized();
		}
	}

	/**
	 * The previous run did not end normally.
	 */
	public void setStoppedIncorrectly() {
		stoppedIncorrectly = true;
		LOGGER.warn("the previous run did not end normally");
	}

	public ConfigListener getConfigListener() {
		return configListener;
	}

	/**
	 * Plays (play) or downloads the best torrent of the entity with this id, as the page's play request of
	 * a torrent does; an entity that the search index doesn't know, or without a torrent, is an error on the
	 * page.
	 */
	public void handleEntity(String entityId, Boolean play) {
		try {
			ZonaEntitySearchResult entity = getEntity(entityId);
			ZonaTorrentSearchResult torrent = entity == null ? null : entity.getBestTorrent(true, Collections.<String, Object> emptyMap());
			if (torrent == null) {
				BrowserFunctionInvoker.showError("Nothing to play: " + entityId);
				return;
			}
			playListener.handleSearchResult(torrent, PlayListener.OPERATION_PLAY, Collections.<String, Object> singletonMap("download", !play), null);
		} catch (ZonaSearchException e) {
			LOGGER.error("can't open the entity " + entityId, e);
			BrowserFunctionInvoker.showError(e.getMessage());
		}
	}

	/** Adds the torrent of this hash that the search doesn't know through its magnet link, played when play. */
	public void playExternalTorrentino(String hash, Boolean play) {
		TorrentOpener.openTorrent("magnet:?xt=urn:btih:" + hash, null, null, OpenContext.create(play));
	}

	/**
	 * Creates the classes that keep their data in the user folder: the filter state, the search's data
	 * providers (which read it) and "my page" with its synced variables.
	 */
	public void initUserDataDirectoryDependentClasses() {
		String userDir = FileUtil.getUserFile("").getAbsolutePath();
		FilterStatePersister.init(userDir, null);
		DataProviderFactory.init(userDir);
		// the folder that CacheLoader fills beside its cache
		AsynchCachedImageFactory.setImageFolder(FileUtil.getUserFile("images"));
		// adult films, series and TV genres while the family filter is off
		FilterParams.getInstance().setParamValueProvider("adult", new FilterParams.IParamValueProvider() {
			@Override
			public Object getParamValue() {
				return !COConfigurationManager.getBooleanParameter("family-filter");
			}
		});
		OpenMyPageListener.registerSyncVariables();
	}

	public static File getHtmlDir() {
		return FileUtil.getUserFile("html");
	}

	/**
	 * Copies the resource at path (relative to base) into destDir under the same path and, for a page, a
	 * style sheet or a script read in charset, every resource its relative links name, each once.
	 */
	public static void copyResource(String path, URL base, File destDir, HashSet<String> visited, String charset) throws IOException {
		if (!visited.add(path)) {
			return;
		}
		File dest = new File(destDir, path);
		FileUtil.mkdirs(dest.getParentFile());
		try (InputStream is = new URL(base, path).openStream()) {
			Files.copy(is, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		if (!path.matches("(?i).*\\.(html?|css|js)")) {
			return;
		}
		String folder = path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "";
		Matcher m = LINK.matcher(new String(Files.readAllBytes(dest.toPath()), charset));
		while (m.find()) {
			String link = m.group(1) != null ? m.group(1) : m.group(2);
			if (!link.contains(":") && !link.startsWith("/")) {
				copyResource(new URL(new URL("file:/" + folder), link).getPath().substring(1), base, destDir, visited, charset);
			}
		}
	}
}
