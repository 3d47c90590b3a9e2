/*
 * Stand-in for the hosts that media files and their torrents come from (media.site.example):
 * /<name>.avi is an AVI file made on request, its 'avih' header telling its duration and picture size
 * and then a payload that depends on the position alone. Query parameters: seconds (120), width (640),
 * height (360), size in bytes (8 MiB), rate in bytes per second (no limit) to send it slower. HEAD, and
 * GET with Range: bytes=N- or N-M (206). /<name>.avi.torrent (same parameters) is a one-file torrent
 * of it whose web seed ("url-list") is that file's URL, so that a download of it fetches its pieces
 * from here. /torrent/<id>.torrent is the torrent of the search index's torrent of that id
 * (search/torrent.json): its files (one, or a folder named by its entity's original title and its
 * picture's height, "Valley Secrets 720p") are such AVI files of its "files" sizes, its resolution and
 * its entity's running time, under /torrent/<id>/, its web seed. The torrent cache
 * (TorrentCacheService) knows each torrent made. Other paths are not found.
 */
package standin;

import com.dampcake.bencode.Bencode;
import com.sun.net.httpserver.HttpExchange;
import ru.normevel.core.utils.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaService implements StandInServer.Service {
	public static final String HOST = "media.site.example";
	private static final Pattern PATH = Pattern.compile("/([^/]+\\.avi)(\\.torrent)?");
	private static final Pattern INDEX_PATH = Pattern.compile("/torrent/(\\d+)(?:\\.torrent|/(?:[^/]+/)?([^/]+))");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final int HEADER = 100;
	private static final int MICROS_PER_FRAME = 40000;
	private static final int PIECE = 64 * 1024;
	private static final int CHUNK = 16 * 1024;

	/** AVI files of one duration and picture size, by name with their sizes; a torrent of several is a folder of that name. */
	record Media(String name, Map<String, Long> files, long durationMs, int width, int height) {
	}

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		byte[] torrent = torrent(path, exchange.getRequestURI().getRawQuery(), params);
		if (torrent != null) {
			StandInServer.send(exchange, 200, "application/x-bittorrent", torrent);
			return;
		}
		Matcher m = PATH.matcher(path);
		Matcher index = INDEX_PATH.matcher(path);
		Media media = m.matches() ? media(m.group(1), params) : index.matches() ? indexMedia(index.group(1)) : null;
		Long size = media == null ? null : media.files().get(m.matches() ? m.group(1) : index.group(2));
		if (size == null) {
			StandInServer.send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		long rate = Long.parseLong(params.getOrDefault("rate", "0"));
		long from = 0;
		long to = size - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher r = range == null ? null : RANGE.matcher(range);
		boolean partial = r != null && r.matches() && Long.parseLong(r.group(1)) < size;
		if (partial) {
			from = Long.parseLong(r.group(1));
			to = r.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(r.group(2)));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
		}
		exchange.getResponseHeaders().set("Content-Type", "video/x-msvideo");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		if (head) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
		}
		exchange.sendResponseHeaders(partial ? 206 : 200, head ? -1 : to - from + 1);
		if (head) {
			return;
		}
		long started = System.currentTimeMillis();
		byte[] buffer = new byte[CHUNK];
		try (OutputStream out = exchange.getResponseBody()) {
			for (long at = from; at <= to;) {
				int n = (int) Math.min(CHUNK, to + 1 - at);
				read(media.durationMs(), media.width(), media.height(), size, at, buffer, 0, n);
				out.write(buffer, 0, n);
				at += n;
				long due = rate > 0 ? started + (at - from) * 1000 / rate : 0;
				if (due > System.currentTimeMillis()) {
					Thread.sleep(due - System.currentTimeMillis());
				}
			}
		} catch (IOException | InterruptedException e) {
			// the client has gone
		}
	}

	/** The bytes [at, at + length) of the AVI file of that duration, picture size and size, into into at offset. */
	static void read(long durationMs, int width, int height, long size, long at, byte[] into, int offset, int length) {
		ByteBuffer header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) Math.min(size - 8, 0xFFFFFFFFL))
				.put("AVI LIST".getBytes(StandardCharsets.US_ASCII)).putInt(4 + 8 + 56)
				.put("hdrlavih".getBytes(StandardCharsets.US_ASCII)).putInt(56)
				.putInt(MICROS_PER_FRAME).putInt((int) (size * 1000 / Math.max(1, durationMs))).putInt(0).putInt(0)
				.putInt((int) (durationMs * 1000 / MICROS_PER_FRAME)).putInt(0).putInt(1).putInt(0)
				.putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0)
				.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt((int) Math.min(size - HEADER + 4, 0xFFFFFFFFL))
				.put("movi".getBytes(StandardCharsets.US_ASCII));
		for (int i = 0; i < length; i++) {
			long p = at + i;
			into[offset + i] = p < HEADER ? header.get((int) p) : (byte) (p ^ (p >>> 8) ^ (p >>> 16));
		}
	}

	/** The AVI file of that name with these parameters. */
	private static Media media(String name, Map<String, String> params) {
		return new Media(name, Map.of(name, Long.parseLong(params.getOrDefault("size", String.valueOf(8 << 20)))),
				Long.parseLong(params.getOrDefault("seconds", "120")) * 1000, Integer.parseInt(params.getOrDefault("width", "640")),
				Integer.parseInt(params.getOrDefault("height", "360")));
	}

	/** The files of the search index's torrent of that id, null for none. */
	private static Media indexMedia(String id) throws IOException {
		for (Object item : SearchService.docs("torrent")) {
			Map<?, ?> torrent = (Map<?, ?>) item;
			if (!id.equals(String.valueOf(torrent.get("id")))) {
				continue;
			}
			for (Object e : SearchService.docs("entity")) {
				Map<?, ?> entity = (Map<?, ?>) e;
				if (entity.get("id").equals(torrent.get("kinopoisk_id"))) {
					Map<String, Long> files = new LinkedHashMap<>();
					((Map<?, ?>) JSON.parse((String) torrent.get("files"))).forEach((name, size) -> files.put((String) name, (Long) size));
					String[] resolution = ((String) torrent.get("resolution")).split("x");
					return new Media(entity.get("name_original") + " " + resolution[1] + "p", files, (Long) entity.get("runtime") * 60000,
							Integer.parseInt(resolution[0]), Integer.parseInt(resolution[1]));
				}
			}
		}
		return null;
	}

	/** The torrent at that path of this host (query: its raw text, or null; params: its values), null for none; the torrent cache knows it since. */
	static byte[] torrent(String path, String query, Map<String, String> params) throws IOException {
		Matcher m = PATH.matcher(path);
		Matcher index = INDEX_PATH.matcher(path);
		if (m.matches() && m.group(2) != null) {
			return torrent(media(m.group(1), params), "http://" + HOST + "/" + encode(m.group(1)) + (query == null ? "" : "?" + query));
		}
		Media media = index.matches() && index.group(2) == null ? indexMedia(index.group(1)) : null;
		if (media == null) {
			return null;
		}
		String folder = "http://" + HOST + "/torrent/" + index.group(1);
		return torrent(media, media.files().size() == 1 ? folder + "/" + encode(media.files().keySet().iterator().next()) : folder);
	}

	private static String encode(String name) {
		return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** A torrent of the media's files, one after another in its pieces, with the web seed url (a torrent of several: their folder's parent). */
	private static byte[] torrent(Media media, String url) {
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		byte[] piece = new byte[PIECE];
		int filled = 0;
		List<Object> files = new ArrayList<>();
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			for (Map.Entry<String, Long> file : media.files().entrySet()) {
				long size = file.getValue();
				for (long at = 0; at < size;) {
					int n = (int) Math.min(PIECE - filled, size - at);
					read(media.durationMs(), media.width(), media.height(), size, at, piece, filled, n);
					at += n;
					filled += n;
					if (filled == PIECE) {
						sha1.update(piece);
						pieces.writeBytes(sha1.digest());
						filled = 0;
					}
				}
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("length", size);
				entry.put("path", List.of(file.getKey()));
				files.add(entry);
			}
			if (filled > 0) {
				sha1.update(piece, 0, filled);
				pieces.writeBytes(sha1.digest());
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		Map<String, Object> info = new LinkedHashMap<>();
		if (files.size() == 1) {
			info.put("length", media.files().values().iterator().next());
			info.put("name", media.files().keySet().iterator().next());
		} else {
			info.put("files", files);
			info.put("name", media.name());
		}
		info.put("piece length", (long) PIECE);
		info.put("pieces", ByteBuffer.wrap(pieces.toByteArray()));
		Map<String, Object> torrent = new LinkedHashMap<>();
		torrent.put("info", info);
		torrent.put("url-list", url);
		byte[] encoded = new Bencode(true).encode(torrent);
		TorrentCacheService.add(new Bencode(true).encode(info), encoded);
		return encoded;
	}
}
