/*
 * Checks SystemInfo. getMACAddress formats the hardware address of the interface that holds the
 * local host address. On non-Windows hosts the serial lookup gives "" without a cscript to run,
 * and on its own PATH it runs the cscript it finds there.
 */
package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.normevel.core.tools.SystemProperties;

class SystemInfoTest {

	@Test
	void macOfLocalHostInterface() throws Exception {
		String mac = SystemInfo.getMACAddress();
		NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
		byte[] hw = ni == null ? null : ni.getHardwareAddress();
		// "" when the host name resolves to an interface without a hardware address (loopback)
		assertEquals(hw == null ? 0 : hw.length * 3 - 1, mac.length(), mac);
		assertTrue(mac.matches("([0-9A-F]{2}(-[0-9A-F]{2})*)?"), mac);
	}

	@Test
	void serialNumbersAreEmptyWithoutCscript() {
		assumeFalse(SystemProperties.isWindows());
		assertEquals("", SystemInfo.getMotherboardSN());
	}

	@Test
	void serialOfScriptInFolderWithSpace(@TempDir Path dir) throws Exception {
		assumeFalse(SystemProperties.isWindows());
		// cscript here: echoes the serial when its second argument is the script
		Path cscript = Files.writeString(dir.resolve("cscript"), "#!/bin/sh\n[ -f \"$2\" ] && echo SN42\n");
		assertTrue(cscript.toFile().setExecutable(true));
		// A temp folder whose name holds a space puts a space in the generated script's path,
		// which a command line split on spaces would break.
		Path tmp = Files.createDirectory(dir.resolve("user name"));
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Djava.io.tmpdir=" + tmp, SystemInfo.class.getName());
		pb.environment().put("PATH", dir + ":" + System.getenv("PATH"));
		Process p = pb.redirectErrorStream(true).start();
		assertEquals("SN42\n", new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
