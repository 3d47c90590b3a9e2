/*
 * Stand-in for the torrent engine's maker of resource downloaders.
 */
package org.lanlelin.azureus2.plugins.utils.resourcedownloader;

import java.net.URL;

public interface ResourceDownloaderFactory {

	ResourceDownloader create(URL url);
}
