/*
 * Stand-in for zaycev.net's front page (GET /): windows-1251 HTML whose audio-track-list table has a row for each
 * track of standin/zaycev.net/top.json, its link "artist - title" (HTML-escaped) and its duration.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

class ZaycevService implements StandInServer.Service {
	static final String HOST = "zaycev.net";

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		if (!path.equals("/")) {
			StandInServer.serveFile(exchange, HOST, path);
			return;
		}
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"windows-1251\"><title>Зайцев.нет</title></head><body>\n"
				+ "<div class=\"audio-track-list\"><table><tbody>\n");
		for (Object o : (Object[]) StandInServer.data(HOST + "/top.json")) {
			Map<?, ?> track = (Map<?, ?>) o;
			page.append("<tr><td><a href=\"").append(track.get("href")).append("\">").append(escape(track.get("artist") + " - " + track.get("title")))
					.append("</a></td><td class=\"duration\">").append(track.get("duration")).append("</td></tr>\n");
		}
		page.append("</tbody></table></div>\n</body></html>");
		StandInServer.send(exchange, 200, "text/html; charset=windows-1251", page.toString().getBytes(Charset.forName("windows-1251")));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
