package ru.normevel.broadcast.base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.search.SearchResult;

/**
 * A result that plays as one of its stream links: a TV channel, a broadcast or a radio station.
 */
public abstract class BaseBroadcastSearchResult extends SearchResult {

	public BaseBroadcastSearchResult(String imageUrl, String name, String desc, boolean trailer, boolean playable) {
		super(imageUrl, name, desc, trailer, playable);
	}

	public BaseBroadcastSearchResult(Map map) {
		super(map);
	}

	public abstract List<BroadcastLink> getBroadcastLinks();

	public abstract BroadcastLink getBroadcastLink(String url) throws IOException;

	/**
	 * What the broadcast page shows: status, itemId, preview, description and the links as
	 * "bitems".
	 */
	public Map<String, Object> getMapForBroadcastPage() {
		Map<String, Object> map = new HashMap<>();
		map.put("status", makeStatus());
		map.put("itemId", getId());
		map.put("preview", getImageUrl());
		map.put("description", getDesc());
		List<Object> links = new ArrayList<>();
		for (BroadcastLink link : getBroadcastLinks()) {
			links.add(link.getMap(this));
		}
		map.put("bitems", links);
		return map;
	}
}
