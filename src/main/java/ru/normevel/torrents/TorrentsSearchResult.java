/*
 * Holds one torrent search hit, built either from a raw result map or from ready values, and
 * exposes it as a JSON map, XML parameters and typed getters. The torrent hash also serves as the
 * identity: getId returns it, and equals and hashCode compare only that value, so two results with
 * the same hash count as the same entry. Missing quality values read as 15, and missing seed or
 * peer counts read as 0.
 */
package ru.normevel.torrents;

import java.io.IOException;
import java.util.Map;

import ru.normevel.core.tools.FileHelper;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.ITorrentsSearchResult;
import ru.normevel.search.SearchResult;

/**
 * Представляет один результат поиска, реализует JSONObject
 */
public class TorrentsSearchResult extends SearchResult implements ITorrentsSearchResult {
	/** Torrents`ный хеш, который является ID */
	private String hash;
	/** Прямая ссылка на torrent */
	private String torrent;
	/** Количество сидов, которые раздают */
	private Integer seeds;
	/** Количество пиров, которые скачивают */
	private Integer peers;
	/** Длина в байтах */
	private long size;
	/** Качество картинки */
	private Integer quality;
	/** Качество звука */
	private Integer audioQuality;

	/**
	 * Конструктор, создающий класс из исходного мапа
	 *
	 * @param map мап
	 */
	public TorrentsSearchResult(final Map map) {
		super(map);

		// The hash comes from the "itemId" key. This constructor never assigns seeds or peers, so
		// getSeedsAsInt and getPeersAsInt report 0 for results built from a map.
		hash = getMapItem(map, "itemId");

		torrent = getMapItem(map, "torrent");
		String sizeTmp = getMapItem(map, "size");

		if (!StringHelper.isEmpty(sizeTmp)) {
			try {
				// отбрасываем завершающую "b" перед разбором размера
				if (sizeTmp.toLowerCase().endsWith("b")) {
					// The check ignores case, so both "700MB" and "700Mb" reach the parser as
					// "700M".
					sizeTmp = sizeTmp.substring(0, sizeTmp.length() - 1);
				}

				// If parsing fails, size stays 0 and the error is logged with the hash. getSize
				// then returns "" and toJSONMap drops the size keys.
				size = FileHelper.parseFileSize(sizeTmp);
			} catch (NumberFormatException e) {
				System.err.println(getHash() + " ERROR: " + e);
			}
		}

		// When a key is absent the field stays null, and the quality getters turn null into 15.
		quality = Utils.getInt(map, "quality", null);
		audioQuality = Utils.getInt(map, "audio_quality", null);
	}

	/**
	 * Создаёт результат из готовых значений
	 *
	 * @param hash          Торрентный хеш
	 * @param torrent       Ссылка на torrent
	 * @param seeds         Количество сидеров
	 * @param peers         Количество пиров
	 * @param size          Размер в байтах
	 * @param quality       Качество картинки
	 * @param audioQuality  Качество звука
	 */
	public TorrentsSearchResult(final String id, final String name, final String date, final String hash,
	                            String torrent, final Integer seeds, final Integer peers, long size,
	                            Integer quality, Integer audioQuality, boolean isHD, boolean isXVID) {
		super(id, name, date, isHD, isXVID);
		this.hash = hash;
		this.torrent = torrent;
		this.seeds = seeds;
		this.peers = peers;
		this.size = size;
		this.quality = quality;
		this.audioQuality = audioQuality;
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public void setHash(String hash) {
		this.hash = hash;
	}

	@Override
	public String getPlayerUrl(Map<String, String> headers) throws IOException {
		// Playback goes straight to the torrent link, and the headers are not used.
		return torrent;
	}

	@Override
	public String getTorrent() {
		return torrent;
	}

	@Override
	public int getPeersAsInt() {
		return peers != null ? peers : 0;
	}

	@Override
	public int getSeedsAsInt() {
		return seeds != null ? seeds : 0;
	}

	@Override
	public long getSizeAsLong() {
		return size;
	}

	@Override
	public String getSize() {
		// A size of zero or less gives an empty string, which is what a missing or unparsable size
		// produces.
		return size > 0 ? FileHelper.getSizeAsString(size) : "";
	}

	@Override
	public int getQuality() {
		return quality == null ? 15 : quality;
	}

	public Integer getVideoQuality() {
		return quality == null ? 15 : quality;
	}

	public Integer getAudioQuality() {
		return audioQuality == null ? 15 : audioQuality;
	}

	@Override
	public Map toJSONMap() {
		final Map result = super.toJSONMap();

		// The parent map may already hold a "size" entry. It is replaced by the formatted size
		// when a byte count is known and removed otherwise, while "sizeFull" holds the raw byte
		// count as a string.
		if (size > 0) {
			result.put("sizeFull", Long.toString(getSizeAsLong()));
			result.put("size", getSize());
		} else {
			result.remove("size");
		}

		// Qualities are written as strings, so a missing value appears as "15".
		result.put("quality", String.valueOf(getVideoQuality()));
		result.put("audio_quality", String.valueOf(getAudioQuality()));

		result.put("torrent", torrent);

		return result;
	}

	@Override
	public Map<String, String> getXMLParams() {
		Map<String, String> result = super.getXMLParams();

		result.put("type", "torrent");
		result.put("url", getTorrent());

		return result;
	}

	@Override
	public String getSearchType() {
		// searchType comes from the parent class and falls back to "movie" when it is unset.
		return searchType != null ? searchType : "movie";
	}

	@Override
	public String getId() {
		return hash;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof TorrentsSearchResult)) {
			return false;
		}

		final TorrentsSearchResult other = (TorrentsSearchResult) obj;
		// Two results whose hashes are both null are equal, because the reference check treats
		// null == null as true.
		return (this.getId() == other.getId() || (this.getId() != null && this.getId().equals(other.getId())));
	}

	@Override
	public int hashCode() {
		int result = 1;

		// Only the id contributes, which keeps this consistent with equals; a null id hashes to
		// 37.
		result = 37 * result + (this.getId() == null ? 0 : this.getId().hashCode());

		return result;
	}
}
