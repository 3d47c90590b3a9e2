/*
 * Stand-in for the torrent engine's torrent reader: a .torrent file decoded with the bencode library.
 * Byte strings become String (UTF-8) except the info dictionary's pieces.
 */
package org.lanlelin.azureus2.core3.torrent;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.HashWrapper;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.Type;

public class TOTorrentFactory {

	private static final Bencode BENCODE = new Bencode(true);

	public static TOTorrent deserialiseFromBEncodedFile(File file) throws TOTorrentException {
		try {
			return deserialiseFromBEncodedByteArray(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new TOTorrentException("can't read " + file, e);
		}
	}

	@SuppressWarnings("unchecked")
	public static TOTorrent deserialiseFromBEncodedByteArray(byte[] data) throws TOTorrentException {
		final Map<String, Object> root;
		final byte[] hash;
		try {
			root = BENCODE.decode(data, Type.DICTIONARY);
			hash = MessageDigest.getInstance("SHA-1").digest(BENCODE.encode((Map<String, Object>) root.get("info")));
		} catch (Exception e) {
			throw new TOTorrentException("not a torrent", e);
		}
		final Map<String, Object> info = (Map<String, Object>) root.get("info");
		final List<String> paths = new ArrayList<>();
		final List<Long> lengths = new ArrayList<>();
		if (info.get("files") instanceof List) {
			for (Map<String, Object> f : (List<Map<String, Object>>) info.get("files")) {
				StringBuilder path = new StringBuilder(text(info.get("name")));
				for (Object part : (List<Object>) f.get("path")) {
					path.append('/').append(text(part));
				}
				paths.add(path.toString());
				lengths.add((Long) f.get("length"));
			}
		} else {
			paths.add(text(info.get("name")));
			lengths.add((Long) info.get("length"));
		}
		final long size = lengths.stream().mapToLong(Long::longValue).sum();
		final ByteBuffer pieces = (ByteBuffer) info.get("pieces");
		final List<String> webSeeds = new ArrayList<>();
		Object urlList = root.get("url-list");
		for (Object url : urlList instanceof List ? (List<Object>) urlList : urlList == null ? List.of() : List.of(urlList)) {
			webSeeds.add(text(url));
		}
		return new TOTorrent() {

			@Override
			public byte[] getName() {
				return text(info.get("name")).getBytes(StandardCharsets.UTF_8);
			}

			@Override
			public byte[] getHash() {
				return hash;
			}

			@Override
			public HashWrapper getHashWrapper() {
				return new HashWrapper(hash);
			}

			@Override
			public long getSize() {
				return size;
			}

			@Override
			public String[] getFilePaths() {
				return paths.toArray(new String[0]);
			}

			@Override
			public long[] getFileLengths() {
				return lengths.stream().mapToLong(Long::longValue).toArray();
			}

			@Override
			public long getPieceLength() {
				return (Long) info.get("piece length");
			}

			@Override
			public byte[][] getPieces() {
				byte[][] hashes = new byte[pieces.remaining() / 20][20];
				for (int i = 0; i < hashes.length; i++) {
					pieces.duplicate().position(pieces.position() + i * 20).get(hashes[i]);
				}
				return hashes;
			}

			@Override
			public List<String> getURLList() {
				return webSeeds;
			}

			@Override
			public Map<String, Object> getAdditionalMapProperty(String name) {
				Object value = "info".equals(name) ? null : root.get(name);
				// Only the dictionary's top-level byte strings become UTF-8 Strings in this stub;
				// byte strings inside nested lists or dictionaries stay ByteBuffer. The torrent
				// engine, by contrast, hands back the dictionary as decoded, with byte strings as
				// byte arrays at every level.
				return value instanceof Map ? texts((Map<String, Object>) value) : null;
			}
		};
	}

	private static String text(Object value) {
		return value instanceof ByteBuffer ? StandardCharsets.UTF_8.decode(((ByteBuffer) value).duplicate()).toString() : String.valueOf(value);
	}

	private static Map<String, Object> texts(Map<String, Object> map) {
		Map<String, Object> result = new LinkedHashMap<>();
		map.forEach((k, v) -> result.put(k, v instanceof ByteBuffer ? text(v) : v));
		return result;
	}
}
