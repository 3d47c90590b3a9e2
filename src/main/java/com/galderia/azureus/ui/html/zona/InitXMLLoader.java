/*
 * Reads an optional init.xml from the user directory at startup and acts on it once. init converts
 * the XML into properties with keys such as items.item._hash. applyConfigParameters then seeds the
 * family filter and search filters, and processAutoplay opens the entity, torrent hash or URL the
 * file names. init must run first, because both later steps do nothing while properties is null.
 * The file is deleted once processAutoplay succeeds or when it can't be parsed, and kept when
 * opening its item fails.
 */
package com.galderia.azureus.ui.html.zona;

import com.galderia.azureus.ui.swt.browser.listener.MyDownloadsListener;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;
import com.galderia.azureus.ui.swt.browser.listener.playlistener.PlayListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.ui.swt.mainwindow.OpenContext;
import org.lanlelin.azureus2.ui.swt.mainwindow.TorrentOpener;

import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.ZonaTorrentSearchResult;
import ru.normevel.search.zona.filter.FilterStatePersister;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.utils.xml.XmlUtil;

public class InitXMLLoader {

	public static final InitXMLLoader INSTANCE = new InitXMLLoader();

	private static final String INIT_FILE = "init.xml";
	private static final String INIT_FILE_ENTITY = "items.item._entity";
	private static final String INIT_FILE_HASH = "items.item._hash";
	private static final String INIT_FILE_URL = "items.item._url";
	private static final String INIT_FILE_TITLE = "items.item._title";
	private static final String INIT_FILE_IMAGE = "items.item._image";
	private static final String INIT_TYPE = "items.item._type";
	private static final String INIT_FILE_FAMILY = "items.item._family";
	private static final String INIT_FILE_AUTOPLAY = "items.item._autoplay";
	private static final String INIT_FILE_FILTER = "items.item._filter";

	private Properties properties;
	private boolean configParametersApplied;

	private InitXMLLoader() {

	}

