/*
 * Base for TV parsers that hold the channel list, programme lists grouped by channel, and
 * categories, plus a static helper that pulls a stream address out of a page or player parameter
 * string. parse only replaces the three collections with empty ones, so the getters return null
 * until parse has run and afterwards return those same live objects. parseRtmpLink first tries a
 * file= and streamer= pair and otherwise falls back to PATTERNS. It then decodes the result and
 * strips a port that equals the scheme's default.
 */
package ru.normevel.tv;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.normevel.core.html.HtmlUtils;
import ru.normevel.core.utils.StringHelper;

public abstract class BaseTVParser implements IServerTVParser {
	protected List<TVChannel> channels;

	protected Map<String, List<Map<String, Object>>> programList;
	protected LinkedHashMap<String, String> categories;

	private static final String DELIM = "/";
	private static final String DOUBLE_DELIM = DELIM + DELIM;
	private static final String PROTOCOL_DELIM = ":" + DOUBLE_DELIM;

	/**
	 * Each capture is lazy and stops at the first quote or ampersand, so "file=a.flv&x=1" yields
	 * "a.flv".
	 */
	private static final Pattern FILE_PATTERN = Pattern.compile("file=(.*?)[\"&]");
	private static final Pattern STREAMER_PATTERN = Pattern.compile("streamer=(.*?)[\"&]");
	private static final Pattern SRC_PATTERN = Pattern.compile("\"src=(.*?)[\"&]");
	private static final Pattern PARAM_URL_PATTERN = Pattern.compile("<param name=\"url\" value=\"(.*?)\"");
	private static final Pattern VLC_PATTERN = Pattern.compile("vlc\\(\"(.*?)\"\\)");
	private static final Pattern NET_CONNECTION_URL_PATTERN = Pattern.compile("netConnectionUrl&quot;:&quot;(.*?)&quot;");
	private static final Pattern LIVE_STREAM_URL_PATTERN = Pattern.compile("liveStreamUrl=(.*?)[\"&]");
	/**
	 * Matches only a double-quoted value that contains "://"; the single-quoted form is left to
	 * FILE_OPTION_PATTERN.
	 */
	private static final Pattern FILE_OPTION_URL_PATTERN = Pattern.compile("file:\\s*\"(.+?://.+?)\"");
	private static final Pattern FILE_OPTION_PATTERN = Pattern.compile("file:'(.*?)'");

	/**
	 * FILE_PATTERN and STREAMER_PATTERN are left out here because parseRtmpLink handles them first as a
	 * pair. These patterns are tried in order, and the first match wins.
	 */
	private static final Pattern[] PATTERNS = new Pattern[]{
			SRC_PATTERN,
			PARAM_URL_PATTERN,
			VLC_PATTERN,
			NET_CONNECTION_URL_PATTERN,
			LIVE_STREAM_URL_PATTERN,
			FILE_OPTION_URL_PATTERN,
			FILE_OPTION_PATTERN
	};

	@Override
	public void parse(File parserDir, List<Proxy> proxies) throws IOException {
		channels = new ArrayList<>();

		programList = new HashMap<>();

		categories = new LinkedHashMap<>();
	}

	@Override
	public Map<String, List<Map<String, Object>>> getProgramList() {
		return programList;
	}

	@Override
	public List<TVChannel> getChannels() {
		return channels;
	}

	@Override
	public LinkedHashMap<String, String> getCategories() {
		return categories;
	}

	public static String parseRtmpLink(final String flashVar) {
		String link = null;

		Matcher m = FILE_PATTERN.matcher(flashVar);

		if (!m.find()) {
			for (Pattern p : PATTERNS) {
				link = findLink(p, flashVar);

				if (link != null) {
					break;
				}
			}
		} else {
			link = m.group(1);

			Matcher m1 = STREAMER_PATTERN.matcher(flashVar);

			if (m1.find()) {
				String streamer = m1.group(1);

				if (streamer.endsWith(link)) {
					link = streamer;
				} else {
					streamer = decode(streamer);
					link = decode(link);

					// The slash is added only when neither side supplies one, so no double slash
					// appears at the join.
					if (!streamer.endsWith(DELIM) && !link.startsWith(DELIM)) {
						streamer += DELIM;
					}

					link = streamer + link;
				}
			}
		}

		String result = HtmlUtils.htmlUnescape(decode(link));

		if (!StringHelper.isEmpty(result)) {
			Integer port = ChannelDescription.getDefaultPort(result);

			if (port != null) {
				String[] split = result.split(DELIM);

				if (split.length > 2) {
					String[] hostPort = split[2].split(":");

					if (hostPort.length == 2 && hostPort[1].equals(port.toString())) {
						split[2] = hostPort[0];

						result = StringHelper.concat(Arrays.asList(split), DELIM);
					}
				}
			}
		}

		return result;
	}

	private static String decode(final String data) {
		String result = data;

		if (!StringHelper.isEmpty(data)) {
			// A value that already contains "://" is treated as readable and left as is, so
			// URLDecoder does not turn its '+' into spaces or rewrite its '%' sequences.
			if (!data.contains(PROTOCOL_DELIM)) {
				try {
					result = URLDecoder.decode(data, ServerTVParserBase.UTF8.name());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	private static String findLink(final Pattern p, final String flashVar) {
		final Matcher m = p.matcher(flashVar);

		return m.find() ? m.group(1) : null;
	}
}
