/*
 * Checks that a configuration value persists across separate JVMs that share a user folder. It
 * also checks how a customizator registered on ConfigurationDefaults supplies values for the keys
 * it accepts. For the restart test, run starts this class's own main in a child process, with
 * app.user.path set to the same temporary folder each time. A volume set in one process must
 * therefore be read back from disk by the next one.
 */
package org.lanlelin.azureus2.core3.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanlelin.azureus2.core3.config.impl.ConfigurationDefaults;
import org.lanlelin.azureus2.core3.config.impl.CustomValue;
import org.lanlelin.azureus2.core3.config.impl.IValueCustomizator;

import ru.quasatec.player.PlayerOptions;

class COConfigurationManagerTest {

	/** "set" stores a player volume; any other argument prints the volume the player options read. */
	public static void main(String[] args) {
		// main expects exactly one argument, and any word other than "set" only reads the volume.
		if (args[0].equals("set")) {
			COConfigurationManager.setParameter("Global player volume", 80);
		}
		System.out.println(new PlayerOptions().getVolume());
	}

	@Test
	void keepsAParameterAcrossARestart(@TempDir Path user) throws Exception {
		// A fresh folder reads 50 before anything is stored. The process given "set" prints 80,
		// and a third process still reads 80 from the folder.
		assertEquals("50", run(user, "get"));
		assertEquals("80", run(user, "set"));
		assertEquals("80", run(user, "get"));
	}

	@Test
	void customizatorDecidesTheKeysItSupports() {
		ConfigurationDefaults.getInstance().setStringParameter("Default save path", "/default");
		ConfigurationDefaults.getInstance().addValueCustomizators(List.of(new IValueCustomizator() {
			@Override
			public boolean isSupport(String key) {
				return key.equals("Default save path");
			}

			@Override
			public CustomValue customize(String key, Object def, Object value) {
				// When nothing is stored, the value is the default followed by "/generated", with
				// the flag true. A stored value passes through with the flag false.
				return new CustomValue(value == null ? def + "/generated" : value.toString(), value == null);
			}
		}));
		try {
			assertEquals("/default/generated", COConfigurationManager.getStringParameter("Default save path"));
			// hasParameter with true counts the key as present even though only the customizator
			// supplies its value.
			assertTrue(COConfigurationManager.hasParameter("Default save path", true));
			COConfigurationManager.setParameter("Default save path", "/chosen");
			assertEquals("/chosen", COConfigurationManager.getStringParameter("Default save path"));
		} finally {
			// Storing null in finally removes the chosen path, so it cannot carry over to other
			// tests in the same JVM.
			COConfigurationManager.setParameter("Default save path", (String) null);
		}
		// A key the customizator does not support falls back to the default passed to the call.
		assertEquals("other", COConfigurationManager.getStringParameter("Not customized", "other"));
	}

	private static String run(Path user, String arg) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dapp.user.path=" + user,
				"-cp", System.getProperty("java.class.path"), COConfigurationManagerTest.class.getName(), arg)
				.start();
		// Standard output is read to its end before waiting for exit. The error stream is read
		// only to build the message shown if the exit code is not 0.
		String out = new String(p.getInputStream().readAllBytes()).trim();
		assertEquals(0, p.waitFor(), new String(p.getErrorStream().readAllBytes()));
		return out;
	}
}
