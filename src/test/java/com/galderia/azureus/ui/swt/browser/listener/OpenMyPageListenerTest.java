package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.swt.browser.listener.user.UserPage.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.galderia.azureus.ui.swt.ProgramRun;
import com.galderia.azureus.ui.swt.browser.listener.OpenMyPageListener.GetItemsFilter;

import ru.normevel.search.zona.ZonaSearchProvider;
import ru.quasatec.sync.manager.SyncManagerProvider;

class OpenMyPageListenerTest {

	static List<Object> ids(String group, GetItemsFilter filter) {
		return OpenMyPageListener.getItemsByType(group, filter).stream().map(item -> item.get("itemId")).collect(Collectors.toList());
	}

	/** The watched items of the group: entity and torrent ids. */
	static String watched(String group) {
		return OpenMyPageListener.getWatched(group).stream().map(w -> w.getId() + " " + w.getTorrent().getId()).sorted()
				.collect(Collectors.joining(", "));
	}

	static void serverChanges(String username, String var, String cmd) throws Exception {
		pref("update", Map.of("username", username, "prefs", List.of(Map.of("varName", var, "cmd", cmd))));
	}

	/**
	 * Job 3: the favorites, follows and watched items of a user on the sync server reach my page when the user
	 * signs in on the page and takes them, with the counters on the page; a change on the server comes back
	 * at the next sync. An id the search doesn't know is left out; a watched pair keeps
	 * its torrent, and one without a torrent gets its entity's best.
	 */
	@Test
	void favoritesFollowsAndWatchedComeAndGoThroughTheSync() throws Exception {
		page();
		user("/user/registration?username=ann&password=pw");
		serverChanges("ann", "favorite-movie", "{\"add\":[\"e100001\",\"e999999\"],\"remove\":[]}");
		serverChanges("ann", "follow-episode", "{\"add\":[\"e100011\"],\"remove\":[]}");
		serverChanges("ann", "watched", "{\"add\":[[\"e100007\",\"54DC949EDF8743F6CE6C90C803560828D0392FA4\"],[\"e100002\",null]],\"remove\":[]}");
		send("login", "username", "ann", "password", "pw");
		waitForCall("setUserSyncAvailable", "[");
		send("useRemote");
		waitForCall("setUserSyncDone", "[");
		assertEquals(List.of("e100001"), ids("movie", GetItemsFilter.FAVORITE));
		assertEquals(List.of("e100011"), ids("episode", GetItemsFilter.FOLLOW));
		assertEquals(List.of(), ids("movie", GetItemsFilter.FOLLOW));
		assertEquals("e100002 " + ZonaSearchProvider.getEntity("e100002").getBestTorrent(true, Map.of()).getId()
				+ ", e100007 54DC949EDF8743F6CE6C90C803560828D0392FA4", watched("movie"));
		waitForCall("setItemCounters", "{\"favorite\":1,\"follow\":1,\"history\":2}");

		serverChanges("ann", "watched", "{\"add\":[],\"remove\":[[\"e100002\",null]]}");
		SyncManagerProvider.getInstance().getCurrentSyncManager().runSync(false, true, false, null);
		assertEquals("e100007 54DC949EDF8743F6CE6C90C803560828D0392FA4", watched("movie"));
		assertEquals("[{\"favorite\":1,\"follow\":1,\"history\":1}]", ProgramRun.call("setItemCounters"));

		Field watched = OpenMyPageListener.class.getDeclaredField("watched");
		watched.setAccessible(true);
		watched.set(null, null);
		assertEquals("e100007 54DC949EDF8743F6CE6C90C803560828D0392FA4", watched("movie"), "read back from the user folder");
	}
}