	/**
	 * Returns null for a missing file or when the conversion yields null, and those cases keep the
	 * file; any exception while reading or parsing deletes it.
	 */
	private Properties readInitFile() {
		File initFile = FileUtil.getUserFile(INIT_FILE);
		if (!initFile.exists()) {
			return null;
		}
		boolean error = false;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(initFile);
			String xmlToProperties = XmlUtil.xmlToProperties(fileInputStream);
			if (xmlToProperties == null) {
				return null;
			}
			Properties properties = new Properties();
			properties.load(new StringReader(xmlToProperties));
			return properties;
		} catch (Exception e) {
			error = true;
		} finally {
			// Runs on every path, including the returns inside the try.
			if (fileInputStream != null)
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
		}
		if (error) {
			deleteInitFile();
		}
		return null;
	}

	private void deleteInitFile() {
		File initFile = FileUtil.getUserFile(INIT_FILE);
		if (initFile.exists()) {
			// If the file can't be deleted now, deletion is deferred to JVM exit.
			if (!initFile.delete())
				initFile.deleteOnExit();
		}
	}

	public void init() {
		properties = readInitFile();
	}

	public void applyConfigParameters() {
		// Runs at most once after properties were loaded; the flag stays false while properties is
		// null.
		if (!configParametersApplied && properties != null) {
			Boolean init_family = Utils.toBoolean(properties.getProperty(INIT_FILE_FAMILY), null);
			String init_filter = properties.getProperty(INIT_FILE_FILTER);
			if (init_family != null) {
				// The family flag from the file is written only when hasParameter reports no
				// existing family-filter setting, so a value already set is kept.
				if (!COConfigurationManager.hasParameter("family-filter", true)) {
					COConfigurationManager.setParameter("family-filter", init_family);
				}
			}
			if (init_filter != null) {
				// The persister may not exist yet at this point, so the user-data-dependent
				// classes are created first.
				if (FilterStatePersister.getInstance() == null) {
					ZonaBrowser.getInstance().initUserDataDirectoryDependentClasses();
				}
				// Filters from the file apply only when no filter state has been stored yet.
				if (FilterStatePersister.getInstance().getState().isEmpty()){
					// Pairs of the form group.id=value are separated by ';'. For
					// "genre.drama=1;bad", the first pair calls selectFilter("genre", "drama",
					// "1", false), and "bad" is skipped for lacking exactly one '='.
					String[] filters = init_filter.split(";");
					for (String s : filters) {
						String[] split = s.split("=");
						if (split.length != 2)
							continue;
						String[] filterId = split[0].split("\\.");
						// Keys must split into exactly two parts on '.'.
						if (filterId.length != 2)
							continue;
						ZonaSearchProvider.selectFilter(filterId[0], filterId[1], split[1], false);
					}
				}

			}
			configParametersApplied = true;
		}
	}

	public void processAutoplay() {
		// processed starts true whenever properties exist, so a file with none of entity, hash or
		// url is still deleted at the end.
		boolean processed = properties!= null;
		if (!processed)
			return;

		String entity = properties.getProperty(INIT_FILE_ENTITY);
		String hash = properties.getProperty(INIT_FILE_HASH);
		String url = properties.getProperty(INIT_FILE_URL);
		String title = properties.getProperty(INIT_FILE_TITLE);
		String image = properties.getProperty(INIT_FILE_IMAGE);
		String type = properties.getProperty(INIT_TYPE);
		Boolean play = Utils.getBool(properties, INIT_FILE_AUTOPLAY);

		// Only the first present of entity, hash and url is used, in that order.
		if (entity != null) {
			ZonaBrowser.getInstance().handleEntity(entity, play);
		} else if (hash != null) {
			try {
				HashMap<String, String> attributes = new HashMap<String, String>();
				attributes.put("hash", hash);
				ZonaTorrentSearchResult torrent = ZonaSearchProvider.getTorrent(attributes);
				if (torrent != null) {
					Map<String, Object> params = new HashMap<String, Object>();
					// download is the inverse of autoplay, so a start without autoplay queues the
					// torrent instead of playing it.
					params.put("download", !play);
					ZonaBrowser.getInstance().getPlayListener().handleSearchResult(torrent, "play", params, null);
				}else {
					// A hash not found by the search provider is handed to the external player
					// path.
					ZonaBrowser.getInstance().playExternalTorrentino(hash, play);
				}
				// Without autoplay the downloads page opens, on the episode or movie tab when the
				// torrent is known.
				if (!play) {
					if (torrent == null) {
						BrowserFunctionInvoker.openDownloadPage();
					} else {
						MyDownloadsListener.openDownloadPage(torrent.isSerial() ? "episode" : "movie", PageListener.getPageKey());
					}
				}
			} catch (Exception e) {
				BrowserFunctionInvoker.showError(e.getMessage());
				processed = false;
			}
		} else if (url != null) {
			try {
				URL initURL = new URL(url);
				// Magnet links and items typed as torrent go through the torrent opener with the
				// image attached; other URLs become a search result that is played only when play
				// is set.
				if ("magnet".equals(initURL.getProtocol()) || "torrent".equals(type)) {
					OpenContext openContext = OpenContext.create(play);
					openContext.setParam("image", image);
					TorrentOpener.openTorrent(url, null, null, openContext);
				} else {
					SearchResult result = PlayListener.handleUrl(initURL, image, title);
					if (play) {
						ZonaBrowser.getInstance().getPlayListener().handleSearchResult(result, "play", Collections.<String, Object> emptyMap(), result.getImageUrl());
					}
				}

			} catch (Exception e) {
				// A failure clears processed, so init.xml is kept for the next attempt.
				BrowserFunctionInvoker.showError(e.getMessage());
				processed = false;
			}
		}
		if (processed)
			deleteInitFile();
	}

}
