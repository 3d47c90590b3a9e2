package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.swt.browser.listener.user.UserPage.quietly;
import static com.galderia.azureus.ui.swt.browser.listener.user.UserPage.waitForCall;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.core3.download.DownloadManager;

import com.dampcake.bencode.Bencode;
import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.core.utils.JSON;
import ru.quasatec.download.TorrentDownload;

/** The page's downloads forms in the running program, on a desktop whose program for files writes each one it opens to a file. */
class MyDownloadsListenerTest {

	static File downloads;
	static File opened;

	@BeforeAll
	static void start() throws Exception {
		opened = ProgramRun.opener("files", "%f", "video/x-msvideo text/plain inode/directory");
		downloads = ProgramRun.startSaving(() -> {});
	}

	/**
	 * Job 2: torrents added by URL and by magnet link come into the page's list and file list; suspend and
	 * proceed a download or a file of it, move it in the queue, open it and its file with the desktop,
	 * delete a file of it and then the whole of it with its data.
	 */
	@Test
	void downloadsFromThePage() throws Exception {
		File pack = torrent("pack", "a.avi", 100000, "b.txt", 5000);
		ProgramRun.send("downloads.addTorrent", "type", "url", "value", pack.toURI().toString());
		String magnet = "magnet:?xt=urn:btih:0000&xs=http%3A%2F%2Fmedia.site.example%2Fmag.avi.torrent%3Fsize%3D50000";
		ProgramRun.send("downloads.addTorrent", "type", "magnet", "value", magnet);
		DownloadManager dm = ProgramRun.download("pack");
		String id = TorrentDownload.getId(dm);
		DownloadManager mag = ProgramRun.download("mag.avi");
		ProgramRun.waitFor("both complete", () -> dm.getState() == DownloadManager.STATE_SEEDING && mag.getState() == DownloadManager.STATE_SEEDING);

		ProgramRun.send("downloads.openPage", "filter", "done", "pageKey", "7", "select", "[\"" + id + "\"]");
		String page = waitForCall("openDownloadPage", "[");
		assertTrue(page.contains("{\\\"id\\\":\\\"" + id + "\\\",\\\"name\\\":\\\"pack\\\""), page);
		assertTrue(page.contains("\\\"selected\\\":true") && page.contains("\\\"state\\\":\\\"done\\\"") && page.endsWith(",\"done\",\"7\"]"), page);

		ProgramRun.send("downloads.getFileList", "id", id);
		String files = waitForCall("openTorrentFileList", "[");
		assertTrue(files.contains("\"id\":\"" + id + ":0\",\"index\":0,\"name\":\"a.avi\",\"size\":100000,\"downloaded\":100000"), files);
		assertTrue(files.contains("\"name\":\"b.txt\"") && files.contains("\"playable\":false"), files);

		ProgramRun.send("downloads.suspend", "id", id + ":1," + id);
		ProgramRun.waitFor("suspended", () -> file(dm, 1).isSkipped() && dm.getState() == DownloadManager.STATE_STOPPED);
		ProgramRun.send("downloads.proceed", "id", id + "," + id + ":1");
		ProgramRun.waitFor("going on", () -> !file(dm, 1).isSkipped() && dm.getState() == DownloadManager.STATE_SEEDING);

		int at = dm.getPosition();
		ProgramRun.send("downloads.priority-down", "id", id);
		ProgramRun.waitFor("one down", () -> dm.getPosition() == at + 1 && mag.getPosition() == at);
		ProgramRun.send("downloads.priority-up", "id", id);
		ProgramRun.waitFor("back up", () -> dm.getPosition() == at);

		ProgramRun.send("downloads.open", "id", id);
		ProgramRun.send("downloads.open", "id", id + ":1");
		ProgramRun.waitFor("opened", () -> opened().contains(new File(downloads, "pack").getPath())
				&& opened().contains(new File(downloads, "pack/b.txt").getPath()));

		ProgramRun.send("downloads.delete", "id", id + ":1");
		ProgramRun.waitFor("the file deleted", () -> !new File(downloads, "pack/b.txt").exists() && file(dm, 1).isSkipped());
		ProgramRun.waitFor("the page told of no whole item", () -> "[\"\",\"\"]".equals(ProgramRun.call("deleteItemFromDownloadPage")));
		deleteWithData(id);
		ProgramRun.waitFor("the page told", () -> ("[\"" + id + "\",\"" + id + "\"]").equals(ProgramRun.call("deleteItemFromDownloadPage")));
		assertNull(ru.quasatec.download.DownloadManager.instance().getDownload(id));
		assertFalse(AzureusCoreFactory.getSingleton().getGlobalManager().getDownloadManagers().contains(dm));
		assertFalse(new File(downloads, "pack").exists());
		assertNull(ProgramRun.call("setPlayerToDefault"));
	}

