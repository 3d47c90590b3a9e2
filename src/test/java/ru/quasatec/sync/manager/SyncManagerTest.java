package ru.quasatec.sync.manager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galderia.azureus.ui.swt.ProgramRun;
import com.galderia.azureus.ui.swt.browser.listener.user.UserPage;

import ru.normevel.core.SystemOutCapture;
import ru.normevel.core.utils.IValueHolder;
import ru.quasatec.sync.manager.support.StringSetSyncVariableHandler;

class SyncManagerTest {

	/** Job 4: the debug main prints the UTF-8 bytes of {"guid"}. */
	@Test
	void mainPrintsTheBytesOfAGuidKey() throws Exception {
		// The expected text is one decimal number per byte, each followed by a space, then a
		// newline: eight numbers for the eight characters of {"guid"}.
		assertEquals("123 34 103 117 105 100 34 125 \n", SystemOutCapture.capture(() -> SyncManager.main(new String[0])));
	}

	/**
	 * Registers "ids" in the singleton register over a local HashSet; the handler's onSync2 writes
	 * a synced value back through the same holder.
	 */
	static SyncableVariable<Set<String>> ids() {
		Set<String> value = new HashSet<>();
		return SyncVariableRegister.getInstance().registerVariable("ids", new IValueHolder<Set<String>>() {
			@Override
			public Set<String> getValue() {
				return value;
			}

			@Override
			public void setValue(Set<String> newValue) {
				// setValue refills the set in place, so getValue keeps returning the one set
				// object the register was given.
				value.clear();
				value.addAll(newValue);
			}
		}, new StringSetSyncVariableHandler() {
			@Override
			public void onSync2(IValueHolder<Set<String>> holder, Set<String> newValue) {
				holder.setValue(newValue);
			}
		}, SyncableVariable.ChangeScopeType.NONE);
	}

	/**
	 * The guid is fixed at "guid", which is what the test of main expects to see encoded; the base
	 * folder is where the manager keeps commandBatch.json.
	 */
	static ISyncManagerConfig config(String username, File dir) {
		return new ISyncManagerConfig() {
			public String getUsername() {
				return username;
			}

			public String getGuid() {
				return "guid";
			}

			public File getBaseDir() {
				return dir;
			}

			public String getSyncHost() {
				return UserPage.SYNC;
			}
		};
	}

	/** A reply with "error" keeps the commands, on disk too, and the next sync sends them. */
	@Test
	void aServerErrorKeepsTheCommandsForTheNextSync(@TempDir File dir) throws Exception {
		ProgramRun.standIn();
		SyncableVariable<Set<String>> ids = ids();
		ISyncManager manager = SyncManager.getInstance();
		manager.start(config("eve", dir));
		SyncManagerProvider.getInstance().setCurrentSyncManager(manager);
		File batch = new File(dir, "commandBatch.json");

		ids.setValue(Set.of("a"));
		ProgramRun.waitFor("the batch saved", () -> batch.exists() && UserPage.quietly(() -> Files.readString(batch.toPath())).contains("a"));
		// The user is registered only once the command is on disk, so the batch has had to outlive
		// any sync tried before this point.
		UserPage.user("/user/registration?username=eve&password=pw");
		manager.runSync(false, false, false, null);
		// An emptied batch reads as [], which marks the kept command as sent.
		ProgramRun.waitFor("the batch sent", () -> "[]".equals(UserPage.quietly(() -> Files.readString(batch.toPath(), StandardCharsets.UTF_8))));
		// The server stores the set as JSON array text under the variable's name.
		assertEquals("[\"a\"]", UserPage.serverPrefs("eve").get("ids"));
		manager.shutdown();
	}

	/** A restart while the sender waits ends the old sender: one "SyncManager" thread is left. */
	@Test
	void aRestartLeavesOneSender(@TempDir File dir) throws Exception {
		ISyncManager manager = SyncManager.getInstance();
		manager.start(config("eve", dir));
		// A second start on the same singleton, with no shutdown between the two calls.
		manager.start(config("eve", dir));
		// Counts the live threads named "SyncManager" until exactly one is left.
		ProgramRun.waitFor("one sender", () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("SyncManager")).count() == 1);
		manager.shutdown();
	}

	/** A gzipped entity whose length is asked for declares the length of the body that it writes. */
	@Test
	void aBufferedGzipEntityDeclaresTheLengthItWrites() throws Exception {
		GZIPRequestEntity entity = new GZIPRequestEntity(new ByteArrayInputStream("{\"username\":\"eve\"}".getBytes(StandardCharsets.UTF_8)));
		// The length is asked for before anything is written, so it must come from a body already
		// compressed.
		long length = entity.getContentLength();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeRequest(body);
		assertEquals(body.size(), length);
	}

	/** While the page is asked how to sync the manager sleeps: changes made meanwhile are not sent. */
	@Test
	void changesWhileAsleepAreDropped(@TempDir File dir) {
		// A file-based manager made directly, not the singleton, so no sender thread of the other
		// tests is involved.
		SyncManagerFileBased manager = new SyncManagerFileBased();
		manager.start(config("default", dir));
		SyncableVariable<Set<String>> ids = ids();
		manager.setSleep(true);
		manager.onValueChanged(ids, Set.of("a"));
		// With sleep on, the change leaves no last value at all.
		assertNull(manager.getLastValue("ids"));
		manager.setSleep(false);
		// The same value again is still recorded, because the first call stored nothing to compare
		// it against.
		manager.onValueChanged(ids, Set.of("a"));
		assertEquals("[\"a\"]", manager.getLastValue("ids"));
	}
}
