/*
 * Stand-in for www.kinopoisk.ru, the two pages the search reads, both in windows-1251:
 * /level/7/type/film/list/1/find/<cp1251-encoded query>/order/relevant/perpage/<n>/ lists, most popular first,
 * the films of the search stand-in's entity data (standin/search/entity.json) whose Russian name contains the
 * query, as the site's picture links; /handler_search.php?q=<utf-8> suggests those films whose Russian or
 * original name contains q, then the persons of standin/search/persons.json whose name does, as a JSON object
 * keyed "0", "1", ... Other paths are served as data files.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import ru.normevel.core.utils.JSON;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class KinopoiskService implements StandInServer.Service {
	private static final Charset CP1251 = Charset.forName("windows-1251");
	private static final Pattern FIND = Pattern.compile("/find/([^/]*)/order/relevant/perpage/(\\d+)/?$");

	private final Object[] entities;
	private final Object[] persons;

	KinopoiskService() {
		try {
			entities = SearchService.docs("entity");
			persons = SearchService.docs("persons");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Arrays.sort(entities, Comparator.comparingLong(e -> -number(e, "popularity")));
	}

	@Override
	public void handle(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		Matcher find = FIND.matcher(exchange.getRequestURI().getRawPath());
		if (path.equals("/handler_search.php")) {
			suggest(exchange, params.getOrDefault("q", ""));
		} else if (find.find()) {
			String query = fold(URLDecoder.decode(find.group(1), CP1251).trim());
			int perPage = Integer.parseInt(find.group(2));
			StringBuilder page = new StringBuilder("<html><head><title>Поиск</title></head><body>\n");
			int count = 0;
			for (Object e : entities) {
				if (count < perPage && !query.isEmpty() && fold(text(e, "name_rus")).contains(query)) {
					Object id = ((Map<?, ?>) e).get("id");
					page.append("<p class=\"pic\"><a href=\"/level/1/film/").append(id).append("/sr/1/\"><img class='flap_img' ")
							.append("src=\"http://st.kinopoisk.ru/images/sm_film/").append(id).append(".jpg\"></a></p>\n");
					count++;
				}
			}
			page.append("</body></html>\n");
			StandInServer.sendGzipIfAccepted(exchange, 200, "text/html; charset=windows-1251", page.toString().getBytes(CP1251));
		} else {
			StandInServer.serveFile(exchange, "www.kinopoisk.ru", path);
		}
	}

	private void suggest(HttpExchange exchange, String q) throws IOException {
		String query = fold(q.trim());
		Map<String, Object> result = new LinkedHashMap<>();
		for (Object o : query.isEmpty() ? new Object[0] : entities) {
			Map<?, ?> e = (Map<?, ?>) o;
			if (fold(text(e, "name_rus")).contains(query) || fold(text(e, "name_original")).contains(query)) {
				boolean serial = Boolean.TRUE.equals(e.get("serial"));
				String year = e.get("year") + (serial && Boolean.TRUE.equals(e.get("serial_ended"))
						? " – " + e.get("serial_end_year") : "");
				add(result, e.get("id"), text(e, "name_original"), text(e, "name_rus"), year, "film", serial ? "serial" : "",
						"/film/");
			}
		}
		for (Object o : query.isEmpty() ? new Object[0] : persons) {
			Map<?, ?> p = (Map<?, ?>) o;
			if (fold(text(p, "name")).contains(query) || fold(text(p, "rus")).contains(query)) {
				add(result, p.get("id"), text(p, "name"), text(p, "rus"), text(p, "year"), "people", "", "/name/");
			}
		}
		StandInServer.sendGzipIfAccepted(exchange, 200, "application/json; charset=windows-1251",
				JSON.toString(result).getBytes(CP1251));
	}

	private static void add(Map<String, Object> result, Object id, String name, String rus, String year, String type,
			String serial, String link) {
		Map<String, Object> hit = new LinkedHashMap<>();
		hit.put("id", id);
		hit.put("name", name);
		hit.put("rus", rus);
		hit.put("year", year);
		hit.put("type", result.isEmpty() ? "first" : type);
		hit.put("is_serial", serial);
		hit.put("link", link + id + "/");
		result.put(String.valueOf(result.size()), hit);
	}

	private static String text(Object doc, String field) {
		Object value = ((Map<?, ?>) doc).get(field);
		return value == null ? "" : value.toString();
	}

	private static long number(Object doc, String field) {
		Object value = ((Map<?, ?>) doc).get(field);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	/** Lower case, with ё as е. */
	private static String fold(String s) {
		return s.toLowerCase(Locale.ROOT).replace('ё', 'е');
	}
}
