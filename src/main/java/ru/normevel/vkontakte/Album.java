/*
 * Holds a named, numbered album of audio search results and mirrors album operations on the remote
 * API at Variable.VK_API. delete and edit send the album id and access token, and return true only
 * when the response value is 1. When the reply has no "response" key, the raw JSON goes to
 * VkontakteSearchProvider.handleVKError. addItemSearchResult skips an item whose id is already
 * present, and removeSearchResult drops one item by id.
 */
package ru.normevel.vkontakte;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.JSONObject;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.quasatec.variables.Variable;

public class Album extends SearchResults implements JSONObject {

	private static final String UTF8 = "UTF8";
	/**
	 * URL-encoded comma, set once in the static block; it stays null if encoding throws.
	 */
	private static String DELIM;

	static {
		try {
			DELIM = URLEncoder.encode(",", UTF8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private Long albumId;
	private String albumName;

	public Album(Long albumId, String albumName, List<SearchResult> results) {
		// The total count given to SearchResults is the size of the initial list.
		super(results, results.size());
		this.albumId = albumId;
		this.albumName = albumName;
	}

	public Long getAlbumId() {
		return albumId;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	@Override
	public Map toJSONMap() {
		Map map = new HashMap();
		// Id and count are written as strings, so a null albumId becomes "null".
		map.put("id", String.valueOf(albumId));
		map.put("title", albumName);
		map.put("count", String.valueOf(size()));
		return map;
	}

	public boolean delete(String token, String baseUrl) throws IOException {
		// The token goes into the query string after the album id, unencoded.
		String url = Variable.VK_API + "audio.deleteAlbum?album_id=" + albumId + "&access_token=" + token;
		String jsonStr = FileDownload.downloadUrl(url, Charset.forName(UTF8), true);
		Object result = ((Map)JSON.parse(jsonStr)).get("response");
		if (result == null) {
			VkontakteSearchProvider.handleVKError(jsonStr);
		}
		return result instanceof Number && ((Long)result).longValue() == 1L;
	}

	public boolean edit(String token, String baseUrl, String name) throws IOException {
		// Only the new title is URL-encoded; the album id and the token are appended as they are.
		String url = Variable.VK_API + "audio.editAlbum?album_id=" + albumId + "&title=" + URLEncoder.encode(name, "UTF8") + "&access_token=" + token;
		String jsonStr = FileDownload.downloadUrl(url, Charset.forName(UTF8), true);
		Object result = ((Map)JSON.parse(jsonStr)).get("response");
		if (result == null) {
			VkontakteSearchProvider.handleVKError(jsonStr);
		}
		return result instanceof Number && ((Long)result).longValue() == 1L;
	}

	/**
	 * Collects the audio-id half (index 1) of each VkontakteAudioResult's id pair; other result
	 * types are skipped.
	 */
	private List<String> getIds() throws MalformedURLException {
		List<String> result = new ArrayList<String>(size());
		for (SearchResult audio : this) {
			if (audio instanceof VkontakteAudioResult) {
				VkontakteAudioResult vkAudio = (VkontakteAudioResult)audio;
				result.add(vkAudio.getIds()[1]);
			}
		}
		return result;
	}

	/**
	 * Checks every existing id and appends only when none matches, so insertion order is kept and
	 * duplicates by id are dropped.
	 */
	public void addItemSearchResult(SearchResult sr) {
		List<SearchResult> results = getResults();
		boolean exists = false;
		for (SearchResult srr : results) {
			if (sr.getId().equals(srr.getId())) {
				exists = true;
			}
		}
		if (!exists) {
			results.add(sr);
		}
	}

	/**
	 * Removes the first result with a matching id and returns it, or returns null if there is
	 * none; returning right after remove stops the loop from iterating over the changed list.
	 */
	public SearchResult removeSearchResult(String id) {
		List<SearchResult> results = getResults();
		for (SearchResult sr : results) {
			if (id.equals(sr.getId())) {
				results.remove(sr);
				return sr;
			}
		}
		return null;
	}
}
