/*
 * Stand-in for the torrent engine's enhancer of downloads: one EnhancedDownloadManager per download.
 */
package com.galderia.azureus.core.download;

import java.util.Map;
import java.util.WeakHashMap;

import org.lanlelin.azureus2.core3.download.DownloadManager;

public class DownloadManagerEnhancer {

	private static final DownloadManagerEnhancer singleton = new DownloadManagerEnhancer();

	private final Map<DownloadManager, EnhancedDownloadManager> enhanced = new WeakHashMap<>();

	public static DownloadManagerEnhancer getSingleton() {
		return singleton;
	}

	public synchronized EnhancedDownloadManager getEnhancedDownload(DownloadManager dm) {
		return enhanced.computeIfAbsent(dm, EnhancedDownloadManager::new);
	}
}
