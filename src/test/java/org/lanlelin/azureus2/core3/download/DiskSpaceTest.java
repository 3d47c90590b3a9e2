package org.lanlelin.azureus2.core3.download;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.ui.swt.mainwindow.OpenContext;
import org.lanlelin.azureus2.ui.swt.mainwindow.TorrentOpener;

import com.dampcake.bencode.Bencode;
import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.ProgramRun;

import ru.quasatec.download.TorrentDownload;
import ru.quasatec.i18n.MessageText;

/** The room on disk for the downloads of the running program. */
class DiskSpaceTest {

	static File downloads;

	@BeforeAll
	static void start() throws Exception {
		downloads = ProgramRun.startSaving(() -> {});
	}

	/**
	 * Job 5: a torrent opened to play plays; once the player is closed, adding from the page a torrent
	 * bigger than the room on the disk deletes that download kept only for playing and, the room still
	 * short, the page warns of it.
	 */
	@Test
	void oldDownloadsGoWhenRoomIsShort() throws Exception {
		TorrentOpener.openTorrent("http://media.site.example/old.avi.torrent?seconds=10&size=200000", null, null, OpenContext.create(true));
		DownloadManager old = ProgramRun.download("old.avi");
		String id = TorrentDownload.getId(old);
		VideoPlayer player = ZonaBrowser.getInstance().getVideoPlayer();
		ProgramRun.waitFor("it playing", () -> player.isActive() && old.getState() == DownloadManager.STATE_SEEDING);
		player.closePlayer(true);
		ProgramRun.waitFor("the player closed", () -> ProgramRun.ui(() -> !player.isActive()));

		File huge = torrent("huge.bin", downloads.getUsableSpace() + (1L << 30));
		ProgramRun.send("downloads.addTorrent", "type", "url", "value", huge.toURI().toString());
		ProgramRun.waitFor("the warning", () -> ProgramRun.call("showWarning") != null);
		String pattern = Pattern.quote(MessageText.getString("DiskSpace.warning", new String[] { "N", downloads.getPath() })).replace("N", "\\E(\\d+)\\Q");
		Matcher warning = Pattern.compile("\\[\"" + pattern + "\"\\]").matcher(ProgramRun.call("showWarning"));
		assertTrue(warning.matches(), ProgramRun.call("showWarning"));
		assertTrue(Math.abs(Long.parseLong(warning.group(1)) - 1024) < 50, warning.group(1));
		assertNull(ru.quasatec.download.DownloadManager.instance().getDownload(id));
		assertFalse(AzureusCoreImpl.getSingleton().getGlobalManager().getDownloadManagers().contains(old));
		assertFalse(new File(downloads, "old.avi").exists());
		ProgramRun.download("huge.bin");
	}

	/** A download out of room waits until there is room, then is checked and queued again. */
	@Test
	void restartOnceThereIsRoom() throws Exception {
		File filler = new File(downloads, "filler");
		try (RandomAccessFile raf = new RandomAccessFile(filler, "rw")) {
			byte[] block = new byte[1 << 20];
			for (int i = 0; i < 300; i++) {
				raf.write(block);
			}
		}
		File big = torrent("big.bin", downloads.getUsableSpace() + (100L << 20));
		TorrentOpener.openTorrents(new String[] { big.getPath() });
		DownloadManager dm = ProgramRun.download("big.bin");
		dm.stopIt(DownloadManager.STATE_ERROR, false, false);
		DiskSpace.getInstance().restartDownload(dm);
		Thread.sleep(6000);
		assertEquals(DownloadManager.STATE_ERROR, dm.getState());
		filler.delete();
		ProgramRun.waitFor("queued again", () -> dm.getState() == DownloadManager.STATE_QUEUED);
	}

	/** The free space of every drive root, each under its own path. */
	@Test
	void freeSpaceOfEachRoot() {
		assertEquals(Arrays.stream(File.listRoots()).map(File::getPath).collect(Collectors.toSet()), DiskSpace.getInstance().getFreeSpace().keySet());
	}

	/** A torrent of one file of that length, in pieces of 1 GiB, with no source. */
	private static File torrent(String name, long length) throws Exception {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("length", length);
		info.put("name", name);
		info.put("piece length", 1L << 30);
		info.put("pieces", ByteBuffer.wrap(new byte[(int) (20 * ((length >> 30) + 1))]));
		File torrent = Files.createTempFile(name, ".torrent").toFile();
		Files.write(torrent.toPath(), new Bencode(true).encode(Map.of("info", info)));
		return torrent;
	}
}
