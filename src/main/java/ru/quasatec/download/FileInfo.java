package ru.quasatec.download;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.normevel.core.utils.JSONObject;

/**
 * One file of a download in the download list, as the page's file list shows it. An item id names a
 * whole download or, with ":" and a file index after it, one file of it: "&lt;download id&gt;:3".
 */
public class FileInfo implements JSONObject {

	private static final Pattern FILE_ID = Pattern.compile("(.*):(\\d+)");

	private final String downloadId;
	private final int index;
	private final File file;
	private final long size;
	private final long downloaded;
	private final boolean skipped;
	private final boolean playable;

	public FileInfo(String downloadId, int index, File file, long size, long downloaded, boolean skipped, boolean playable) {
		this.downloadId = downloadId;
		this.index = index;
		this.file = file;
		this.size = size;
		this.downloaded = downloaded;
		this.skipped = skipped;
		this.playable = playable;
	}

	/** The item id of this file. */
	public String getId() {
		return getItemId(downloadId, index);
	}

	/** The item id of the file of a download. */
	public static String getItemId(String downloadId, int index) {
		return downloadId + ":" + index;
	}

	/** The download part of an item id (the id itself when it names a whole download), null for null. */
	public static String getDownloadId(String itemId) {
		if (itemId == null) {
			return null;
		}
		Matcher m = FILE_ID.matcher(itemId);
		return m.matches() ? m.group(1) : itemId;
	}

	/** The file index of an item id, -1 when it names a whole download. */
	public static int getFileIndex(String itemId) {
		Matcher m = FILE_ID.matcher(itemId);
		return m.matches() ? Integer.parseInt(m.group(2)) : -1;
	}

	@Override
	public Map<String, Object> toJSONMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("id", getId());
		map.put("index", index);
		map.put("name", file.getName());
		map.put("size", size);
		map.put("downloaded", downloaded);
		map.put("percent", size == 0 ? 100.0 : downloaded * 100.0 / size);
		map.put("skipped", skipped);
		map.put("playable", playable);
		return map;
	}
}
