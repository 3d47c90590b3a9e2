package ru.quasatec.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;

import ru.normevel.core.utils.FileStore;
import ru.normevel.core.utils.JSON;

/**
 * The media info of downloaded files ("d" the duration in ms, "w" and "h" the picture's size, as Long),
 * kept by the file's path in the user folder's mediainfo.json so that a file is analysed once.
 */
public class DownloadUtil {

	private static final FileStore STORE = new FileStore(FileUtil.getUserFile("mediainfo.json"));

	/** The file's media info, null when none was kept. */
	@SuppressWarnings("unchecked")
	public static synchronized Map<String, Object> getMediaInfo(DiskManagerFileInfo file) {
		return (Map<String, Object>) load().get(file.getFile(true).getAbsolutePath());
	}

	public static synchronized void setMediaInfo(DiskManagerFileInfo file, Map<String, Object> info) {
		Map<String, Object> all = load();
		all.put(file.getFile(true).getAbsolutePath(), info);
		STORE.save(JSON.toString(all));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> load() {
		String text = STORE.load();
		return text == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) JSON.parse(text);
	}
}
