/*
 * Stand-in for the program server's media info of torrent files (Variable.ZONA_URL's host, beside the
 * partner-id service, which gets every other path): POST /fileinfo with hash, url, index, name, size and
 * info keeps what the analysis of a torrent's file found; GET /fileinfo?hash=<hash> answers what is kept
 * for that torrent, a JSON array of those fields. Kept in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.normevel.core.utils.JSON;

class FileInfoService implements StandInServer.Service {

	private final StandInServer.Service others;
	private final Map<String, List<Map<String, String>>> infos = new ConcurrentHashMap<>();

	FileInfoService(StandInServer.Service others) {
		this.others = others;
	}

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		if (!path.equals("/fileinfo")) {
			others.handle(exchange, path, params);
			return;
		}
		List<Map<String, String>> kept = infos.computeIfAbsent(String.valueOf(params.get("hash")), h -> new CopyOnWriteArrayList<>());
		if ("POST".equals(exchange.getRequestMethod())) {
			kept.add(params);
		}
		StandInServer.send(exchange, 200, "application/json; charset=utf-8", JSON.toString(kept).getBytes(StandardCharsets.UTF_8));
	}
}
