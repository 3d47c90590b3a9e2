/*
 * Stand-in for the torrent engine's list of torrents opened to play at once.
 */
package com.galderia.azureus.ui.swt.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lanlelin.azureus2.core3.util.HashWrapper;

public class PlayNowList {

	private static final Set<HashWrapper> hashes = ConcurrentHashMap.newKeySet();

	public static void add(HashWrapper hash) {
		hashes.add(hash);
	}

	public static boolean contains(HashWrapper hash) {
		return hashes.contains(hash);
	}
}
