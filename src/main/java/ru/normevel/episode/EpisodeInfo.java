package ru.normevel.episode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.normevel.core.utils.PairValue;

/**
 * A season and episode number, as read from a file name or an "SxxEyy" key. Two infos are equal
 * when both numbers are, so files that fit the same episode meet in a set.
 */
public class EpisodeInfo {

	private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

	private static final Pattern EPISODE_NUM = Pattern.compile("S(\\d+)E(\\d+)", FLAGS);

	// "S01E05", "s1e5", "S01.E05" or "1x05"; a range such as "S01E01-E02" gives its first episode.
	private static final Pattern SEASON_EPISODE = Pattern.compile("(?<![\\p{L}\\d])(?:s(\\d{1,2})[ ._-]?e|(\\d{1,2})x)(\\d{1,3})(?!\\d)", FLAGS);

	// "Season 1", "Сезон 1", "S01" or "1 сезон".
	private static final Pattern SEASON = Pattern.compile("(?<!\\p{L})(?:(?:season|сезон)[ ._-]*|s)(\\d{1,2})(?!\\d)|(?<!\\d)(\\d{1,2})[ ._-]*(?:season|сезон)", FLAGS);

	// "Episode 5", "Ep.05", "E05", "Серия 5" or "5 серия".
	private static final Pattern EPISODE = Pattern.compile("(?<!\\p{L})(?:episode|ep|e|серия|эпизод)[ ._-]*(\\d{1,3})(?!\\d)|(?<!\\d)(\\d{1,3})[ ._-]*(?:серия|эпизод)", FLAGS);

	// A number standing alone: "05. Title", "Show - 05"; not "x264", "720p" or a year.
	private static final Pattern NUMBER = Pattern.compile("(?<![\\p{L}\\d])(\\d{1,3})(?![\\p{L}\\d])");

	private static final Pattern SAMPLE = Pattern.compile("(?<!\\p{L})sample(?!\\p{L})", FLAGS);

	public Integer season;
	public Integer episodeBegin;

	EpisodeInfo(Integer season, Integer episodeBegin) {
		this.season = season;
		this.episodeBegin = episodeBegin;
	}

	/**
	 * "S01E05" (or "s1e5") gives (1, 5); a value without that form gives a pair of nulls.
	 */
	public static PairValue<Integer, Integer> parseEpisodeNum(String episodeNum) {
		Matcher m = EPISODE_NUM.matcher(episodeNum == null ? "" : episodeNum);
		if (m.find()) {
			return new PairValue<Integer, Integer>(Integer.valueOf(m.group(1)), Integer.valueOf(m.group(2)));
		}
		return new PairValue<Integer, Integer>(null, null);
	}

	/**
	 * (1, 5) gives "S01E05".
	 */
	public static String makeEpisodeNum(Integer season, Integer episode) {
		return String.format("S%02dE%02d", season, episode);
	}

	/**
	 * Reads the episode a file of a torrent holds from its path. An explicit season and episode
	 * wins, the file's own name before its folders. Otherwise the season comes from a "Season 1"
	 * part of the path (the nearest to the file), or is every expected season, and the episode from
	 * an "Episode 5" part of the name or else from each number standing alone in it. Only candidates
	 * in expected count: one gives the info, several give the error "few infos". Sample files and
	 * names with no number give no infos.
	 */
	public static EpisodeInfoAnalyze analyzeFileEpisodeInfo(String file, Map<Integer, Set<Integer>> expected) {
		if (SAMPLE.matcher(file).find()) {
			return new EpisodeInfoAnalyze(null, null, "sample");
		}
		String[] parts = file.split("[/\\\\]");
		String name = parts[parts.length - 1];
		int dot = name.lastIndexOf('.');
		parts[parts.length - 1] = dot > 0 ? name.substring(0, dot) : name;

		List<EpisodeInfo> found = new ArrayList<EpisodeInfo>();
		for (int i = parts.length - 1; i >= 0 && found.isEmpty(); i--) {
			Matcher m = SEASON_EPISODE.matcher(parts[i]);
			if (m.find()) {
				found.add(new EpisodeInfo(Integer.valueOf(m.group(1) != null ? m.group(1) : m.group(2)), Integer.valueOf(m.group(3))));
			}
		}
		if (found.isEmpty()) {
			Collection<Integer> seasons = null;
			for (int i = parts.length - 1; i >= 0 && seasons == null; i--) {
				Matcher m = SEASON.matcher(parts[i]);
				if (m.find()) {
					seasons = Collections.singleton(Integer.valueOf(m.group(1) != null ? m.group(1) : m.group(2)));
				}
			}
			if (seasons == null) {
				seasons = new TreeSet<Integer>(expected.keySet());
			}
			String rest = SEASON.matcher(parts[parts.length - 1]).replaceAll(" ");
			Matcher m = EPISODE.matcher(rest);
			if (!m.find()) {
				m = NUMBER.matcher(rest);
			} else {
				m.reset();
			}
			while (m.find()) {
				Integer episode = Integer.valueOf(m.group(1) != null ? m.group(1) : m.group(2));
				for (Integer season : seasons) {
					found.add(new EpisodeInfo(season, episode));
				}
			}
		}
		if (found.isEmpty()) {
			return new EpisodeInfoAnalyze(null, null, "no episode number");
		}

		List<EpisodeInfo> infos = new ArrayList<EpisodeInfo>();
		for (EpisodeInfo info : found) {
			Set<Integer> episodes = expected.get(info.season);
			if (episodes != null && episodes.contains(info.episodeBegin) && !infos.contains(info)) {
				infos.add(info);
			}
		}
		if (infos.isEmpty()) {
			return new EpisodeInfoAnalyze(found, null, "no expected episode");
		}
		if (infos.size() > 1) {
			return new EpisodeInfoAnalyze(infos, null, "few infos");
		}
		return new EpisodeInfoAnalyze(infos, infos.get(0), null);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EpisodeInfo)) {
			return false;
		}
		EpisodeInfo other = (EpisodeInfo) o;
		return Objects.equals(season, other.season) && Objects.equals(episodeBegin, other.episodeBegin);
	}

	@Override
	public int hashCode() {
		return Objects.hash(season, episodeBegin);
	}
}
