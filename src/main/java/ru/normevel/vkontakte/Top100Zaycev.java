/*
 * Scrapes a chart page's track table into ZaycevAudioResult entries and, when run as a program,
 * looks each track up through VkontakteAudioSearchProvider. getTop100 finds the track-list block,
 * then pulls each link text and duration pair from it. Each id is "zaycev-" plus a transliterated
 * "artist-title" in which underscores become hyphens.
 */
package ru.normevel.vkontakte;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.html.HtmlUtils;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.TransliterateHelper;
import ru.normevel.lastfm.LastFmParser;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.ZonaSearchException;

public class Top100Zaycev {

	/**
	 * DOTALL lets these patterns span lines, and the lazy groups stop at the first closing tag.
	 */
	private static final Pattern TRACK_LIST_PATTERN = Pattern.compile("<div class=\"audio-track-list\">.*?<tbody.*?>(.*?)</div>", Pattern.DOTALL);
	private static final Pattern TRACK_PATTERN = Pattern.compile("<a href=\".*?\">(.*?)</a>.*?<td class=\"duration\">(.*?)</td>", Pattern.DOTALL);
	private static final Charset CP1251 = Charset.forName("windows-1251");
	/**
	 * A copy of the shared transliteration table, so adding the underscore rule leaves
	 * TransliterateHelper.REPLACE unchanged.
	 */
	private static final Map<Integer, String> REPLACE = new HashMap<Integer, String>(TransliterateHelper.REPLACE);

	static {
		REPLACE.put((int)'_', String.valueOf('-'));
	}

	public static void main(String[] params) throws IOException, ZonaSearchException {
		// A third argument is an extra URL whose JSON is downloaded and printed before the chart
		// run.
		if (params.length > 2) {
			System.out.println(JSON.parse(FileDownload.downloadUrl(params[2], CP1251)));
		}
		SearchResults results = getTop100();
		Map extraParams = new HashMap();
		VkontakteAudioSearchProvider svp = new VkontakteAudioSearchProvider();
		for (SearchResult sr : results) {
			extraParams.put("QUERY", sr.getName());
			// Only the first match for each track is printed; when there is no match, "NOT FOUND"
			// is printed with the track name.
			Iterator res = svp.search(extraParams).iterator();
			if (res.hasNext()) {
				System.out.println(JSON.toString(((SearchResult)res.next()).toMap()));
			} else {
				System.out.println("NOT FOUND " + sr.getName());
			}
		}
	}

	public static SearchResults getTop100() throws IOException {
		String str = FileDownload.downloadUrl("http://zaycev.net/", CP1251);
		Matcher m = TRACK_LIST_PATTERN.matcher(str);
		List<SearchResult> srs = new ArrayList<SearchResult>();
		if (m.find()) {
			String content = m.group(1);
			m = TRACK_PATTERN.matcher(content);
			while (m.find()) {
				try {
					String duration = m.group(2);
					// Durations of six or more characters are skipped, and a leading zero is
					// removed, so "03:45" becomes "3:45".
					if (duration.length() < 6) {
						String nameAndTitle = HtmlUtils.htmlUnescape(m.group(1));
						if (duration.startsWith("0")) {
							duration = duration.substring(1);
						}
						// The second argument is true only for the first track that reaches this
						// point.
						String[] at = LastFmParser.parseName(nameAndTitle, srs.isEmpty());
						String artist = at[0];
						String title = at[1];
						srs.add(new ZaycevAudioResult("zaycev-" + transliterate(artist + '-' + title), title, artist, duration));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return new SearchResults(srs, srs.size());
	}

	private static String transliterate(String src) {
		return TransliterateHelper.transliterate(src, REPLACE, true).replace('_', '-');
	}

}
