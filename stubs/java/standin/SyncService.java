/*
 * Stand-in for the sync server (Variable.SYNC_SERVER_HOST): users and their synced preferences, kept
 * in memory. User calls are GETs answered with plain JSON, {"data":...} or {"error":"<code>"}; the pref
 * calls are POSTs whose body and reply are gzipped JSON. /pref/update applies each command with the
 * program's own ChangeCommandHandlerFactory; a name it has no handler for is taken as a map when its
 * command puts entries, else as a set. /ava/<name> and /ava/default/<name> are the data files
 * standin/sync.site.example/ava/...; the default avatars are those of ava/default/list.json.
 * /confirm?username= confirms a registration, as the link of the confirmation mail would (for runs and
 * tests); no mail is sent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import ru.normevel.core.utils.JSON;
import ru.quasatec.sync.server.ChangeCommandHandlerFactory;

class SyncService implements StandInServer.Service {
	static final String HOST = "sync.site.example";

	private static class User {
		String password;
		String nickname;
		String ava;
		boolean confirmed;
		final Map<String, String> prefs = new LinkedHashMap<>();
	}

	private final Map<String, User> users = new HashMap<>();
	private final ChangeCommandHandlerFactory commands = new ChangeCommandHandlerFactory();

	SyncService() {
		ChangeCommandHandlerFactory.regZonaSyncVars(commands);
	}

	@Override
	public synchronized void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		if (path.startsWith("/ava/")) {
			StandInServer.serveFile(exchange, HOST, path);
			return;
		}
		if (path.startsWith("/pref/")) {
			Map<String, Object> request = request(exchange);
			User user = users.get((String) request.get("username"));
			byte[] reply = JSON.toString(user == null ? error("userNotFound") : pref(path, request, user)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().putAll(Map.of("Content-Encoding", List.of("gzip")));
			StandInServer.send(exchange, 200, "application/json", StandInServer.gzip(reply));
			return;
		}
		String username = params.get("username");
		User user = users.get(username);
		Object reply;
		if (path.equals("/user/registration")) {
			if (user == null) {
				user = new User();
				user.password = params.get("password");
				users.put(username, user);
				reply = data(info(username, user));
			} else {
				reply = error("usernameTaken");
			}
		} else if (path.equals("/user/ava/default/list")) {
			reply = data(defaultAvatars());
		} else if (user == null) {
			reply = error("userNotFound");
		} else {
			reply = user(path, params, username, user);
		}
		if (reply == null) {
			StandInServer.send(exchange, 404, "text/plain", ("not found: " + HOST + path).getBytes(StandardCharsets.UTF_8));
		} else {
			StandInServer.send(exchange, 200, "application/json; charset=utf-8", JSON.toString(reply).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The calls on a known user; null for an unknown path. */
	private Object user(String path, Map<String, String> params, String username, User user) throws IOException {
		switch (path) {
		case "/user/checkPassword":
			return user.password.equals(params.get("password")) ? data(info(username, user)) : error("badPassword");
		case "/user/registration/isConfirmed":
			return data(user.confirmed ? info(username, user) : Boolean.FALSE);
		case "/confirm":
			user.confirmed = true;
			return data("SUCCESS");
		case "/user/reSendConfirm":
		case "/user/remindPassword":
			return data("SUCCESS");
		case "/user/setPassword":
			if (!user.password.equals(params.get("oldPassword"))) {
				return error("badPassword");
			}
			user.password = params.get("newPassword");
			return data("SUCCESS");
		case "/user/setNickName":
			user.nickname = params.get("nickname");
			return data("SUCCESS");
		case "/user/ava/setFromDefault":
			if (!Arrays.asList(defaultAvatars()).contains(params.get("filename"))) {
				return error("fileNotFound");
			}
			user.ava = "default/" + params.get("filename");
			return data("SUCCESS");
		default:
			return null;
		}
	}

	private Object pref(String path, Map<String, Object> request, User user) {
		switch (path) {
		case "/pref/update":
			for (Object o : (Object[]) request.get("prefs")) {
				String name = (String) ((Map<?, ?>) o).get("varName");
				String cmd = (String) ((Map<?, ?>) o).get("cmd");
				ChangeCommandHandlerFactory.IChangeCommandHandler handler = commands.getHandler(name);
				if (handler == null) {
					handler = ((Map<?, ?>) JSON.parse(cmd)).containsKey("put") ? ChangeCommandHandlerFactory.MAP_MERGE : ChangeCommandHandlerFactory.SET;
				}
				user.prefs.put(name, handler.apply(user.prefs.get(name), cmd));
			}
			return data(user.prefs);
		case "/pref/get":
			return data(user.prefs);
		case "/pref/delete":
			for (Object name : (Object[]) request.get("prefs")) {
				user.prefs.remove(name);
			}
			return data("SUCCESS");
		default:
			return error("unknownCall");
		}
	}

	/** The JSON object of the body, gunzipped when its Content-Encoding says gzip. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> request(HttpExchange exchange) throws IOException {
		InputStream body = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new GZIPInputStream(new ByteArrayInputStream(StandInServer.readAll(body)));
		}
		return (Map<String, Object>) JSON.parse(new String(StandInServer.readAll(body), StandardCharsets.UTF_8));
	}

	private static Map<String, Object> info(String username, User user) {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("username", username);
		if (user.nickname != null) {
			info.put("nickname", user.nickname);
		}
		if (user.ava != null) {
			info.put("ava", user.ava);
		}
		info.put("confirmed", user.confirmed);
		return info;
	}

	private static Object[] defaultAvatars() throws IOException {
		return (Object[]) StandInServer.data(HOST + "/ava/default/list.json");
	}

	private static Map<String, Object> data(Object data) {
		return Map.of("data", data);
	}

	private static Map<String, Object> error(String code) {
		return Map.of("error", code);
	}
}
