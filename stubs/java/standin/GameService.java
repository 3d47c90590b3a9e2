/*
 * Stand-in for the game server, "http://dev." + ZONA_RU, from standin/dev.site.example/games.json:
 * GET /zona/game/list?favorite=<ids separated by spaces>&zonaVer=<v> answers every game, the favourite
 * ones with "favorite": true; /zona/game?gameId=&userId= the game of that id (404 for another);
 * /zona/game/page?gameId=&userId=&url= the game's page (HTML, with the url given as its link);
 * /zona/ad/showed?user_d=&adId= counts the showings of that advert to that user and answers
 * {"adId", "user", "shown"}. Other paths are not found.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.normevel.core.utils.JSON;

class GameService implements StandInServer.Service {

	static final String HOST = "dev.site.example";

	private final Map<String, Integer> showings = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		if (path.equals("/zona/ad/showed")) {
			int shown = showings.merge(params.get("user_d") + " " + params.get("adId"), 1, Integer::sum);
			Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("adId", params.get("adId"));
			reply.put("user", params.get("user_d"));
			reply.put("shown", shown);
			sendJson(exchange, reply);
			return;
		}
		if (!path.equals("/zona/game/list") && !path.equals("/zona/game") && !path.equals("/zona/game/page")) {
			StandInServer.send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		List<String> favorite = Arrays.asList(params.getOrDefault("favorite", "").split(" "));
		List<Object> games = new ArrayList<>();
		for (Object o : (Object[]) StandInServer.data(HOST + "/games.json")) {
			Map<String, Object> game = new LinkedHashMap<>((Map<String, Object>) o);
			if (favorite.contains(String.valueOf(game.get("id")))) {
				game.put("favorite", true);
			}
			if (path.equals("/zona/game/list")) {
				games.add(game);
			} else if (String.valueOf(game.get("id")).equals(params.get("gameId"))) {
				if (path.equals("/zona/game")) {
					sendJson(exchange, game);
				} else {
					String page = "<html><head><meta charset=\"utf-8\"><title>" + game.get("name") + "</title></head><body><h1>"
							+ game.get("name") + "</h1><p>" + game.get("description") + "</p><a href=\"" + params.getOrDefault("url", "")
							+ "\">" + params.getOrDefault("url", "") + "</a></body></html>";
					StandInServer.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
		}
		if (path.equals("/zona/game/list")) {
			sendJson(exchange, games);
		} else {
			StandInServer.send(exchange, 404, "text/plain", ("no game " + params.get("gameId")).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void sendJson(HttpExchange exchange, Object reply) throws IOException {
		StandInServer.send(exchange, 200, "application/json; charset=utf-8", JSON.toString(reply).getBytes(StandardCharsets.UTF_8));
	}
}
