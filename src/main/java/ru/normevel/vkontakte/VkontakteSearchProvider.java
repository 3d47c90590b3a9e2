package ru.normevel.vkontakte;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.IRunnableWithException;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.search.AbstractSearchProvider;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.ZonaSearchException;
import ru.quasatec.services.VkontakteLoginProvider;
import ru.quasatec.variables.Variable;

/**
 * VK's audio through its API (Variable.VK_API): a search for QUERY, else a top: a friend's audio
 * (topType "friends", friendId) or the popular tracks (onlyEng, genreId); MAX and OFFSET page it.
 * The token is the params' access_token, else the signed-in user's (VkontakteLoginProvider).
 */
public abstract class VkontakteSearchProvider extends AbstractSearchProvider {

	private static final Charset UTF8 = Charset.forName("UTF8");

	@Override
	public String getName() {
		return "ВКонтакте";
	}

	@Override
	public SearchResults search(Map<String, String> params) throws ZonaSearchException {
		try {
			return searchAudio(params);
		} catch (IOException e) {
			throw new ZonaSearchException(e);
		}
	}

	/**
	 * As search, with VK's errors as VkontakteSearchException.
	 */
	public SearchResults searchAudio(Map<String, String> params) throws IOException {
		String token = params.get("access_token");
		if (StringHelper.isEmpty(token)) {
			token = VkontakteLoginProvider.getAccessToken();
		}
		Map<String, String> args = new LinkedHashMap<String, String>();
		String method;
		if (StringHelper.isNotEmpty(params.get("QUERY"))) {
			method = "audio.search";
			args.put("q", params.get("QUERY"));
		} else if ("friends".equals(params.get("topType"))) {
			method = "audio.get";
			args.put("owner_id", params.get("friendId"));
		} else {
			method = "audio.getPopular";
			args.put("only_eng", Utils.getBool(params, "onlyEng") ? "1" : "0");
			args.put("genre_id", params.get("genreId"));
		}
		args.put("offset", params.get("OFFSET"));
		args.put("count", params.get("MAX"));
		Object[] response = (Object[]) call(method, args, token);
		List<SearchResult> results = new ArrayList<SearchResult>(response.length);
		int total = 0;
		for (Object item : response) {
			if (item instanceof Number) {
				// audio.search gives the count of all matches first
				total = ((Number) item).intValue();
			} else {
				Map audio = (Map) item;
				long duration = ((Number) audio.get("duration")).longValue();
				results.add(new VkontakteAudioResult("audio" + audio.get("owner_id") + "-" + audio.get("aid"), (String) audio.get("title"),
						(String) audio.get("artist"), duration / 60 + ":" + String.format("%02d", duration % 60), (String) audio.get("url"), null));
			}
		}
		return new SearchResults(results, total);
	}

	@Override
	public IRunnableWithException<Exception> wrapLogin(IRunnableWithException<Exception> r, Map<String, String> query,
			ValueHolder<Map<String, Object>> loginInfoHolder) {
		return r;
	}

	/**
	 * The reply of one API method: its "response"; args without a value are left out.
	 */
	public static Object call(String method, Map<String, String> args, String token) throws IOException {
		StringBuilder url = new StringBuilder(Variable.VK_API + method + "?");
		for (Map.Entry<String, String> arg : args.entrySet()) {
			if (StringHelper.isNotEmpty(arg.getValue())) {
				url.append(arg.getKey()).append('=').append(URLEncoder.encode(arg.getValue(), "UTF8")).append('&');
			}
		}
		String data = FileDownload.downloadUrl(url + "access_token=" + token, UTF8, true);
		Object response = ((Map) JSON.parse(data)).get("response");
		if (response == null) {
			handleVKError(data);
		}
		return response;
	}

	/**
	 * A reply without "response": VK's error form {"error":{"error_code":n,"error_msg":"..."}} gives its
	 * message, any other reply itself.
	 */
	public static void handleVKError(String data) throws VkontakteSearchException {
		Object error = ((Map) JSON.parse(data)).get("error");
		String message = error instanceof Map ? Utils.getString((Map) error, "error_msg") : null;
		throw new VkontakteSearchException(message != null ? message : data);
	}

	/**
	 * The session's cookie for this token.
	 */
	public static String getCookies(String token) {
		return "remixsid=" + token;
	}

	/**
	 * The user's friends, each {"id", "name"}.
	 */
	public static Collection<Map<String, Object>> loadFriendList(String token) throws IOException {
		Map<String, String> args = new LinkedHashMap<String, String>();
		args.put("fields", "first_name,last_name");
		List<Map<String, Object>> friends = new ArrayList<Map<String, Object>>();
		for (Object item : (Object[]) call("friends.get", args, token)) {
			Map user = (Map) item;
			Map<String, Object> friend = new LinkedHashMap<String, Object>();
			friend.put("id", String.valueOf(user.get("uid")));
			friend.put("name", user.get("first_name") + " " + user.get("last_name"));
			friends.add(friend);
		}
		return friends;
	}
}
