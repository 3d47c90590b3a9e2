/*
 * Checks Net's CIDR helpers: main prints the lowest and highest address of a block, and containIp
 * tests an address against one block or a list of them. Also checks the netmask conversions and
 * the address-to-number packing.
 */
package ru.normevel.core.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.normevel.core.SystemOutCapture;

class NetTest {

	@Test
	void mainPrintsBoundsOfCidr() throws Exception {
		assertEquals("194.152.40.0 - 194.152.41.255\n", SystemOutCapture.capture(() -> Net.main(new String[0])));
	}

	@Test
	void containIpRules() throws Exception {
		assertTrue(Net.containIp("10.0.0.0/8", "10.200.3.4"));
		assertFalse(Net.containIp("10.0.0.0/8", "11.0.0.1"));
		// no prefix means /24
		assertTrue(Net.containIp("192.168.1.0", "192.168.1.77"));
		assertFalse(Net.containIp("192.168.1.0", "192.168.2.1"));
		// A list matches when any of its blocks holds the address, so an empty list matches
		// nothing.
		assertTrue(Net.containIp(List.of("1.2.3.0/24", "172.16.0.0/12"), "172.31.255.1"));
		assertFalse(Net.containIp(List.of(), "1.2.3.4"));
		// IPv4 against IPv6, or a bad prefix, never matches
		assertFalse(Net.containIp("10.0.0.0/8", "::1"));
		assertFalse(Net.containIp("10.0.0.0/x", "10.0.0.1"));
		// A /23 mask sets the top 23 bits, which leaves the lowest bit of the third octet clear,
		// hence 254 there; /0 sets no bits, so its bounds span all of IPv4.
		assertEquals("255.255.254.0", Net.convertCidrToNetmaskStr("23").getHostAddress());
		assertEquals(0, Net.convertCidrToNetmaskInt("0"));
		assertEquals("0.0.0.0 - 255.255.255.255", bounds("8.8.8.8/0"));
		// INET_ATON packs the octets a.b.c.d big-endian as a·2^24 + b·2^16 + c·2^8 + d, which can
		// exceed the int range, hence the long.
		assertEquals(3264751616L, Net.INET_ATON(InetAddress.getByName("194.152.40.0")));
	}

	private static String bounds(String cidr) throws Exception {
		// getBounds returns a two-element array, lowest address first and highest second.
		return Net.getBounds(cidr)[0].getHostAddress() + " - " + Net.getBounds(cidr)[1].getHostAddress();
	}
}
