/*
 * Ordered playlist of search results keyed by result id, with its own title, group and id, that
 * converts to a JSON map and can be rebuilt from one. Entries keep insertion order, which drives
 * getFirst, getNext and the grouping in getItems.
 */
package com.galderia.azureus.ui.html.zona;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.normevel.core.utils.JSONObject;
import ru.normevel.search.SearchResult;

public class Playlist implements JSONObject {

	private LinkedHashMap<String, SearchResult> playlist;
	private String group;
	private String title;
	private String id;

	public Playlist(String title, String group) {
		playlist = new LinkedHashMap<String, SearchResult>();
		this.title = title;
		this.group = group;
		// Without an explicit id, the creation time in milliseconds is used in hex; for example,
		// 255 becomes "ff".
		id = Long.toHexString(System.currentTimeMillis());
	}

	public Playlist(String id, String title, String group) {
		playlist = new LinkedHashMap<String, SearchResult>();
		this.title = title;
		this.group = group;
		this.id = id;
	}

	/**
	 * Rebuilds the form written by toJSONMap, and the map must contain "items". Each item's
	 * "class" value names a SearchResult class that needs a public constructor taking a Map; items
	 * that fail to load are printed and skipped.
	 */
	public Playlist(Map map) {
		this.id = (String) map.get("id");
		this.group = (String) map.get("group");
		this.title = (String) map.get("title");
		Map m = (Map) map.get("items");
		playlist = new LinkedHashMap<String, SearchResult>(m.size());
		for (Object entryO : m.entrySet()) {
			Map.Entry entry = (Map.Entry) entryO;
			try {
				Map value = (Map) entry.getValue();
				String clazz = value.get("class").toString();
				SearchResult result = (SearchResult) Class.forName(clazz).getConstructor(Map.class).newInstance(value);
				// Keys come from the rebuilt result's id, not from the stored key.
				playlist.put(result.getId(), result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getGroup() {
		return group;
	}

	/**
	 * Matches by the result's equals, while contains(String) matches by id.
	 */
	public boolean contains(SearchResult result) {
		return playlist.containsValue(result);
	}

	public boolean contains(String id) {
		return playlist.containsKey(id);
	}

	/**
	 * Adding a result whose id is already present replaces it but keeps its original position.
	 */
	public void add(SearchResult result) {
		playlist.put(result.getId(), result);
	}

	public void remove(String id) {
		playlist.remove(id);
	}

	public String getFirst() {
		Iterator<Map.Entry<String, SearchResult>> iterator = playlist.entrySet().iterator();
		if (iterator.hasNext()) {
			return iterator.next().getValue().getId();
		}
		return null;
	}

	/**
	 * Returns the id after the given one, wrapping around. With ids a, b and c, getNext("c") and
	 * getNext("x") both return "a"; an empty playlist gives null.
	 */
	public String getNext(String id) {
		boolean thisFound = false;
		Iterator<Map.Entry<String, SearchResult>> iterator = playlist.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, SearchResult> next = iterator.next();
			String key = next.getKey();
			if (thisFound)
				return key;
			else if (key.equals(id))
				thisFound = true;
		}
		return getFirst();
	}

	/**
	 * Groups results by search type, keeping the first-seen order of types and the order within
	 * each type.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, SearchResult>> getItems() {
		LinkedHashMap<String, LinkedHashMap<String, SearchResult>> res = new LinkedHashMap<String, LinkedHashMap<String, SearchResult>>();

		for (Map.Entry<String, SearchResult> entry : playlist.entrySet()) {
			SearchResult record = entry.getValue();
			String type = record.getSearchType();

			LinkedHashMap<String, SearchResult> typeGroup = res.get(type);

			if (typeGroup == null) {
				typeGroup = new LinkedHashMap<String, SearchResult>();
				res.put(type, typeGroup);
			}
			typeGroup.put(record.getId(), record);
		}

		return res;
	}

	public SearchResult getSearchResult(String id) {
		return playlist.get(id);
	}

	@Override
	public Map toJSONMap() {
		Map result = new LinkedHashMap();

		result.put("id", id);
		result.put("group", group);
		result.put("title", title);
		// Stores the live item map, keyed by id, not a copy.
		result.put("items", playlist);

		return result;
	}

}
