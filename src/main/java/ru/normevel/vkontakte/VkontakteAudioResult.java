/*
 * Represents one remote audio track as a search result and wraps the remote audio API: refreshing
 * the play URL, deleting, adding, editing and moving the track into an album. Each API call builds
 * owner and audio ids from the pending newId when set, else the current id. toMap writes coverUrl,
 * playerUrl and newId, and the map constructor reads them back. The cover lookup is lazy and runs
 * once under a lock.
 */
package ru.normevel.vkontakte;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.lastfm.LastFmParser;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.image.AsynchCachedImageFactory;
import ru.normevel.search.image.IImage;
import ru.quasatec.variables.Variable;

public class VkontakteAudioResult extends VkontakteSearchResult {

	private static final Charset UTF8 = Charset.forName("UTF8");
	/**
	 * Only these keys may be sent through editAudio; any other key throws before a request is
	 * made.
	 */
	private static final Set<String> FIELDS = new HashSet<String>(Arrays.asList("artist", "title", "text", "no_search"));
	private static final String AUDIO = "audio";

	protected static final VkontakteAudioSearchProvider provider = new VkontakteAudioSearchProvider();

	private String id;
	private String newId;
	private String coverUrl;
	/**
	 * Volatile so that the unlocked null check in getCoverUrl sees an image published by another
	 * thread.
	 */
	private volatile IImage coverImage;
	private Object lock = new Object();
	private String hash;
	private Album album;

	public VkontakteAudioResult(Map map) {
		super(map);
		// The id is read from "itemId"; the other keys match those toMap writes.
		id = getMapItem(map, "itemId");
		playerUrl = getMapItem(map, "playerUrl");
		coverUrl = getMapItem(map, "coverUrl");
		newId = getMapItem(map, "newId");
	}

	public VkontakteAudioResult(String id, String name, String desc, String duration, String playerUrl, String hash) {
		super("", name, desc, duration, true);
		this.id = id;
		this.playerUrl = playerUrl;
		this.hash = hash;
	}

