/*
 * Stand-in for the torrent engine's configuration checker. It knows whether the settings file was
 * there when the settings were first read; this stand-in keeps no version, so a new install is also
 * a new version.
 */
package org.lanlelin.azureus2.core3.config.impl;

public class ConfigurationChecker {

	private static boolean newInstall;

	/** Called by COConfigurationManager when it reads the settings. */
	public static void checkConfiguration(boolean settingsExisted) {
		newInstall = !settingsExisted;
	}

	public static boolean isNewInstall() {
		return newInstall;
	}

	public static boolean isNewVersion() {
		return newInstall;
	}
}
