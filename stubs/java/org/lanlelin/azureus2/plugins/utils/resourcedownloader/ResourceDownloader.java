/*
 * Stand-in for the torrent engine's resource downloader: one URL fetched over HTTP (through the JVM's
 * proxy settings) into memory; its listeners get the data or the failure; its activity is logged.
 */
package org.lanlelin.azureus2.plugins.utils.resourcedownloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceDownloader {

	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceDownloader.class);

	private final URL url;
	private final List<ResourceDownloaderListener> listeners = new CopyOnWriteArrayList<>();
	private volatile String contentMD5;

	public ResourceDownloader(URL url) {
		this.url = url;
	}

	public String getName() {
		return url.toString();
	}

	public void addListener(ResourceDownloaderListener listener) {
		listeners.add(listener);
	}

	public void reportActivity(String activity) {
		LOGGER.info("{}: {}", getName(), activity);
	}

	/** The reply's Content-MD5 (base64 of the MD5 of the body) after a download, when the host sent one. */
	public String getContentMD5() {
		return contentMD5;
	}

	/**
	 * Fetches the resource and hands it to each listener's completed, or the failure to its failed.
	 * @return whether every listener took the data
	 */
	public boolean download() {
		byte[] data;
		try {
			URLConnection connection = url.openConnection();
			try (InputStream in = connection.getInputStream()) {
				data = in.readAllBytes();
			}
			contentMD5 = connection.getHeaderField("Content-MD5");
		} catch (IOException e) {
			ResourceDownloaderException failure = new ResourceDownloaderException("download of " + url + " failed: " + e, e);
			for (ResourceDownloaderListener l : listeners) {
				l.failed(this, failure);
			}
			return false;
		}
		boolean taken = true;
		for (ResourceDownloaderListener l : listeners) {
			taken &= l.completed(this, new ByteArrayInputStream(data));
		}
		return taken;
	}
}
