package ru.normevel.broadcast.base;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.normevel.core.utils.JSONObject;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;

/**
 * One stream of a broadcast or channel: its url, the date it was found (ms), its language and
 * title. The map form is {url, date, lang, title}.
 */
public class BroadcastLink implements JSONObject {
	public String url;
	public long date;
	public String lang;
	public String title;

	public BroadcastLink(Map map) {
		this(Utils.getString(map, "url"), Utils.getLong(map, "date", Utils.LONG_ZERO).longValue(),
				Utils.getString(map, "lang"), Utils.getString(map, "title"));
	}

	public BroadcastLink(String url, long date, String lang, String title) {
		this.url = url;
		this.date = date;
		this.lang = lang;
		this.title = title;
	}

	/**
	 * The url trimmed, with mediaType as its scheme when it has none, e.g. ("rtmp", "h/live")
	 * gives "rtmp://h/live"; null for an empty url.
	 */
	public static String getLink(String mediaType, String url) {
		if (StringHelper.isEmpty(url)) {
			return null;
		}
		String link = url.trim();
		return link.contains("://") || StringHelper.isEmpty(mediaType) ? link : mediaType + "://" + link;
	}

	/**
	 * The link as the broadcast page shows it for the result: its map and the result's id.
	 */
	public Object getMap(BaseBroadcastSearchResult result) {
		Map<String, Object> map = toJSONMap();
		map.put("itemId", result.getId());
		return map;
	}

	@Override
	public Map<String, Object> toJSONMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("url", url);
		map.put("date", date);
		map.put("lang", lang);
		map.put("title", title);
		return map;
	}
}
