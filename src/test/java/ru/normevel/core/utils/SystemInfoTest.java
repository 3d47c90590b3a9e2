package ru.normevel.core.utils;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.jupiter.api.Test;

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
}
