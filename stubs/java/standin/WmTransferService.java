/*
 * Stand-in for search.wmtransfer.com, the WebMoney passport search: GET /?q=<WMR> answers a page that
 * links the purse's owner as wmid=<digits> when the purse is one of standin/wmtransfer.properties
 * (WMR=WMID), and a page with no such link otherwise.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

class WmTransferService implements StandInServer.Service {
	private final Properties purses = new Properties();

	WmTransferService() {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("standin/wmtransfer.properties")) {
			if (in != null) {
				purses.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		String wmr = params.getOrDefault("q", "").trim().toUpperCase();
		String wmid = purses.getProperty(wmr);
		String body = "<html><body><h1>Search: " + wmr + "</h1>"
				+ (wmid == null ? "<p>Nothing found</p>" : "<a href=\"/passport?wmid=" + wmid + "\">" + wmid + "</a>")
				+ "</body></html>";
		StandInServer.send(exchange, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}
}
