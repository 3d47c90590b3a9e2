/*
 * Stand-in for last.fm's site (Variable.LAST_FM, www.last.fm): /music/<artist>/_/<title> is the track's page,
 * whose og:image names its cover, for the tracks of standin/lastfm.json (artist and title matched with case
 * ignored); other tracks are not found.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LastFmService implements StandInServer.Service {
	private static final Pattern TRACK = Pattern.compile("/music/([^/]+)/_/([^/]+)");

	private final Object[] tracks;

	LastFmService() {
		try {
			tracks = (Object[]) StandInServer.data("lastfm.json");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		Matcher m = TRACK.matcher(path);
		if (m.matches()) {
			for (Object o : tracks) {
				Map<?, ?> track = (Map<?, ?>) o;
				if (m.group(1).equalsIgnoreCase((String) track.get("artist")) && m.group(2).equalsIgnoreCase((String) track.get("track"))) {
					String page = "<html><head><title>" + track.get("track") + " — " + track.get("artist") + "</title>\n"
							+ (((String) track.get("image")).isEmpty() ? "" : "<meta property=\"og:image\" content=\"" + track.get("image") + "\">\n")
							+ "</head><body></body></html>";
					StandInServer.sendGzipIfAccepted(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
		}
		StandInServer.send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
	}
}
