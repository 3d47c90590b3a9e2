package ru.normevel.broadcast.base;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;

/**
 * The maps that the broadcast server keeps as JSON objects (genres, translations), read in UTF-8.
 */
public class ServerMapHelper {
	public static final Charset UTF8 = StandardCharsets.UTF_8;

	/**
	 * The JSON object at url, each value as text (an object or array as its JSON); null when it
	 * can't be fetched or is no object.
	 */
	public static Map<String, String> getServerMapFull(String url) {
		Map<String, Object> map = fetch(url);
		if (map == null) {
			return null;
		}
		Map<String, String> result = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			result.put(e.getKey(), e.getValue() instanceof String ? (String) e.getValue() : JSON.toString(e.getValue()));
		}
		return result;
	}

	/**
	 * The map host/name.json, whose values are objects of plain values, e.g. genre id to
	 * {"name": ..., "adult": "true"}; null when it can't be fetched or has another form.
	 */
	public static Map<String, Map<String, String>> getServerMap(String host, String name) {
		Map<String, Object> map = fetch(host + "/" + name + ".json");
		if (map == null) {
			return null;
		}
		Map<String, Map<String, String>> result = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (!(e.getValue() instanceof Map)) {
				return null;
			}
			Map<String, String> values = new LinkedHashMap<>();
			for (Map.Entry<?, ?> v : ((Map<?, ?>) e.getValue()).entrySet()) {
				values.put(String.valueOf(v.getKey()), String.valueOf(v.getValue()));
			}
			result.put(e.getKey(), values);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> fetch(String url) {
		try {
			Object map = JSON.parse(FileDownload.downloadUrl(url, UTF8));
			return map instanceof Map ? (Map<String, Object>) map : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
