package com.galderia.azureus.ui.html.zona;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.torrent.TOTorrentFactory;
import org.lanlelin.azureus2.core3.util.FileUtil;

import com.galderia.azureus.ui.swt.ProgramRun;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;

import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.filter.FilterStatePersister;
import ru.quasatec.download.DownloadManager;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InitXMLLoaderTest {

	static final String HASH = "4E7B0C41DCD57EF53ECAD93DBF33D7F635DBF017";

	static void initXml(String attributes) throws Exception {
		Files.writeString(FileUtil.getUserFile("init.xml").toPath(), "<items><item " + attributes + "/></items>");
	}

	@BeforeAll
	static void start() throws Exception {
		ProgramRun.startSaving(() -> initXml("hash='" + HASH + "' family='true' filter='movie.year=2000;movie.rating=7-8;movie.sort;year=1990;movie.x.y=1'"));
	}

	/**
	 * Job 4: init.xml, there at the start, sets the family filter and the search filters it names (its
	 * malformed entries left out); at the first open of a page its torrent, without autoplay, is downloaded
	 * and the downloads page opens on its group; then the file goes.
	 */
	@Test
	@Order(1)
	void initXmlAppliesItsFiltersAndItsTorrentIsDownloadedOnTheFirstOpen() throws Exception {
		assertTrue(COConfigurationManager.getBooleanParameter("family-filter"));
		assertEquals(Map.of("movie", Map.of("year", "2000", "rating", "7-8")), FilterStatePersister.getInstance().getState());
		assertEquals("2000", ZonaSearchProvider.getFilterState("movie").get("year"));

		ProgramRun.send("page.open", "name", "top", "pageKey", "3");
		ProgramRun.waitFor("the downloads page", () -> String.valueOf(ProgramRun.call("openDownloadPage")).contains(",\"movie\","));
		ProgramRun.waitFor("the torrent's download", () -> DownloadManager.instance().getDownload(HASH) != null);
		assertTrue(OpenMyPageListener.getSearchResult(HASH).isSavedForDownload());
		assertFalse(FileUtil.getUserFile("init.xml").exists());
	}

	/** Of entity, hash and url the first there is taken; a url that is no torrent is kept with its title, not played. */
	@Test
	@Order(2)
	void autoplayTakesTheEntityFirstAndAUrlWithItsTitle() throws Exception {
		String url = "http://media.site.example/clip.avi?seconds=120&size=3000000&rate=500000";
		initXml("entity='e100002' url='" + url.replace("&", "&amp;") + "' autoplay='true'");
		InitXMLLoader.INSTANCE.init();
		InitXMLLoader.INSTANCE.processAutoplay();
		String best = ZonaSearchProvider.getEntity("e100002").getBestTorrent(true, Map.of()).getId();
		assertNotNull(ZonaBrowser.getInstance().getSearchResult(best));
		assertNull(OpenMyPageListener.getSearchResult(url));

		initXml("url='" + url.replace("&", "&amp;") + "' title='A clip'");
		InitXMLLoader.INSTANCE.init();
		InitXMLLoader.INSTANCE.processAutoplay();
		assertEquals("A clip", OpenMyPageListener.getSearchResult(url).getName());
		assertNotEquals(url, DownloadManager.instance().getCurrentDownloadPlaying());
		assertFalse(FileUtil.getUserFile("init.xml").exists());
	}

	/** A hash the search doesn't know goes to the engine as a magnet and the downloads page opens; a broken file goes. */
	@Test
	@Order(3)
	void anUnknownHashOpensItsMagnetAndABrokenFileIsDeleted() throws Exception {
		File torrent = Files.createTempFile("ext", ".torrent").toFile();
		try (InputStream made = new URL("http://media.site.example/ext.avi.torrent?seconds=10&size=200000").openStream()) {
			Files.write(torrent.toPath(), made.readAllBytes());
		}
		String hash = HexFormat.of().withUpperCase().formatHex(TOTorrentFactory.deserialiseFromBEncodedFile(torrent).getHash());
		ProgramRun.send("page.open", "name", "top");
		initXml("hash='" + hash + "'");
		InitXMLLoader.INSTANCE.init();
		InitXMLLoader.INSTANCE.processAutoplay();
		ProgramRun.waitFor("the downloads page", () -> "[]".equals(ProgramRun.call("openDownloadPage")));
		ProgramRun.waitFor("the magnet's download", () -> DownloadManager.instance().getDownload(hash) != null);

		Files.writeString(FileUtil.getUserFile("init.xml").toPath(), "<items><item hash='x'>");
		InitXMLLoader.INSTANCE.init();
		assertFalse(FileUtil.getUserFile("init.xml").exists());
	}
}
