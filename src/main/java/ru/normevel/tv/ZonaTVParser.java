/*
 * Fetches TV data from JSON endpoints named by Variable settings: the channel list, single
 * channels by id, and a gzip-compressed program schedule. Every request URL ends with "?" and the
 * current time in milliseconds, so the URL differs on each call. Channel loading and getById skip
 * any entry that fails to parse, printing its stack trace, so a bad item drops only itself and the
 * rest are still returned.
 */
package ru.normevel.tv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;
import ru.normevel.security.ChecksumHelper;
import ru.quasatec.variables.Variable;

public class ZonaTVParser implements ITVParser {

	private static final Charset UTF8 = Charset.forName("UTF8");

	@Override
	public List<TVChannel> parseTVChannels(Map extraInfo) throws IOException {
		// The response must be a JSON array, and each element is a channel map.
		Object[] jsonObj  = (Object[]) JSON.parse(FileDownload.downloadUrl(Variable.JSON_TV_URL.getValue() + "?"+ System.currentTimeMillis(), UTF8));
		List<TVChannel> chs = new ArrayList<>(jsonObj.length);
		for (Object chObj : jsonObj) {
			try {
				TVChannel tvc = TVChannel.createTVChannel((Map)chObj);
				// Adult channels are kept only when extraInfo has a true "adult" flag.
				if (!tvc.adult || Utils.getBool(extraInfo, "adult")) {
					chs.add(tvc);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return chs;
	}
	
	public List<SearchResult> getById(Collection<String> ids) {
		List<SearchResult> result = new ArrayList<>();
		for (String id : ids) {
			try {
				// Each id has its own file under "/ids/", named by ChecksumHelper.getMd5Folder(id,
				// true); an empty response is skipped rather than parsed.
				String json = FileDownload.downloadUrl(Variable.TV_SEARCH_HOST.getValue() + "/ids/" + ChecksumHelper.getMd5Folder(id, true) + ".json?"+ System.currentTimeMillis(), UTF8);
				if (StringHelper.isNotEmpty(json)) {
					TVChannel tvc = TVChannel.createTVChannel((Map)JSON.parse(json));
					result.add(new TVSearchResult(tvc));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public ISearchResultHandler getSearchResultHandler() {
		return null;
	}

	@Override
	public Map<String, List<Map<String, Object>>> parseProgramList() throws IOException {
		// The schedule is one gzip-compressed JSON object read as a single line, and the reader is
		// closed in finally even when parsing fails.
		URLConnection urlConnection = new URL(Variable.TV_SEARCH_HOST.getValue() + "/programList.json.gz?" + System.currentTimeMillis()).openConnection();
		BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(urlConnection.getInputStream()), UTF8));
		Map programList;
		try {
			programList = (Map)JSON.parse(in.readLine());
		} finally {
			in.close();
		}
		Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>();
		// The parsed object maps a channel key to an array of program maps; each array is copied
		// into a List under the same key.
		for (Map.Entry<String, Object[]> channelPrograms : (Set<Map.Entry<String, Object[]>>)programList.entrySet()) {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Object[] programs = channelPrograms.getValue();
			for (Object program : programs) {
				maps.add((Map<String, Object>)program);
			}
			result.put(channelPrograms.getKey(), maps);
		}
		return result;
	}

}
