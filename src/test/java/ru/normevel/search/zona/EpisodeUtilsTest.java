/*
 * Checks EpisodeUtils. parseEpisodesMap matches a show's file paths to episode keys, given an
 * earlier JSON mapping and the set of known keys. makeEpisodesInfo nests episode keys by season
 * and then episode number, with the sizes of their files.
 */
package ru.normevel.search.zona;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EpisodeUtilsTest {

	@Test
	void parseEpisodesMapMapsASeasonsFilesToTheirEpisodes() {
		// The names cover SxxEyy in either case, unpadded s1e2, 1x03, a bare number inside a
		// Season folder, and sample, extras and non-video files that should match no episode.
		List<String> files = Arrays.asList(
				"Show/Show.S01E01.avi",
				"Show/Sample/show.s01e01.sample.avi",
				"Show/show.s1e2.mkv",
				"Show/Show 1x03.avi",
				"Show/Season 1/04. Title.avi",
				"Show/Season 2/04. Title.avi",
				// both hold the number 8 of the title, so each goes to its other number
				"Show/Show 8 - 05.avi",
				"Show/Show 8 - 06.avi",
				"Show/Show.S01E07.avi",
				"Show/Extras/Making of.avi",
				"Show/readme.txt");
		// S01E08 is known, but only the title's number 8 could point to it, so it stays out of the
		// result.
		Set<String> episodes = new HashSet<String>(Arrays.asList("S01E01", "S01E02", "S01E03", "S01E04", "S01E05", "S01E06", "S01E07", "S01E08", "S02E04"));

		Map<String, String> expected = new HashMap<String, String>();
		expected.put("S01E01", "Show/Show.S01E01.avi");
		expected.put("S01E02", "Show/show.s1e2.mkv");
		expected.put("S01E03", "Show/Show 1x03.avi");
		expected.put("S01E04", "Show/Season 1/04. Title.avi");
		expected.put("S02E04", "Show/Season 2/04. Title.avi");
		expected.put("S01E05", "Show/Show 8 - 05.avi");
		expected.put("S01E06", "Show/Show 8 - 06.avi");
		// an earlier mapping stands, and the file now named for that episode is not looked at
		expected.put("S01E07", "Show/old.avi");
		// The first argument is the earlier mapping as JSON, from a file path to a list of episode
		// keys.
		assertEquals(expected, EpisodeUtils.parseEpisodesMap("{\"Show/old.avi\":[\"S01E07\"]}", files, episodes));
	}

	@Test
	void makeEpisodesInfoGroupsEpisodeKeysBySeasonWithTheirFileSizes() {
		Map<String, String> episodeFiles = new LinkedHashMap<String, String>();
		episodeFiles.put("S02E01", "b.avi");
		episodeFiles.put("S01E10", "a.avi");

		// Season and episode numbers lose their leading zeros and come out ordered by season, not
		// by input order. A file missing from the size map gives a null size.
		assertEquals("{1={10={size=100}}, 2={1={size=null}}}",
				EpisodeUtils.makeEpisodesInfo(Collections.singletonMap("a.avi", 100L), episodeFiles).toString());
	}
}
