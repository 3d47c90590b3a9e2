/*
 * Stand-in for the torrent cache (torrent-cache.example, the engine's setting "Torrent Cache Host")
 * that a magnet link with only its info hash is resolved through: /torrent/<HEX INFO HASH>.torrent is
 * the torrent of that hash among those it knows: each one the media host (MediaService) has made, and
 * on a miss the media host's torrents that the search index's torrents link to. Others are not found.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TorrentCacheService implements StandInServer.Service {

	static final String HOST = "torrent-cache.example";
	private static final Pattern PATH = Pattern.compile("/torrent/([0-9A-Fa-f]{40})\\.torrent");
	private static final Map<String, byte[]> TORRENTS = new ConcurrentHashMap<>();

	/** Knows the torrent of the bencoded info dictionary. */
	static void add(byte[] info, byte[] torrent) {
		try {
			TORRENTS.put(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(info)), torrent);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		Matcher m = PATH.matcher(path);
		String hash = m.matches() ? m.group(1).toUpperCase() : null;
		if (hash != null && !TORRENTS.containsKey(hash)) {
			makeIndexTorrents();
		}
		byte[] torrent = hash == null ? null : TORRENTS.get(hash);
		if (torrent == null) {
			StandInServer.send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
		} else {
			StandInServer.send(exchange, 200, "application/x-bittorrent", torrent);
		}
	}

	/** Has the media host make each of its torrents that the search index links to. */
	private static void makeIndexTorrents() throws IOException {
		for (Object item : SearchService.docs("torrent")) {
			URI link = URI.create(String.valueOf(((Map<?, ?>) item).get("torrent_download_link")));
			if (MediaService.HOST.equals(link.getHost())) {
				Map<String, String> params = new LinkedHashMap<>();
				StandInServer.parseInto(link.getRawQuery(), params);
				MediaService.torrent(link.getPath(), link.getRawQuery(), params);
			}
		}
	}
}
