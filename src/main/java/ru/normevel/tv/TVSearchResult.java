/*
 * Wraps a TVChannel as a broadcast search result. Most getters delegate to that channel, and
 * toJSONMap and getMapForBroadcastPage serialize it for storage and for the broadcast page. Either
 * constructor sets the channel, but the map constructor leaves it null when the "tvchannel" key is
 * absent, and every getter that reads the channel needs it present.
 */
package ru.normevel.tv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.broadcast.base.BaseBroadcastSearchResult;
import ru.normevel.broadcast.base.BroadcastLink;
import ru.normevel.search.ZonaSearchException;

public class TVSearchResult extends BaseBroadcastSearchResult{

	private TVChannel tvc;
	private List<Map<String, Object>> programList;

	public TVSearchResult(TVChannel tvc) {
		super(null, tvc.name, null, false, true);
		this.tvc = tvc;
	}

	/**
	 * Rebuilds a result from a map shaped like toJSONMap output: the base fields come from the
	 * same map and the channel from its nested "tvchannel" map.
	 */
	public TVSearchResult(Map map) {
		super(map);
		Map tvcMap = (Map) map.get("tvchannel");
		if (tvcMap != null) {
			tvc = TVChannel.createTVChannel(tvcMap);
		}
	}

	@Override
	public String getPlayerUrl(Map<String, String> extraInfo) throws ZonaSearchException, IOException {
		return null;
	}

	@Override
	public String getSize() {
		return null;
	}

	@Override
	public String getId() {
		// Ids carry a "sport@" prefix, so channel id "42" gives "sport@42"; getRawId reads the
		// channel's id field without the prefix.
		return "sport@" + tvc.getId();
	}

	public String getRawId() {
		return tvc.id;
	}

	@Override
	public boolean isEntity() {
		return true;
	}

	@Override
	public String getSearchType() {
		return "tv";
	}

	public String getGenreIds() {
		return tvc.genreIds;
	}

	public String getCountry() {
		return tvc.country;
	}

	public boolean isHD() {
		return tvc.hd;
	}

	@Override
	public String getImageUrl() {
		return tvc.getImageUrl();
	}

	@Override
	public List<BroadcastLink> getBroadcastLinks() {
		return tvc.getBroadcastLinks();
	}

	@Override
	public BroadcastLink getBroadcastLink(String title) throws IOException {
		return tvc.getBroadcastLink(title);
	}

	@Override
	public Map toJSONMap() {
		Map map = super.toJSONMap();
		// Nested under "tvchannel", the key the map constructor reads back.
		map.put("tvchannel", tvc.toJSONMap());
		return map;
	}

	@Override
	public Map<String, Object> getMapForBroadcastPage() {
		Map map = new HashMap();
		map.put("genre", getGenreIds());
		map.put("status", makeStatus());
		map.put("itemId", getId());
		map.put("preview", getImageUrl());
		map.put("description", getDesc());
		// Each channel link builds its own map with this result passed in, and the maps are
		// collected under "bitems".
		List<BroadcastLink> broadcastLinks = tvc.getBroadcastLinks();
		List links = new ArrayList();
		for (BroadcastLink link : broadcastLinks) {
			links.add(link.getMap(this));
		}
		map.put("bitems", links);
		return map;
	}

	/**
	 * The schedule is attached after construction and is not written by toJSONMap, so a result
	 * rebuilt from its map has none until it is set again.
	 */
	public void setProgramList(List<Map<String, Object>> programList) {
		this.programList = programList;
	}

	public List<Map<String, Object>> getProgramList() {
		return programList;
	}
}
