/*
 * Stand-in for the TV server (Variable.TV_SEARCH_HOST, whose channel list is Variable.JSON_TV_URL), from
 * the data files standin/tv.site.example/: /programList.json.gz is programList.json on one line, always
 * gzipped (the client gunzips whatever the headers say); /ids/<md5 folder of a channel's server id
 * "sport@channel<id>">.json is that channel of channels.json; /countries.json the countries of channels.json,
 * each once, in their order. Other paths (channels.json, genres.json, sport.json, radio.json) are served as
 * data files.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import ru.normevel.core.utils.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class TvService implements StandInServer.Service {
	static final String HOST = "tv.site.example";

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		if (path.equals("/programList.json.gz")) {
			byte[] line = JSON.toString(StandInServer.data(HOST + "/programList.json")).getBytes(StandardCharsets.UTF_8);
			StandInServer.send(exchange, 200, "application/gzip", StandInServer.gzip(line));
		} else if (path.equals("/countries.json")) {
			Set<Object> countries = new LinkedHashSet<>();
			for (Object channel : channels()) {
				countries.add(((Map<?, ?>) channel).get("country"));
			}
			countries.remove(null);
			StandInServer.sendGzipIfAccepted(exchange, 200, "application/json; charset=utf-8",
					JSON.toString(countries).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/ids/")) {
			for (Object channel : channels()) {
				String serverId = "sport@channel" + ((Map<?, ?>) channel).get("id");
				if (("/ids/" + md5Folder(serverId) + ".json").equals(path)) {
					StandInServer.sendGzipIfAccepted(exchange, 200, "application/json; charset=utf-8",
							JSON.toString(channel).getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			StandInServer.send(exchange, 404, "text/plain", ("no channel " + path).getBytes(StandardCharsets.UTF_8));
		} else {
			StandInServer.serveFile(exchange, HOST, path);
		}
	}

	private static Object[] channels() throws IOException {
		return (Object[]) StandInServer.data(HOST + "/channels.json");
	}

	/** "h[0..2]/h[0..4]/h" of the id's MD5 hex h, as the TV server lays out its files. */
	private static String md5Folder(String id) {
		try {
			String h = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8)));
			return h.substring(0, 2) + "/" + h.substring(0, 4) + "/" + h;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
