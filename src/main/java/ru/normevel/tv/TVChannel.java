/*
 * Holds one TV channel and its broadcast links, and converts it to and from a JSON map using the
 * same keys, so createTVChannel can read what toJSONMap writes. Links are kept in insertion order
 * and keyed by their url. Adding a link whose url is already present replaces the stored link but
 * keeps its position. The links map is created only by setLinks, which the constructor calls when
 * it is given a list.
 */
package ru.normevel.tv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.broadcast.base.BroadcastLink;
import ru.normevel.core.utils.IdJSONObject;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;
import ru.quasatec.content.ContentUtils;

public class TVChannel implements IdJSONObject {

	private static final String UKR = "Украина";

	private static final Map<String, String> REPLACE = new HashMap<>();
	static {
		REPLACE.put("украина", UKR);
		REPLACE.put("(укр)", UKR);
		REPLACE.put("(украина)", UKR);
		REPLACE.put("(Украина)", UKR);

		REPLACE.put("TV 1000", "TV1000");
	}

	public static void main(String[] args) {
		System.out.println(JSON.toString(REPLACE));
	}

	public String id;

	public String name;

	public String genreIds;

	public String imageURL;

	public String country;

	protected Map<String, BroadcastLink> links = null;

	public boolean hd;
	public boolean adult;

	public TVChannel(String id, String name, String genres, String country, String imageURL, boolean hd,
					 boolean adult, List<BroadcastLink> links) {
		this.id = id;
		// Non-breaking spaces in the name become plain spaces before trimming.
		this.name = fixName(name);
		this.genreIds = genres != null ? genres.trim() : "";
		this.country = country;
		this.imageURL = imageURL;
		this.hd = hd;
		this.adult = adult;

		if (links != null) setLinks(links);
	}

	public void setLinks(List<BroadcastLink> links) {
		// Each call starts from a fresh map, so any earlier links are dropped.
		this.links = new LinkedHashMap<>();

		for (BroadcastLink l : links) {
			addLink(l);
		}
	}

	private static String fixName(String name) {
		return name.replace('\u00A0', ' ').trim();
	}

	public static TVChannel createTVChannel(Map m) {
		// The "links" entry must be an array of maps, and each map is turned into a BroadcastLink.
		List<BroadcastLink> links = getLinks((Object[]) m.get("links"));

		return new TVChannel(Utils.getString(m, "id"), Utils.getString(m, "name"), Utils.getString(m, "genres"),
							 Utils.getString(m, "country"), Utils.getString(m, "imageURL"), Utils.getBool(m, "hd"),
							 Utils.getBool(m, "adult"), links);
	}

	private static List<BroadcastLink> getLinks(Object[] objects) {
		List<BroadcastLink> result = new ArrayList<>(objects.length);

		for (Object o : objects) {
			result.add(new BroadcastLink((Map) o));
		}

		return result;
	}

	public String getId() {
		return "channel" + id;
	}

	@Override
	public String getServerId() {
		// For the id "5" this gives "sport@channel5".
		return "sport@" + getId();
	}

	/**
	 * @return Урл картинки
	 */
	public String getImageUrl() {
		return ContentUtils.getZonaImageUrl(imageURL, "/broadcast/tv/img/", null, null);
	}

	@Override
	public Map toJSONMap() {
		Map result = new HashMap<>(4);

		result.put("id", id);
		result.put("name", name);
		result.put("genres", genreIds);
		result.put("country", country);
		result.put("imageURL", imageURL);
		result.put("hd", hd);
		result.put("adult", adult);
		result.put("links", links.values());

		return result;
	}

	public boolean isEmptyLinks() {
		return (links == null) || (links.isEmpty());
	}

	public List<BroadcastLink> getBroadcastLinks() {
		// Returns a copy, so changes to the returned list do not affect the channel.
		return new ArrayList<>(links.values());
	}

	public BroadcastLink getBroadcastLink(String link) {
		return links.get(link);
	}

	@Override
	public String toString() {
		return name + " (" + id + ")";
	}

	public void addLink(BroadcastLink link) {
		// setLinks must have run first, either directly or through the constructor, so that the
		// map exists.
		links.put(link.url, link);
	}

	public void removeLink(String link) {
		links.remove(link);
	}

}
