/*
 * Stand-in for the torrent engine's offered update. Its data is verified against the MD5 that the
 * file's host sent with it (Content-MD5), which it must send; whether it was installed is logged.
 */
package org.lanlelin.azureus2.pluginsimpl.local.update;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.lanlelin.azureus2.plugins.update.Update;
import org.lanlelin.azureus2.plugins.update.UpdateException;
import org.lanlelin.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps an offered update's name, version and downloader. verifyData reads the whole stream into
 * memory and compares the Base64 of its MD5 with the downloader's Content-MD5. It then returns a
 * new stream over those bytes, so callers must read the returned stream, since the one passed in
 * is used up.
 */
public class UpdateImpl implements Update {

	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateImpl.class);

	private final String name;
	private final String newVersion;
	private final ResourceDownloader downloader;
	private volatile String updateId;

	public UpdateImpl(String name, String newVersion, ResourceDownloader downloader) {
		this.name = name;
		this.newVersion = newVersion;
		this.downloader = downloader;
	}

	String getName() {
		return name;
	}

	ResourceDownloader getDownloader() {
		return downloader;
	}

	@Override
	public void setUpdateId(String id) {
		updateId = id;
	}

	@Override
	public String getUpdateId() {
		return updateId;
	}

	@Override
	public String getNewVersion() {
		return newVersion;
	}

	@Override
	public void complete(boolean success) {
		LOGGER.info("update {} ({} {}): {}", name, updateId, newVersion, success ? "installed" : "failed");
	}

	@Override
	public InputStream verifyData(InputStream data, boolean force) throws UpdateException {
		try {
			byte[] bytes = data.readAllBytes();
			String md5 = downloader.getContentMD5();
			if (md5 == null) {
				throw new UpdateException(name + ": its host sent no Content-MD5 to verify it by");
			}
			if (!md5.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes)))) {
				throw new UpdateException(name + ": the data differs from its host's Content-MD5");
			}
			return new ByteArrayInputStream(bytes);
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new UpdateException(name + ": can't verify the data", e);
		}
	}
}
