package com.galderia.azureus.ui.swt.browser.musicqueue;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.swt.ProgramRun;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;

import ru.quasatec.download.TorrentDownload;

/** The music queue of the downloads page in the running program (nothing in it picks the queue yet: MusicQueueProvider does here). */
class MusicQueueProviderTest {

	/**
	 * Job 7: next and previous over the music downloads in their order, the first after the last and the
	 * last before the first when asked, none after the last when automatic, the same one again when
	 * repeating, and the shuffled order when shuffling.
	 */
	@Test
	void downloadPageQueue() throws Exception {
		File downloads = ProgramRun.startSaving(() -> {});
		String a = add("a", true), film = add("film", false), b = add("b", true), c = add("c", true);
		MusicQueueProvider queue = MusicQueueProvider.INSTANCE;
		queue.setCurrentStrategy("download");
		IQueueStrategy strategy = queue.getCurrentStrategy();
		assertSame(DownloadPageStrategy.INSTANCE, strategy);
		assertEquals(b, queue.getNextMusicId(a, false));
		assertEquals(a, queue.getNextMusicId(c, false));
		assertNull(queue.getNextMusicId(c, true));
		assertEquals(c, queue.getPreviousMusicId(a));
		assertEquals(a, queue.getPreviousMusicId(b));
		assertNull(queue.getNextMusicId(film, false));

		strategy.setRepeating(true);
		assertEquals(b, queue.getNextMusicId(b, true));
		assertEquals(c, queue.getNextMusicId(b, false));
		strategy.setRepeating(false);

		strategy.setShuffling(true);
		Set<String> cycle = new HashSet<>();
		for (String id = a; cycle.add(id);) {
			id = queue.getNextMusicId(id, false);
		}
		assertEquals(Set.of(a, b, c), cycle);
		strategy.setShuffling(false);

		queue.setCurrentStrategy("settings");
		assertSame(strategy, queue.getCurrentStrategy());
		ru.quasatec.download.DownloadManager.instance().getDownload(b).delete(true);
		queue.setCurrentStrategy("download");
		assertEquals(c, queue.getNextMusicId(a, false));
	}

	/** The id of the torrent added from the page, its kept result made music or not. */
	private static String add(String name, boolean music) throws Exception {
		ProgramRun.send("downloads.addTorrent", "type", "url", "value", "http://media.site.example/" + name + ".avi.torrent?size=20000");
		String id = TorrentDownload.getId(ProgramRun.download(name + ".avi"));
		ProgramRun.waitFor("listed", () -> ru.quasatec.download.DownloadManager.instance().hasDownload(id));
		if (music) {
			OpenMyPageListener.getSearchResult(id).setSearchType("music");
		}
		return id;
	}
}
