package ru.normevel.vkontakte;

import java.io.IOException;
import java.util.Map;

import ru.normevel.core.utils.StringHelper;
import ru.normevel.search.SearchResult;

/**
 * A VK track: its player URL, fetched again through getNewPlayerUrl when there is none, and its
 * duration ("3:45"), which is its size.
 */
public abstract class VkontakteSearchResult extends SearchResult {

	protected String playerUrl;
	private String duration;

	public VkontakteSearchResult(Map map) {
		super(map);
		duration = getMapItem(map, "size");
	}

	public VkontakteSearchResult(String imageUrl, String name, String desc, String duration, boolean playable) {
		super(imageUrl, name, desc, false, playable);
		this.duration = duration;
	}

	@Override
	public String getPlayerUrl(Map<String, String> search) throws IOException {
		if (StringHelper.isEmpty(playerUrl)) {
			getNewPlayerUrl(search);
		}
		return playerUrl;
	}

	@Override
	public String getSize() {
		return duration;
	}
}
