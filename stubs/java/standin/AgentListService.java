/*
 * Stand-in for the user-agent list service (Variable.BROWSERLIST_URL): any GET answers the lines of
 * standin/useragents.txt gzipped, with Content-MD5 (base64 of the MD5 of the body) so that a client
 * can tell an unchanged list from its cache.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

class AgentListService implements StandInServer.Service {

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		InputStream in = getClass().getClassLoader().getResourceAsStream("standin/useragents.txt");
		if (in == null) {
			StandInServer.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		byte[] body = StandInServer.gzip(StandInServer.readAll(in));
		exchange.getResponseHeaders().set("Content-MD5", StandInServer.md5(body));
		StandInServer.send(exchange, 200, "application/gzip", body);
	}
}
