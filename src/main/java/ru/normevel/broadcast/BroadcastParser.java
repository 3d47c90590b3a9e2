package ru.normevel.broadcast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.normevel.broadcast.base.ServerMapHelper;
import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.JSON;

/**
 * One list of the broadcast server, of broadcasts or radio stations: a JSON array of items in
 * BroadcastSearchResult's map form, each given the list's search type.
 */
public class BroadcastParser extends ServerMapHelper {
	private final IValueProvider<String> url;
	private final String searchType;

	public BroadcastParser(IValueProvider<String> url, String searchType) {
		this.url = url;
		this.searchType = searchType;
	}

	/**
	 * The items in the list's order; a malformed item is skipped.
	 */
	public List<BroadcastSearchResult> parseBroadcasts() throws IOException {
		// the time makes each request's URL new, so no cache on the way answers it
		Object[] items = (Object[]) JSON.parse(FileDownload.downloadUrl(url.getValue() + "?" + System.currentTimeMillis(), UTF8));
		List<BroadcastSearchResult> result = new ArrayList<>(items.length);
		for (Object item : items) {
			try {
				BroadcastSearchResult broadcast = new BroadcastSearchResult((Map) item);
				broadcast.setSearchType(searchType);
				result.add(broadcast);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
