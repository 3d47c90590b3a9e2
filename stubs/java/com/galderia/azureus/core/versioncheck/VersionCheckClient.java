/*
 * Stand-in for the torrent engine's version check client: each call asks the version server
 * (http://version.site.example/version?reason=<reason>, over HTTP through the JVM's proxy settings),
 * whose reply is a bencoded dictionary, and gives it as a map whose strings are byte[]. When the server
 * can't be asked or its reply can't be read, the map is empty.
 */
package com.galderia.azureus.core.versioncheck;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.Type;

public class VersionCheckClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(VersionCheckClient.class);

	private static final String SERVER = "http://version.site.example/version";

	private static final VersionCheckClient INSTANCE = new VersionCheckClient();

	public static VersionCheckClient getSingleton() {
		return INSTANCE;
	}

	/** @param reason why the check is made, sent to the server */
	public Map<String, Object> getVersionCheckInfo(String reason) {
		Map<String, Object> info = new HashMap<>();
		try (InputStream in = new URL(SERVER + "?reason=" + URLEncoder.encode(reason, StandardCharsets.UTF_8)).openStream()) {
			Map<String, Object> reply = new Bencode(true).decode(in.readAllBytes(), Type.DICTIONARY);
			reply.forEach((key, value) -> info.put(key, value instanceof ByteBuffer ? bytes((ByteBuffer) value) : value));
		} catch (Exception e) {
			LOGGER.warn("version check failed", e);
		}
		return info;
	}

	private static byte[] bytes(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}
}
