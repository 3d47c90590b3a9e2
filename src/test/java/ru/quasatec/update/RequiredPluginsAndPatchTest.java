package ru.quasatec.update;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.lanlelin.azureus2.pluginsimpl.local.update.UpdateImpl;

import ru.quasatec.update.RequiredPluginsSet.UpdatableModuleInfo;

/** The plugin updates a set requires, and the core jar's patch (Test.main, as a program of its own). */
class RequiredPluginsAndPatchTest {

	private static UpdateImpl update(String id, String version) {
		UpdateImpl update = new UpdateImpl(id + " update", version, null);
		update.setUpdateId(id);
		return update;
	}

	/**
	 * Job 4: the required plugins less those an installed update covers (same id, equal or newer version);
	 * an entry with no version after its '_' requires nothing; all needed updates are there only when each
	 * required one is, with its exact version.
	 */
	@Test
	void requiredPluginsSetKeepsWhatNoInstalledUpdateCovers() {
		RequiredPluginsSet set = new RequiredPluginsSet();
		set.addRequiredPlugins("zsolr_1.2;ztranscode_1.0;zplayer_swt_2.0;zupdater_;zsolr", List.of(
				new UpdatableModuleInfo("zsolr", "1.3"), new UpdatableModuleInfo("ztranscode", "0.9")));
		assertEquals("[ztranscode_1.0, zplayer_swt_2.0]", set.getPluginListString());
		assertTrue(set.isExistAllNeededUpdates(List.of(update("zplayer_swt", "2.0"), update("ztranscode", "1.0"), update("zsolr", "1.4"))));
		assertFalse(set.isExistAllNeededUpdates(List.of(update("zplayer_swt", "2.0"), update("ztranscode", "1.1"))));
		assertTrue(new RequiredPluginsSet().isExistAllNeededUpdates(null));
	}

	private static void zip(File file, Map<String, String> entries) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** Job 4: Test.main applies plugins/zupdater/Zona_0.0.0.1_P1.pat to Zona.jar in its folder, writing test.jar. */
	@Test
	void testMainPatchesTheCoreJar() throws Exception {
		File dir = Files.createTempDirectory("core").toFile();
		zip(new File(dir, "Zona.jar"), Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n", "a/A.class", "old", "b/B.txt", "kept"));
		File patch = new File(dir, "plugins/zupdater/Zona_0.0.0.1_P1.pat");
		assertTrue(patch.getParentFile().mkdirs());
		zip(patch, Map.of("a/A.class", "new", "c/C.txt", "added"));
		Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "ru.quasatec.update.Test").directory(dir).inheritIO().start();
		assertEquals(0, java.waitFor());

		Map<String, String> patched = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(dir, "test.jar")))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				patched.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		assertEquals(Map.of("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n", "a/A.class", "new", "b/B.txt", "kept", "c/C.txt", "added"), patched);
	}
}
