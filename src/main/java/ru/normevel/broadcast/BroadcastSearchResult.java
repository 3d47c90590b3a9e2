package ru.normevel.broadcast;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.broadcast.base.BaseBroadcastSearchResult;
import ru.normevel.broadcast.base.BroadcastLink;
import ru.normevel.core.utils.Utils;

/**
 * A broadcast (a sport event) or a radio station, in the map form that the broadcast server sends
 * and toJSONMap writes: SearchResult's keys (title, description, preview, status, searchType), "id",
 * "date" (ms, none for a station), "names" (language to title) and "links" (BroadcastLink maps).
 */
public class BroadcastSearchResult extends BaseBroadcastSearchResult {
	private final String id;
	private final Date date;
	private final Map<String, String> names = new LinkedHashMap<>();
	private final Map<String, BroadcastLink> links = new LinkedHashMap<>();

	public BroadcastSearchResult(Map map) {
		super(map);
		id = getMapItem(map, "id");
		Long time = Utils.getLong(map, "date");
		date = time != null ? new Date(time) : null;
		Object names = map.get("names");
		if (names instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) names).entrySet()) {
				this.names.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
		}
		Object links = map.get("links");
		if (links instanceof Object[]) {
			for (Object link : (Object[]) links) {
				BroadcastLink l = new BroadcastLink((Map) link);
				this.links.put(l.url, l);
			}
		}
	}

	@Override
	public String getPlayerUrl(Map<String, String> search) {
		// played through one of its links, as a TV channel is
		return null;
	}

	@Override
	public String getSize() {
		return null;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isEntity() {
		return true;
	}

	/**
	 * "sport" unless the result was given another type (the radio list gives "radio").
	 */
	@Override
	public String getSearchType() {
		return searchType != null ? searchType : "sport";
	}

	/**
	 * When the broadcast starts; null for a radio station.
	 */
	public Date getDate() {
		return date;
	}

	@Override
	public Map<String, String> getNameMap() {
		return new LinkedHashMap<>(names);
	}

	@Override
	public List<BroadcastLink> getBroadcastLinks() {
		return new ArrayList<>(links.values());
	}

	@Override
	public BroadcastLink getBroadcastLink(String url) {
		return links.get(url);
	}

	@Override
	public Map toJSONMap() {
		Map map = super.toJSONMap();
		map.put("id", id);
		if (date != null) {
			map.put("date", date.getTime());
		}
		map.put("names", names);
		map.put("links", links.values());
		return map;
	}
}
