/*
 * Stand-in for the torrent engine's feature switches: this engine has no speed test service.
 */
package com.galderia.azureus.core.util;

public class FeatureAvailability {

	public static boolean triggerSpeedTestV1() {
		return false;
	}
}