	/**
	 * Job 2: a film in a download plays from the page; the download stays kept for itself when the player
	 * closes. Deleting the file that plays resets the player.
	 */
	@Test
	void deleteOfThePlayingFile() throws Exception {
		ProgramRun.send("downloads.addTorrent", "type", "url", "value", "http://media.site.example/film.avi.torrent?seconds=20&size=300000");
		DownloadManager dm = ProgramRun.download("film.avi");
		String id = TorrentDownload.getId(dm);
		ProgramRun.waitFor("complete", () -> dm.getState() == DownloadManager.STATE_SEEDING);
		ru.quasatec.download.DownloadManager downloads = ru.quasatec.download.DownloadManager.instance();
		VideoPlayer player = ZonaBrowser.getInstance().getVideoPlayer();
		ProgramRun.send("downloads.openFileInTorrent", "fileid", id + ":0");
		// a hash the search doesn't know has no entity: the file plays all the same
		ProgramRun.waitFor("the film playing", () -> player.isPlaybackStarted() && (id + ":0").equals(downloads.getCurrentDownloadPlaying()));
		player.closePlayer(true);
		ProgramRun.waitFor("the player closed", () -> ProgramRun.ui(() -> !player.isActive()));
		assertEquals(DownloadManager.STATE_SEEDING, dm.getState());
		assertFalse(downloads.getDownload(id).isPlayOnly());

		ProgramRun.send("downloads.openFileInTorrent", "fileid", id + ":0");
		ProgramRun.waitFor("the film playing", () -> player.isActive());
		ProgramRun.send("downloads.delete", "id", id + ":0");
		ProgramRun.waitFor("the player reset", () -> ProgramRun.call("setPlayerToDefault") != null && !player.isActive()
				&& "".equals(downloads.getCurrentDownloadPlaying()));
		ProgramRun.waitFor("the file deleted", () -> file(dm, 0).isSkipped() && !file(dm, 0).getFile(true).exists());
	}

	/**
	 * The page's list by filter: its name saved, the saved one when none comes, all for an unknown one; the
	 * status of the items asked for, those changed since last given, only while the downloads page shows.
	 */
	@Test
	void filtersAndUpdates() throws Exception {
		ProgramRun.send("downloads.addTorrent", "type", "url", "value", "http://media.site.example/series.avi.torrent?size=50000");
		DownloadManager dm = ProgramRun.download("series.avi");
		ProgramRun.send("downloads.addTorrent", "type", "url", "value", "http://media.site.example/next.avi.torrent?size=50000");
		DownloadManager next = ProgramRun.download("next.avi");
		String id = TorrentDownload.getId(dm);
		ProgramRun.waitFor("both complete", () -> next.getState() == DownloadManager.STATE_SEEDING && dm.getState() == DownloadManager.STATE_SEEDING);
		Thread.sleep(5000); // no rate any more
		OpenMyPageListener.getSearchResult(id).setSearchType("episode");
		assertTrue(page("episode").contains(id));
		assertFalse(page("movie").contains(id));
		assertFalse(page("active").contains(id));
		assertTrue(page("done").contains(id));
		assertTrue(page("unknown").contains(id) && ProgramRun.call("openDownloadPage").endsWith(",\"\",\"1\"]"));
		assertEquals("", COConfigurationManager.getStringParameter("Downloads filter"));
		page("episode");
		ProgramRun.send("downloads.openPage", "pageKey", "1", "select", "[]");
		assertTrue(waitForCall("openDownloadPage", "[").endsWith(",\"episode\",\"1\"]"));

		String items = "[\"" + id + "\", null]";
		ProgramRun.send("page.open", "name", "search", "pageKey", "2");
		ProgramRun.send("downloads.getUpdateItems", "items", items);
		Thread.sleep(1000);
		assertNull(ProgramRun.call("updateDownloadsStatus"));
		ProgramRun.send("page.open", "name", "download", "pageKey", "3");
		ProgramRun.send("downloads.getUpdateItems", "items", items);
		assertEquals("[\"{}\"]", waitForCall("updateDownloadsStatus", "["));
		int at = dm.getPosition();
		ProgramRun.send("downloads.priority-down", "id", id);
		ProgramRun.waitFor("one down", () -> dm.getPosition() == at + 1);
		ProgramRun.send("downloads.getUpdateItems", "items", items);
		String update = waitForCall("updateDownloadsStatus", "[");
		assertTrue(update.contains(id) && update.contains("\\\"position\\\":" + (at + 1)), update);
	}

