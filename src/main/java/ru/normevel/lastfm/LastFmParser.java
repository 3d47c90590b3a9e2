package ru.normevel.lastfm;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.StringHelper;
import ru.quasatec.variables.Variable;

/**
 * Track names and their covers on last.fm, whose track page (Variable.LAST_FM +
 * "/music/&lt;artist&gt;/_/&lt;title&gt;") names the cover as its og:image.
 */
public class LastFmParser {
	private static final Pattern SEPARATOR = Pattern.compile("\\s+[-–—]\\s+");
	private static final Pattern COVER = Pattern.compile("<meta\\s+property=\"og:image\"\\s+content=\"([^\"]*)\"");

	/**
	 * {artist, title} from "artist - title" (or an en or em dash), split at the first dash; with no
	 * dash the artist is "" and the title the whole text. The flag (true for a single name, and for
	 * the first of a list) changes nothing that is seen, so it is not used.
	 */
	public static String[] parseName(String artistAndTitle, boolean unused) {
		String[] parts = SEPARATOR.split(artistAndTitle.trim(), 2);
		return parts.length == 2 ? new String[] { parts[0].trim(), parts[1].trim() } : new String[] { "", parts[0] };
	}

	/**
	 * The cover of the track's page; "" when the artist or title is empty or last.fm doesn't know
	 * the track or shows no cover.
	 */
	public static String getCoverUrl(String title, String artist) throws IOException {
		if (StringHelper.isEmpty(title) || StringHelper.isEmpty(artist)) {
			return "";
		}
		String page;
		try {
			page = FileDownload.downloadUrl(Variable.LAST_FM.getValue() + "/music/" + encode(artist) + "/_/" + encode(title),
					StandardCharsets.UTF_8);
		} catch (FileNotFoundException e) {
			return "";
		}
		Matcher m = COVER.matcher(page);
		return m.find() ? m.group(1) : "";
	}

	private static String encode(String name) {
		return URLEncoder.encode(name.trim(), StandardCharsets.UTF_8);
	}
}
