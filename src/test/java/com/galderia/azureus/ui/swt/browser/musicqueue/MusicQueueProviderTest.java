package com.galderia.azureus.ui.swt.browser.musicqueue;

import static com.galderia.azureus.ui.swt.browser.listener.user.UserPage.waitForCall;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.swt.ProgramRun;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener;

import ru.normevel.core.utils.JSON;
import ru.normevel.vkontakte.VkStandIn;
import ru.quasatec.download.TorrentDownload;

/** The music queues of the downloads page and the music top in the running program (nothing in it picks the queue yet: MusicQueueProvider does here). */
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

	/**
	 * Job 5 of the music queue: the music top opened from the page is the queue of the music page, with the
	 * same next and previous, repeat and shuffle; once another top replaced it, the queue goes over to that
	 * list at the first track no longer shown, and only then.
	 */
	@Test
	void musicTopQueue() throws Exception {
		VkStandIn.start();
		ProgramRun.startSaving(() -> {});
		List<String> a = top("popular", ""), b = List.of("audio1002-3", "audio1002-4", "audio1002-5");
		MusicQueueProvider queue = MusicQueueProvider.INSTANCE;
		queue.setCurrentStrategy("music");
		IQueueStrategy strategy = queue.getCurrentStrategy();
		assertSame(SearchPageStrategy.INSTANCE, strategy);
		assertEquals(a.get(1), queue.getNextMusicId(a.get(0), false));
		assertEquals(a.get(0), queue.getNextMusicId(a.get(7), false));
		assertNull(queue.getNextMusicId(a.get(7), true));
		assertEquals(a.get(7), queue.getPreviousMusicId(a.get(0)));
		assertEquals(a.get(0), queue.getPreviousMusicId(a.get(1)));
		strategy.setRepeating(true);
		assertEquals(a.get(1), queue.getNextMusicId(a.get(1), true));
		assertEquals(a.get(2), queue.getNextMusicId(a.get(1), false));
		strategy.setRepeating(false);
		strategy.setShuffling(true);
		Set<String> cycle = new HashSet<>();
		for (String id = a.get(0); cycle.add(id);) {
			id = queue.getNextMusicId(id, false);
		}
		assertEquals(Set.copyOf(a), cycle);
		strategy.setShuffling(false);

		assertEquals(b, top("friends", "1002"));
		assertEquals(a.get(1), queue.getNextMusicId(a.get(0), false));
		assertEquals(b.get(0), queue.getNextMusicId(a.get(2), false));
		assertEquals(b.get(1), queue.getNextMusicId(b.get(0), false));
		assertEquals(b.get(2), queue.getPreviousMusicId(b.get(0)));
		assertEquals(b.get(0), queue.getNextMusicId(a.get(2), false));
	}

	/** The ids of the music top that the page's form opens. */
	private static List<String> top(String type, String friend) throws Exception {
		ProgramRun.send("top.open", "type", "music", "step", "0", "pageKey", "1", "topType", type, "friendId", friend);
		List<String> ids = new ArrayList<>();
		for (Object item : (Object[]) JSON.parse((String) ((Object[]) JSON.parse(waitForCall("openMusicPage", "[")))[0])) {
			ids.add((String) ((Map<?, ?>) item).get("itemId"));
		}
		return ids;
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