	/** A stream's item id is its URL, whose ":" names no file: its file list and its opening with the desktop. */
	@Test
	void streamByItsUrl() throws Exception {
		String url = "http://media.site.example/clip.avi?seconds=5&size=100000";
		ProgramRun.send("play.play", "id", url);
		ProgramRun.waitFor("the stream listed", () -> ru.quasatec.download.DownloadManager.instance().getDownload(url) != null);
		ProgramRun.send("downloads.getFileList", "id", url);
		assertTrue(waitForCall("openTorrentFileList", "[").startsWith("[" + JSON.toString(url) + ",[{\"id\":" + JSON.toString(url + ":0")));
		// opened once it is whole and kept: the desktop knows an empty file as no film, and the copy moves when whole
		ProgramRun.waitFor("the copy kept", () -> new File(downloads, "video/done/" + url + "/clip.avi").length() == 100000);
		ProgramRun.send("downloads.open", "id", url);
		ProgramRun.waitFor("the copy opened", () -> opened().contains("clip.avi"));
	}

	/** The page's list with this filter, its JSON. */
	private static String page(String filter) throws Exception {
		ProgramRun.send("downloads.openPage", "filter", filter, "pageKey", "1", "select", "[]");
		return (String) ((Object[]) JSON.parse(waitForCall("openDownloadPage", "[")))[0];
	}

	private static void deleteWithData(String id) throws Exception {
		ProgramRun.page("downloads.delete");
		ProgramRun.ui(() -> ZonaBrowser.getInstance().getBrowser().execute("calls = {}; var f = document.getElementById('downloads.delete');"
				+ "f.elements.id.value = '" + id + "'; f.elements.removeData.checked = true; f.querySelector('button').click();"));
	}

	private static String opened() {
		return String.valueOf(quietly(() -> Files.readString(opened.toPath())));
	}

	static DiskManagerFileInfo file(DownloadManager dm, int index) {
		return dm.getDiskManagerFileInfoSet().getFiles()[index];
	}

	/** A torrent of files (name, length, ...) under name in a folder of their data, which is its web seed. */
	static File torrent(String name, Object... files) throws Exception {
		File seed = Files.createTempDirectory("seed").toFile();
		List<Object> list = new ArrayList<>();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int i = 0; i < files.length; i += 2) {
			byte[] bytes = new byte[(Integer) files[i + 1]];
			new Random(i).nextBytes(bytes);
			File file = new File(seed, name + "/" + files[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), bytes);
			data.writeBytes(bytes);
			list.add(Map.of("length", (long) bytes.length, "path", List.of(files[i])));
		}
		byte[] all = data.toByteArray();
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		for (int at = 0; at < all.length; at += 16384) {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(all, at, Math.min(16384, all.length - at));
			pieces.writeBytes(sha1.digest());
		}
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("files", list);
		info.put("name", name);
		info.put("piece length", 16384L);
		info.put("pieces", ByteBuffer.wrap(pieces.toByteArray()));
		File torrent = new File(seed, name + ".torrent");
		Files.write(torrent.toPath(), new Bencode(true).encode(Map.of("info", info, "url-list", seed.toURI().toString())));
		return torrent;
	}
}
