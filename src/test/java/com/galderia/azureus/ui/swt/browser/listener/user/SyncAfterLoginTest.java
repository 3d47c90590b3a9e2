package com.galderia.azureus.ui.swt.browser.listener.user;

import static com.galderia.azureus.ui.swt.browser.listener.user.UserPage.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lanlelin.azureus2.core3.util.FileUtil;

import com.galderia.azureus.ui.swt.ProgramRun;

import ru.normevel.core.utils.IValueHolder;
import ru.quasatec.sync.manager.AbstractSyncManager;
import ru.quasatec.sync.manager.SyncManagerProvider;
import ru.quasatec.sync.manager.SyncVariableRegister;
import ru.quasatec.sync.manager.SyncableVariable;
import ru.quasatec.sync.manager.support.StringSetSyncVariableHandler;

/**
 * Job 2: sync after login in the running program, with a set of ids registered as the program's own
 * synced sets are.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SyncAfterLoginTest {

	/**
	 * Volatile so that the test thread, which polls it in a loop in the third test, sees a set
	 * that another thread assigns through setValue.
	 */
	static volatile Set<String> ids = new LinkedHashSet<>();
	static SyncableVariable<Set<String>> var;

	@BeforeAll
	static void start() throws Exception {
		// Opens the user page of the running program before the variable is registered.
		page();
		// The name test-ids is the one that serverHas and serverIds use in the server's prefs.
		var = SyncVariableRegister.getInstance().registerVariable("test-ids", new IValueHolder<Set<String>>() {
			@Override
			public Set<String> getValue() {
				return ids;
			}

			@Override
			public void setValue(Set<String> value) {
				ids = value;
			}
		}, new StringSetSyncVariableHandler() {
			@Override
			public void onSync2(IValueHolder<Set<String>> holder, Set<String> value) {
				// Copies into a LinkedHashSet, so the held set is a new one in the value's order
				// rather than the set the handler was given.
				holder.setValue(new LinkedHashSet<>(value));
			}
		}, SyncableVariable.ChangeScopeType.CHANGES_UI);
	}

	/** A user of the server with the ids there already. */
	static void serverHas(String username, String id) throws Exception {
		// Registers the user with password pw on the server, then adds the id to test-ids with an
		// add/remove command, as another client would.
		user("/user/registration?username=" + username + "&password=pw");
		pref("update", Map.of("username", username, "prefs",
				List.of(Map.of("varName", "test-ids", "cmd", "{\"add\":[\"" + id + "\"],\"remove\":[]}"))));
	}

	static String serverIds(String username) throws Exception {
		// Null when the server holds no test-ids for the user, as after cleaning at 304.
		return serverPrefs(username).get("test-ids");
	}

	static String read(String userFile) throws Exception {
		File file = FileUtil.getUserFile(userFile);
		// A missing file reads as an empty string, so the contains checks fail instead of
		// throwing.
		return file.exists() ? Files.readString(file.toPath()) : "";
	}

	@Test
	@Order(1)
	void aFirstSyncAsksThePageToMergeOrReplace() throws Exception {
		var.setValue(Set.of("l1"));
		// Before any login the change lands in the default profile's store.
		assertTrue(read("profiles/default/fakeServerSyncVarStore.json").contains("l1"));

		serverHas("bob", "r1");
		send("login", "username", "bob", "password", "pw");
		waitForCall("setUserSyncAvailable", "[");
		send("useMerge");
		waitForCall("setUserSyncDone", "[");
		waitForCall("setUserPreferences", "[");
		assertEquals(Set.of("l1", "r1"), ids);
		// The server's order of the two ids is not fixed, so the pattern takes both orders;
		// quietly makes a failed request count as not yet.
		ProgramRun.waitFor("the merged ids on the server", () -> String.valueOf(quietly(() -> serverIds("bob"))).matches(".*l1.*r1.*|.*r1.*l1.*"));

		send("logout");
		waitForCall("setUserInfo", "bob");
		serverHas("carol", "r2");
		send("login", "username", "carol", "password", "pw");
		waitForCall("setUserSyncAvailable", "[");
		// Remote replaces the local set with carol's, so l1 and r1 are gone.
		send("useRemote");
		waitForCall("setUserSyncDone", "[");
		assertEquals(Set.of("r2"), ids);
		assertEquals("[\"r2\"]", serverIds("carol"));
	}

	@Test
	@Order(2)
	void changesPostUpdatesCleaningPostsDeleteAndTheBatchOutlivesARestart() throws Exception {
		var.setValue(Set.of("r2", "x"));
		ProgramRun.waitFor("x on the server", () -> String.valueOf(quietly(() -> serverIds("carol"))).contains("x"));
		// Cleaning removes the variable both on the server and from carol's local store.
		SyncManagerProvider.getInstance().getCurrentSyncManager().cleanVariables(List.of("test-ids"));
		assertNull(serverIds("carol"));
		assertFalse(read("profiles/carol/syncVarStore.json").contains("test-ids"));

		String proxyPort = System.getProperty("http.proxyPort");
		// The socket is closed when the block ends, so the proxy port points at a port nothing
		// listens on and requests fail until the old port is set back.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		var.setValue(Set.of("y"));
		ProgramRun.waitFor("the unsent change kept", () -> String.valueOf(quietly(() -> read("profiles/carol/commandBatch.json"))).contains("y"));
		System.setProperty("http.proxyPort", proxyPort);
		send("login", "username", "carol", "password", "pw");
		ProgramRun.waitFor("the kept change sent", () -> "[\"y\"]".equals(quietly(() -> serverIds("carol"))));
		ProgramRun.waitFor("the batch emptied", () -> "[]".equals(quietly(() -> read("profiles/carol/commandBatch.json"))));
		// The second login must not have started another SyncManager thread.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("SyncManager")).count());
	}

	@Test
	@Order(3)
	void theTimerSyncsAgainFiveMinutesAfterTheLastSync() throws Exception {
		pref("update", Map.of("username", "carol", "prefs", List.of(Map.of("varName", "test-ids", "cmd", "{\"add\":[\"t1\"],\"remove\":[]}"))));
		Field lastSyncTime = AbstractSyncManager.class.getDeclaredField("lastSyncTime");
		lastSyncTime.setAccessible(true);
		// Sets the last sync to just over five minutes ago, e.g. now 1000000 gives 699999, so the
		// timer's next check is due; the loop then waits up to 70 s, polling every 200 ms.
		lastSyncTime.setLong(SyncManagerProvider.getInstance().getCurrentSyncManager(), System.currentTimeMillis() - 5 * 60 * 1000 - 1);
		long end = System.currentTimeMillis() + 70 * 1000;
		while (!ids.contains("t1")) {
			assertTrue(System.currentTimeMillis() < end, "no sync by the timer");
			Thread.sleep(200);
		}
		assertEquals(Set.of("y", "t1"), ids);
	}
}