	public String getPlayerUrl() {
		return playerUrl;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void changeId(String newId) {
		id = newId;
		this.newId = null;
	}

	@Override
	public boolean setNewId(String newId) {
		boolean changed = !id.equals(newId);
		if (changed) {
			this.newId = newId;
		}
		return changed;
	}

	@Override
	public String getNewId() {
		return newId;
	}

	@Override
	public String getCoverUrl() throws IOException {
		// Double-checked locking: the first caller asks LastFmParser for a cover URL when none is
		// stored, creates the cached image keyed by id, and fills imageUrl if it is empty; later
		// callers only read the image's URL.
		if (coverImage == null) {
			synchronized (lock) {
				if (coverImage == null) {
					if (StringHelper.isEmpty(coverUrl)) {
						coverUrl = LastFmParser.getCoverUrl(getName(), getDesc());
					}
					coverImage = AsynchCachedImageFactory.getInstance().createImage(getId(), coverUrl);
					if (StringHelper.isEmpty(imageUrl)) {
						setImageUrl(coverUrl);
					}
				}
			}
		}
		return coverImage.getImageUrl();
	}

	@Override
	public String getSearchType() {
		return "music";
	}

	@Override
	public void delete() {
		super.delete();
		// The cover image exists only after getCoverUrl has run, hence the null check.
		if (coverImage != null) {
			coverImage.delete();
		}
	}

	@Override
	public Map<String, String> toMap() {
		Map<String, String> map = super.toMap();
		if (coverUrl != null) {
			map.put("coverUrl", coverUrl);
		}
		if (playerUrl != null) {
			map.put("playerUrl", playerUrl);
		}
		if (newId != null) {
			map.put("newId", newId);
		}
		map.put("music", String.valueOf(isMusic()));
		// The album id goes under "plid" only when the track belongs to an album.
		if (album != null) {
			map.put("plid", String.valueOf(album.getAlbumId()));
		}
		return map;
	}

	@Override
	public String getFullName() {
		return getDesc() + " - " + getName();
	}

	public String[] getIds() throws MalformedURLException {
		return getIdsInternal(getNewId(), getId());
	}

	/**
	 * Example: with newId empty and id "audio123-456", ownerId is "123" and audioId is "456".
	 * Splitting at the last hyphen turns "-10-5" into "-10" and "5". The id must contain a hyphen.
	 */
	protected static String[] getIdsInternal(String newId, String id) {
		id = StringHelper.isEmpty(newId) ? id : newId;
		if (id.startsWith(AUDIO)) {
			id = id.substring(AUDIO.length());
		}
		int i = id.lastIndexOf('-');
		String ownerId = id.substring(0, i);
		String audioId = id.substring(i + 1);
		return new String[]{ownerId, audioId};
	}

	@Override
	public boolean getNewPlayerUrl(Map<String, String> params) throws IOException {
		// The token comes from "access_token", and a missing one throws before any request;
		// getCookies is called with it first.
		String remixsid = params.get("access_token");
		if (StringHelper.isEmpty(remixsid)) {
			throw new VkontakteSearchException("remixsid is undefined");
		}
		VkontakteSearchProvider.getCookies(remixsid);
		String[] ids = getIds();
		// audio.getById takes "owner_audio". The first returned item's "url" becomes playerUrl,
		// and the method returns whether that URL is non-empty.
		String url = Variable.VK_API + "audio.getById?audios=" + ids[0] + '_' + ids[1] + "&access_token=" + remixsid;
		String data = FileDownload.downloadUrl(url, UTF8, true);
		Map json = (Map)JSON.parse(data);
		Object[] audios = (Object[])json.get("response");
		if (audios == null) {
			VkontakteSearchProvider.handleVKError(data);
		}
		if (audios.length > 0) {
			Object obj = audios[0];
			if (obj instanceof Map) {
				playerUrl = (String)((Map)obj).get("url");
				return !StringHelper.isEmpty(playerUrl);
			}
		}
		return false;
	}

	@Override
	public boolean isMusic() {
		return true;
	}

	public boolean deleteAudio(String remixsid, String baseUrl) throws IOException {
		String[] ids = getIds();
		String url = Variable.VK_API + "audio.delete?oid=" + ids[0] + "&aid=" + ids[1] + "&access_token=" + remixsid;
		String jsonStr = FileDownload.downloadUrl(url, UTF8, true);
		Object result = ((Map)JSON.parse(jsonStr)).get("response");
		if (result == null) {
			VkontakteSearchProvider.handleVKError(jsonStr);
		}
		// Success is a numeric response of exactly 1.
		return result instanceof Number && ((Long)result).longValue() == 1L;
	}

	public String addAudio(String remixsid, String baseUrl) throws IOException, ZonaSearchException {
		String[] ids = getIds();
		String url = Variable.VK_API + "audio.add?oid=" + ids[0] + "&aid=" + ids[1] + "&access_token=" + remixsid;
		String jsonStr = FileDownload.downloadUrl(url, UTF8, true);
		Object result = ((Map)JSON.parse(jsonStr)).get("response");
		if (result == null) {
			VkontakteSearchProvider.handleVKError(jsonStr);
		}
		// A numeric response is the new audio's id, returned as text; anything else yields null.
		if (result instanceof Number) {
			Long audioId = (Long)result;
			if (audioId != null) {
				return String.valueOf(audioId);
			}
		}
		return null;
	}

	public boolean editAudio(String remixsid, String baseUrl, Map<String, String> params) throws IOException {
		return editAudio(remixsid, baseUrl, params, getIds());
	}

	/**
	 * Each allowed field is URL-encoded and appended in the map's iteration order. Success here is
	 * any response number of 0 or more, unlike the other calls, which need exactly 1.
	 */
	protected static boolean editAudio(String remixsid, String baseUrl, Map<String, String> params, String[] ids) throws IOException {
		String url = Variable.VK_API + "audio.edit?oid=" + ids[0] + "&aid=" + ids[1] + "&access_token=" + remixsid;
		for (Map.Entry<String, String> e : params.entrySet()) {
			String key = e.getKey();
			if (FIELDS.contains(key)) {
				url += '&' + key + '=' + URLEncoder.encode(e.getValue(), "UTF8");
			} else {
				throw new VkontakteSearchException("unknown field " + key);
			}
		}
		String jsonStr = FileDownload.downloadUrl(url, UTF8, true);
		Object result = ((Map)JSON.parse(jsonStr)).get("response");
		if (result == null) {
			VkontakteSearchProvider.handleVKError(jsonStr);
		}
		return result instanceof Number && ((Long)result).longValue() >= 0L;
	}

	public boolean moveToAlbum(String remixsid, String baseUrl, long id) throws IOException, ZonaSearchException {
		String[] ids = getIds();
		// Only the audio id is sent in aids; the owner half is not used.
		String url = Variable.VK_API + "audio.moveToAlbum?aids=" + ids[1] + "&album_id=" + id + "&access_token=" + remixsid;
		String jsonStr = FileDownload.downloadUrl(url, UTF8, true);
		Object result = ((Map)JSON.parse(jsonStr)).get("response");
		if (result == null) {
			VkontakteSearchProvider.handleVKError(jsonStr);
		}
		return result instanceof Number && ((Long)result).longValue() == 1L;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}

	public Album getAlbum() {
		return album;
	}
}
