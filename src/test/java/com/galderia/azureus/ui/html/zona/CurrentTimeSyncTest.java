/*
 * Drives series playback positions through a running program. A position set locally is written to
 * series.json. The first sync after a login pushes it to the server as the "current-times"
 * preference. A later server-side change is then merged with a newer local one. Each step waits by
 * polling, because the file and the server change after the calls have returned.
 */
package com.galderia.azureus.ui.html.zona;

import static com.galderia.azureus.ui.swt.browser.listener.user.UserPage.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.core3.util.FileUtil;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.core.utils.JSON;

class CurrentTimeSyncTest {

	static String seriesFile() throws Exception {
		return Files.readString(FileUtil.getUserFile("series.json").toPath());
	}

	/**
	 * Job 3: the playback positions per series are kept in series.json, pushed as "current-times" at
	 * the first sync of a login, and merged with those another computer sent.
	 */
	@Test
	void positionsAreKeptAndSyncedByMerge() throws Exception {
		page();
		CurrentTimeSync times = CurrentTimeSync.getInstance();
		times.putLocal("series-1", Map.of("episode", 2L, "time", 125L));
		times.fixCurrentTime(true);
		// String.valueOf keeps contains from throwing if quietly gives null before the file
		// exists.
		ProgramRun.waitFor("series.json", () -> String.valueOf(quietly(CurrentTimeSyncTest::seriesFile)).contains("series-1"));

		user("/user/registration?username=dan&password=pw");
		send("login", "username", "dan", "password", "pw");
		ProgramRun.waitFor("the first push", () -> String.valueOf(quietly(() -> serverPrefs("dan").get("current-times"))).contains("series-1"));

		// Plays another computer: the server alone gets series-2, at episode 5 and time 40.
		pref("update", Map.of("username", "dan", "prefs", List.of(Map.of("varName", "current-times",
				"cmd", "{\"put\":{\"series-2\":{\"episode\":5,\"time\":40}},\"remove\":[]}"))));
		// The local series-1 change that follows must survive the merge as 3 and 10, while
		// series-2 comes in from the server.
		times.putLocal("series-1", Map.of("episode", 3L, "time", 10L));
		times.fixCurrentTime(true);
		ProgramRun.waitFor("both series here", () -> times.getLocal("series-2") != null
				&& String.valueOf(quietly(CurrentTimeSyncTest::seriesFile)).contains("series-2"));
		assertEquals(Map.of("episode", 3L, "time", 10L), times.getLocal("series-1"));
		assertEquals(Map.of("episode", 5L, "time", 40L), times.getLocal("series-2"));
		// The server's copy must end up holding both entries, so the merged map is pushed back as
		// well.
		assertEquals(Map.of("series-1", times.getLocal("series-1"), "series-2", times.getLocal("series-2")),
				JSON.parse(serverPrefs("dan").get("current-times")));
	}
}
