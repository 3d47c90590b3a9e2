/*
 * Stand-in for VK's API (Variable.VK_API, api.vk.com): GET /method/<name>?<params>&access_token=<token> over the
 * users, albums and audio of standin/api.vk.com/data.json, kept in memory as clients change them. The token must
 * be one that VkSignInService gave; the reply is {"response": ...}, or VK's error form {"error": {"error_code": n,
 * "error_msg": "..."}}. Methods: users.get (user_ids), friends.get (fields), audio.search (q: tracks whose
 * "artist title" holds every word, not hidden by no_search; the count of all, then the page), audio.getPopular
 * (only_eng, genre_id; most played first), audio.get (owner_id, else the user's own; a closed one is denied to
 * others), audio.getById (audios=<oid>_<aid>,...), audio.add (oid, aid: a copy for the user, its new aid),
 * audio.delete, audio.edit (artist, title, text, no_search: the lyrics id, 0 with no text), audio.moveToAlbum
 * (aids, album_id), audio.deleteAlbum, audio.editAlbum (album_id, title); the user changes only their own. offset
 * and count (30 unless given) page the lists.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import ru.normevel.core.utils.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

class VkApiService implements StandInServer.Service {
	static final String HOST = "api.vk.com";

	private static final Map<String, Long> TOKENS = new LinkedHashMap<>();
	private static final List<Map<String, Object>> USERS = new ArrayList<>();
	private static final List<Map<String, Object>> ALBUMS = new ArrayList<>();
	private static final List<Map<String, Object>> AUDIO = new ArrayList<>();
	private static long nextId = 1000;

	static {
		try {
			Map<?, ?> data = (Map<?, ?>) StandInServer.data(HOST + "/data.json");
			for (String list : new String[] { "users", "albums", "audio" }) {
				for (Object item : (Object[]) data.get(list)) {
					(list.equals("users") ? USERS : list.equals("albums") ? ALBUMS : AUDIO).add((Map<String, Object>) item);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A VK error reply. */
	private static class VkError extends Exception {
		final long code;

		VkError(long code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** {a new token, the uid} for the first user of the data, who is the one signed in. */
	static synchronized String[] signIn() {
		String token = UUID.randomUUID().toString().replace("-", "");
		long uid = (Long) USERS.get(0).get("uid");
		TOKENS.put(token, uid);
		return new String[] { token, String.valueOf(uid) };
	}

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		Map<String, Object> reply = new LinkedHashMap<>();
		synchronized (VkApiService.class) {
			try {
				reply.put("response", call(path.replaceFirst("^/method/", ""), params));
			} catch (VkError e) {
				Map<String, Object> error = new LinkedHashMap<>();
				error.put("error_code", e.code);
				error.put("error_msg", e.getMessage());
				reply.put("error", error);
			}
		}
		StandInServer.sendGzipIfAccepted(exchange, 200, "application/json; charset=utf-8", JSON.toString(reply).getBytes(StandardCharsets.UTF_8));
	}

	private static Object call(String method, Map<String, String> p) throws VkError {
		Long me = TOKENS.get(p.get("access_token"));
		if (me == null) {
			throw new VkError(5, "User authorization failed: invalid access_token");
		}
		switch (method) {
		case "users.get": {
			List<Object> users = new ArrayList<>();
			for (String uid : p.getOrDefault("user_ids", String.valueOf(me)).split(",")) {
				users.add(user(Long.parseLong(uid.trim())));
			}
			return users;
		}
		case "friends.get": {
			List<Object> friends = new ArrayList<>();
			for (Object uid : (Object[]) stored(me).get("friends")) {
				friends.add(p.containsKey("fields") ? user((Long) uid) : uid);
			}
			return friends;
		}
		case "audio.search": {
			String[] words = required(p, "q").toLowerCase().split("\\s+");
			List<Object> found = tracks(t -> !Boolean.TRUE.equals(t.get("no_search"))
					&& Arrays.stream(words).allMatch((t.get("artist") + " " + t.get("title")).toLowerCase()::contains));
			List<Object> reply = new ArrayList<>();
			reply.add((long) found.size());
			reply.addAll(page(found, p));
			return reply;
		}
		case "audio.getPopular": {
			boolean onlyEng = "1".equals(p.get("only_eng"));
			String genre = p.get("genre_id");
			List<Object> found = tracks(t -> (!onlyEng || (t.get("artist") + " " + t.get("title")).matches("[\\x20-\\x7e]*"))
					&& (genre == null || genre.equals(String.valueOf(t.get("genre")))));
			found.sort((a, b) -> Long.compare((Long) ((Map<?, ?>) b).get("plays"), (Long) ((Map<?, ?>) a).get("plays")));
			return page(found, p);
		}
		case "audio.get": {
			long owner = p.containsKey("owner_id") ? Long.parseLong(p.get("owner_id")) : me;
			if (owner != me && Boolean.TRUE.equals(stored(owner).get("audio_closed"))) {
				throw new VkError(201, "Access denied: Access to users audio is denied");
			}
			return page(tracks(t -> t.get("owner_id").equals(owner)), p);
		}
		case "audio.getById": {
			List<Object> found = new ArrayList<>();
			for (String ids : required(p, "audios").split(",")) {
				String[] oidAndAid = ids.trim().split("_");
				found.addAll(tracks(t -> String.valueOf(t.get("owner_id")).equals(oidAndAid[0]) && String.valueOf(t.get("aid")).equals(oidAndAid[1])));
			}
			return found;
		}
		case "audio.add": {
			Map<String, Object> copy = new LinkedHashMap<>(track(p, null));
			copy.put("aid", ++nextId);
			copy.put("owner_id", me);
			copy.remove("album_id");
			AUDIO.add(copy);
			return nextId;
		}
		case "audio.delete":
			AUDIO.remove(track(p, me));
			return 1L;
		case "audio.edit": {
			Map<String, Object> track = track(p, me);
			for (String field : new String[] { "artist", "title" }) {
				if (p.containsKey(field)) {
					track.put(field, p.get(field));
				}
			}
			if (p.containsKey("no_search")) {
				track.put("no_search", "1".equals(p.get("no_search")));
			}
			if (p.containsKey("text")) {
				track.put("lyrics_id", p.get("text").isEmpty() ? 0L : ++nextId);
			}
			return track.getOrDefault("lyrics_id", 0L);
		}
		case "audio.moveToAlbum": {
			Object albumId = album(p, me).get("album_id");
			for (String aid : required(p, "aids").split(",")) {
				Map<String, String> ids = Map.of("oid", String.valueOf(me), "aid", aid.trim());
				track(ids, me).put("album_id", albumId);
			}
			return 1L;
		}
		case "audio.deleteAlbum": {
			Map<String, Object> album = album(p, me);
			ALBUMS.remove(album);
			for (Map<String, Object> track : AUDIO) {
				track.remove("album_id", album.get("album_id"));
			}
			return 1L;
		}
		case "audio.editAlbum":
			album(p, me).put("title", required(p, "title"));
			return 1L;
		default:
			throw new VkError(3, "Unknown method passed");
		}
	}

	private static String required(Map<String, String> p, String name) throws VkError {
		String value = p.get(name);
		if (value == null || value.isEmpty()) {
			throw new VkError(100, "One of the parameters specified was missing or invalid: " + name + " is undefined");
		}
		return value;
	}

	private static Map<String, Object> stored(long uid) throws VkError {
		for (Map<String, Object> user : USERS) {
			if (user.get("uid").equals(uid)) {
				return user;
			}
		}
		throw new VkError(113, "Invalid user id");
	}

	/** The user as the API shows them. */
	private static Map<String, Object> user(long uid) throws VkError {
		Map<String, Object> user = new LinkedHashMap<>(stored(uid));
		user.remove("friends");
		user.remove("audio_closed");
		return user;
	}

	/** Copies of the tracks that match, as the API shows them. */
	private static List<Object> tracks(Predicate<Map<String, Object>> match) {
		List<Object> found = new ArrayList<>();
		for (Map<String, Object> track : AUDIO) {
			if (match.test(track)) {
				found.add(new LinkedHashMap<>(track));
			}
		}
		return found;
	}

	/** The stored track of the params' oid and aid; owned by owner unless that is null. */
	private static Map<String, Object> track(Map<String, String> p, Long owner) throws VkError {
		String oid = required(p, "oid");
		String aid = required(p, "aid");
		for (Map<String, Object> track : AUDIO) {
			if (String.valueOf(track.get("owner_id")).equals(oid) && String.valueOf(track.get("aid")).equals(aid)) {
				if (owner != null && !owner.equals(track.get("owner_id"))) {
					throw new VkError(15, "Access denied");
				}
				return track;
			}
		}
		throw new VkError(100, "One of the parameters specified was missing or invalid: no audio " + oid + "_" + aid);
	}

	private static Map<String, Object> album(Map<String, String> p, long owner) throws VkError {
		String albumId = required(p, "album_id");
		for (Map<String, Object> album : ALBUMS) {
			if (String.valueOf(album.get("album_id")).equals(albumId) && album.get("owner_id").equals(owner)) {
				return album;
			}
		}
		throw new VkError(100, "One of the parameters specified was missing or invalid: no album " + albumId);
	}

	private static List<Object> page(List<Object> list, Map<String, String> p) {
		int offset = Math.min(Integer.parseInt(p.getOrDefault("offset", "0")), list.size());
		int count = Integer.parseInt(p.getOrDefault("count", "30"));
		return new ArrayList<>(list.subList(offset, Math.min(list.size(), offset + count)));
	}
}
