/*
 * Stand-in for the torrent engine's playback helpers: audio files by extension (the program's own
 * list of audio extensions), and the UPnP media server plugin.
 */
package com.galderia.azureus.util;

import java.io.File;

import org.lanlelin.azureus2.plugins.PluginInterface;

import com.galderia.azureus.core.AzureusCoreFactory;

import ru.normevel.search.zona.PlayableExtensions;

public class PlayUtils {

	public static final String UPNP_PLUGIN_ID = "upnpmediaserver";

	public static boolean isAudioFile(String fileName) {
		return PlayableExtensions.isAudioFile(fileName);
	}

	public static boolean isAudioFile(File file) {
		return isAudioFile(file.getName());
	}

	/** Null when it isn't there. */
	public static PluginInterface getUPnPPluginInterface() {
		return AzureusCoreFactory.getSingleton().getPluginManager().getPluginInterfaceByID(UPNP_PLUGIN_ID, true);
	}
}
