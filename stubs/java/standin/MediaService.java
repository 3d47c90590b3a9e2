/*
 * Stand-in for the hosts that media files and their torrents come from (media.site.example):
 * /<name>.avi is an AVI file made on request, its 'avih' header telling its duration and picture size
 * and then a payload that depends on the position alone. Query parameters: seconds (120), width (640),
 * height (360), size in bytes (8 MiB), rate in bytes per second (no limit) to send it slower. HEAD, and
 * GET with Range: bytes=N- or N-M (206). /<name>.avi.torrent (same parameters) is a one-file torrent
 * of it whose web seed ("url-list") is that file's URL, so that a download of it fetches its pieces
 * from here; the torrent cache (TorrentCacheService) knows each torrent made. Other paths are not found.
 */
package standin;

import com.dampcake.bencode.Bencode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaService implements StandInServer.Service {
	public static final String HOST = "media.site.example";
	private static final Pattern PATH = Pattern.compile("/([^/]+\\.avi)(\\.torrent)?");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final int HEADER = 100;
	private static final int MICROS_PER_FRAME = 40000;
	private static final int PIECE = 64 * 1024;
	private static final int CHUNK = 16 * 1024;

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		Matcher m = PATH.matcher(path);
		if (!m.matches()) {
			StandInServer.send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (m.group(2) != null) {
			StandInServer.send(exchange, 200, "application/x-bittorrent", torrent(m.group(1), exchange.getRequestURI().getRawQuery(), params));
			return;
		}
		long seconds = Long.parseLong(params.getOrDefault("seconds", "120"));
		int width = Integer.parseInt(params.getOrDefault("width", "640"));
		int height = Integer.parseInt(params.getOrDefault("height", "360"));
		long size = Long.parseLong(params.getOrDefault("size", String.valueOf(8 << 20)));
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
				read(seconds * 1000, width, height, size, at, buffer, n);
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

	/** The bytes [at, at + length) of the AVI file of that duration, picture size and size. */
	static void read(long durationMs, int width, int height, long size, long at, byte[] into, int length) {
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
			into[i] = p < HEADER ? header.get((int) p) : (byte) (p ^ (p >>> 8) ^ (p >>> 16));
		}
	}

	/** The torrent of the AVI file name with these parameters (query: their raw text, or null); the torrent cache knows it since. */
	static byte[] torrent(String name, String query, Map<String, String> params) {
		String url = "http://" + HOST + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")
				+ (query == null ? "" : "?" + query);
		return torrent(name, url, Long.parseLong(params.getOrDefault("seconds", "120")) * 1000, Integer.parseInt(params.getOrDefault("width", "640")),
				Integer.parseInt(params.getOrDefault("height", "360")), Long.parseLong(params.getOrDefault("size", String.valueOf(8 << 20))));
	}

	/** A one-file torrent of that AVI file with the web seed url. */
	static byte[] torrent(String name, String url, long durationMs, int width, int height, long size) {
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		byte[] piece = new byte[PIECE];
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			for (long at = 0; at < size; at += PIECE) {
				int n = (int) Math.min(PIECE, size - at);
				read(durationMs, width, height, size, at, piece, n);
				sha1.update(piece, 0, n);
				pieces.writeBytes(sha1.digest());
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("length", size);
		info.put("name", name);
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
