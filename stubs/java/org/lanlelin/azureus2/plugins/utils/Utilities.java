/*
 * Stand-in for the torrent engine's utilities for plugins: here only the resource downloaders.
 */
package org.lanlelin.azureus2.plugins.utils;

import org.lanlelin.azureus2.plugins.utils.resourcedownloader.ResourceDownloaderFactory;

public interface Utilities {

	ResourceDownloaderFactory getResourceDownloaderFactory();
}
