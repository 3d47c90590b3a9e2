/*
 * Works with episode keys of the form S<season>E<episode>, kept as ';'-joined strings on Zona
 * search results. It orders keys by number, steps to the next or previous key, converts between
 * keys and "season:episode" file indexes, and groups file sizes by season and episode.
 * parseEpisodesMap does the heavy work: it reuses a previous file-to-episodes JSON, runs
 * EpisodeInfo analysis over a torrent's playable files limited to the wanted episodes, and maps
 * each episode key to the single file that holds it, dropping any key that two files claim. Every
 * member is static, and the only shared object is the comparator, which holds no state.
 */
package ru.normevel.search.zona;

import static ru.normevel.core.utils.StringHelper.isEmpty;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.PairValue;
import ru.normevel.episode.EpisodeInfo;
import ru.normevel.episode.EpisodeInfoAnalyze;
import ru.normevel.search.SearchResult;

public class EpisodeUtils {

    private static final Logger LOG = LoggerFactory.getLogger(EpisodeUtils.class);

    /**
     * Orders keys by season, then by episode, as numbers. So S02E01 comes after S01E10 (2-1 = 1 >
     * 0), and S01E02 comes before S01E10 (2-10 < 0). A string that does not wholly match the
     * pattern counts as season 0, episode 0, and sorts like S00E00.
     */
    private static Comparator<String> episodesComparator = new Comparator<String>() {

        @Override
        public int compare(String eps1, String eps2) {
            int season1 = 0;
            int season2 = 0;
            int episode1 = 0;
            int episode2 = 0;

            // matches() needs the whole string to fit, so lower-case or decorated keys fall back
            // to 0/0. The optional zero only keeps one leading zero out of the group.
            Pattern pattern = Pattern.compile("S0?(\\d+)E0?(\\d+)");
            Matcher matcher = pattern.matcher(eps1);
            if (matcher.matches()) {
                // A digit group beyond int range makes parseInt throw NumberFormatException, which
                // leaves the sort.
                season1 = Integer.parseInt(matcher.group(1));
                episode1 = Integer.parseInt(matcher.group(2));
            }

            matcher = pattern.matcher(eps2);
            if (matcher.matches()) {
                season2 = Integer.parseInt(matcher.group(1));
                episode2 = Integer.parseInt(matcher.group(2));
            }

            return (season1 - season2 == 0) ? episode1 - episode2 : season1 - season2;
        }
    };

    /**
     * Returns the key after episodeId in the sorted list of the result's episodes, or the first
     * key when episodeId is empty. It returns null for a null id, for a result of neither Zona
     * type or without episodes, and for an id that is last or absent. Example: episodes
     * "S01E03;S01E01;S01E02" with id "S01E02" sort to S01E01, S01E02, S01E03 and give "S01E03".
     */
    public static String getNextEpisode(SearchResult val, String episodeId) {
        if (episodeId == null) {
            return null;
        }

        String eps = null;
        if (val instanceof ZonaTorrentSearchResult) {
            eps = ((ZonaTorrentSearchResult) val).getEpisodes();
        } else if (val instanceof ZonaEntitySearchResult) {
            eps = ((ZonaEntitySearchResult) val).getEpisodes();
        }

        if (!isEmpty(eps)) {
            // Arrays.asList gives a fixed-size list backed by the split array; sorting it in place
            // is allowed, only adding or removing is not.
            List<String> list = Arrays.asList((eps).split(";"));
            Collections.sort(list, episodesComparator);
            if (isEmpty(episodeId)) {
                return list.get(0);
            }
            // indexOf compares exact strings, so "S1E2" is not found even though it sorts like
            // S01E02.
            int index = list.indexOf(episodeId);
            if (index >= 0 && index < list.size() - 1) {
                return list.get(index + 1);
            }
        }

        return null;
    }

    /**
     * Works like getNextEpisode but returns the preceding key. It gives null for the first key, an
     * unknown key, a null id (indexOf gives -1) or a result without episodes. An empty id has no
     * shortcut here.
     */
    public static String getPrevEpisode(SearchResult val, String episodeId) {
        String eps = null;
        if (val instanceof ZonaTorrentSearchResult) {
            eps = ((ZonaTorrentSearchResult) val).getEpisodes();
        } else if (val instanceof ZonaEntitySearchResult) {
            eps = ((ZonaEntitySearchResult) val).getEpisodes();
        }

        if (!isEmpty(eps)) {
            List<String> list = Arrays.asList((eps).split(";"));
            Collections.sort(list, episodesComparator);
            int index = list.indexOf(episodeId);
            // index > 0 excludes both the first key and the -1 of a key that was not found.
            if (index > 0 && index <= list.size() - 1) {
                return list.get(index - 1);
            }
        }

        return null;
    }

    /**
     * Splits on separator, which String.split reads as a regular expression. A HashSet drops
     * duplicates, the list is sorted with the episode comparator, and it is passed to
     * Utils.collectionToString with the same separator. Example: "S01E02;S01E01;S01E02" becomes
     * the list [S01E01, S01E02] before joining. Input that isEmpty rejects is returned unchanged.
     */
    public static String getSortedEpisodes(String episodesList, String separator) {
        if (!isEmpty(episodesList)) {
            Set<String> lst = new HashSet<String>(Arrays.asList(episodesList.split(separator)));
            List<String> list = new ArrayList<String>(lst);
            Collections.sort(list, episodesComparator);
            return ru.normevel.core.utils.Utils.collectionToString(list, separator);
        }
        return episodesList;
    }

    public static String getSortedEpisodes(String episodesList) {
        return getSortedEpisodes(episodesList, ";");
    }

    /**
     * Builds a map of season to episode to info, where info is a one-entry map whose "size" is
     * looked up in fileList by the file path mapped to the episode key. Outer keys come out
     * ascending (TreeMap); episodes keep episodeFileMap's iteration order. A path missing from
     * fileList gives a null size, and a later key that parses to the same pair replaces an earlier
     * one. Example: if parseEpisodeNum returns (1, 2) for a key mapped to "a.avi" of size 700, the
     * result is {1: {2: {size: 700}}}.
     */
    public static Map<Integer, Map<Integer, Object>> makeEpisodesInfo(Map<String, Long> fileList, Map<String, String> episodeFileMap) {
        Map<Integer, Map<Integer, Object>> infosMap = new TreeMap<Integer, Map<Integer, Object>>();

        for (Map.Entry<String, String> entry : episodeFileMap.entrySet()) {

            PairValue<Integer,Integer> episodeIndex = EpisodeInfo.parseEpisodeNum(entry.getKey());

            Integer selectedSeason = episodeIndex.getFirstValue();
            Map<Integer, Object> episodes = infosMap.get(selectedSeason);
            if (episodes == null) {
                episodes = new LinkedHashMap<Integer, Object>();
                infosMap.put(selectedSeason, episodes);
            }
            Integer episodeNum = episodeIndex.getSecondValue();
            Long fileSize = fileList.get(entry.getValue());
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("size", fileSize);
            episodes.put(episodeNum, info);
        }

        return infosMap;
    }

    /**
     * Sorts a ';'-joined list and returns its lowest key; duplicates are kept but do not change
     * the result. Input that isEmpty rejects gives null.
     */
    public static String getFirstEpisode(String episodesList) {
        if (!isEmpty(episodesList)) {
            List<String> list = Arrays.asList((episodesList).split(";"));
            Collections.sort(list, episodesComparator);
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Searches the sorted, de-duplicated list for the first key of the given season, so the result
     * is that season's lowest episode. The season is zero-padded to two digits to match stored
     * keys: season 3 looks for S03E plus digits, and season 12 looks for S12E. If that season has
     * no key, the result is null.
     */
    public static String getFirstEpisodeOfSeason(String episodesList, int season) {
        String lst = getSortedEpisodes(episodesList);
        Pattern pattern = Pattern.compile("S" + (season < 10 ? "0" : "") + season + "E\\d+"); // S01E01
        Matcher matcher = pattern.matcher(lst);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;
        }
    }

    /**
     * Turns a "season:episode" file index into a key, padding each side to two characters.
     * Example: "1:5" gives "S01E05" and "12:3" gives "S12E03". The parts are copied as text, not
     * parsed. A null input, a missing colon or a colon at the end gives null.
     */
    public static String fileIndexToEpisode(String fileIndex) {
        if (fileIndex == null) {
            return null;
        } else {
            int pos = fileIndex.indexOf(":");
            String seasonStr = null;
            String episodeStr = null;
            if (pos != -1 && pos < fileIndex.length() - 1) {
                seasonStr = fileIndex.substring(0, pos);
                episodeStr = fileIndex.substring(pos + 1);
            } else {
                return null;
            }
            return "S" + (seasonStr.length() < 2 ? "0" + seasonStr : seasonStr) + "E" + (episodeStr.length() < 2 ? "0" + episodeStr : episodeStr);
        }
    }

    /**
     * Lists "season:episode" indexes for the result's keys, the reverse of fileIndexToEpisode.
     * Season 0 takes every season; any other season matches only keys whose season is written
     * exactly in its two-digit form. The numbers are parsed, so "S03E05" becomes "3:5". Keys that
     * do not fully match are skipped, and a result of another type or without episodes gives an
     * empty list.
     */
    public static List<String> episodesToFileIndexList(SearchResult val, int season) {

        // Integer format with no grouping and at least two digits, so 3 formats as "03" and 12 as
        // "12"; it uses the default locale.
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(false);
        nf.setMinimumIntegerDigits(2);

        Pattern pattern = season == 0 ? Pattern.compile("S(\\d+)E(\\d+)") : Pattern.compile("S(" + nf.format(season) + ")E(\\d+)");
        String episodesList = null;
        List<String> fileList = new ArrayList<String>();

        if (val instanceof ZonaTorrentSearchResult) {
            episodesList = ((ZonaTorrentSearchResult) val).getEpisodes();
        } else if (val instanceof ZonaEntitySearchResult) {
            episodesList = ((ZonaEntitySearchResult) val).getEpisodes();
        }

        if (!isEmpty(episodesList)) {
            for (String episode : Arrays.asList(episodesList.split(";"))) {
                Matcher matcher = pattern.matcher(episode);
                if (matcher.matches()) {
                    fileList.add(Integer.parseInt(matcher.group(1)) + ":" + Integer.parseInt(matcher.group(2)));
                }
            }
        }

        return fileList;
    }

    /**
     * Demo entry point: parses a sample JSON of torrent paths to sizes, keeps only the paths, and
     * prints the episode-to-file map found for five wanted keys with no previous analysis.
     */
    public static void main(String[] args) {

        String fileSizeJSON = "{\"Brave.New.World.With.Stephen.Hawking.S01E01/brave.new.world.with.stephen.hawkings.s01e01.ws.pdtv.xvid-ftp.avi\":366919680,\"Brave.New.World.With.Stephen.Hawking.S01E01/Sample/brave.new.world.with.stephen.hawkings.s01e01.ws.pdtv.xvid-ftp.sample.avi\":17559552,\"Brave.New.World.With.Stephen.Hawking.S01E02/brave.new.world.with.stephen.hawkings.s01e02.ws.pdtv.xvid-ftp.avi\":366278366,\"Brave.New.World.With.Stephen.Hawking.S01E02/Sample/brave.new.world.with.stephen.hawkings.s01e02.ws.pdtv.xvid-ftp.sample.avi\":8992176,\"Brave.New.World.With.Stephen.Hawking.S01E03/brave.new.world.with.stephen.hawking.s01e03.ws.pdtv.xvid-ftp.avi\":366809088,\"Brave.New.World.With.Stephen.Hawking.S01E03/Sample/brave.new.world.with.stephen.hawking.s01e03.ws.pdtv.xvid-ftp.sample.avi\":9005056,\"Brave.New.World.With.Stephen.Hawking.S01E04/brave.new.world.with.stephen.hawking.s01e04.720p.hdtv.x264-sfm.mkv\":1251353203,\"Brave.New.World.With.Stephen.Hawking.S01E05/brave.new.world.with.stephen.hawking.s01e05.ws.pdtv.xvid-ftp.avi\":471008788,\"Brave.New.World.With.Stephen.Hawking.S01E05/Sample/brave.new.world.with.stephen.hawking.s01e05.ws.pdtv.xvid-ftp.sample.avi\":12568082,\"Brave.New.World.With.Stephen.Hawking.S01E06/brave.new.world.with.stephen.hawking.s01e06.hdtv.xvid-ftp.avi\":367081472,\"Brave.New.World.With.Stephen.Hawking.S01E06/Sample/brave.new.world.with.stephen.hawking.s01e06.hdtv.xvid-ftp.sample.avi\":9607976}";
        @SuppressWarnings("unchecked")
        Map<String, Number> map = (Map<String, Number>) JSON.parse(fileSizeJSON);

        List<String> lst = new ArrayList<String>(map.keySet());

        Set<String> episodes = new HashSet<String>(Arrays.asList("S01E01;S01E02;S01E03;S01E04;S01E05".split(";")));

        System.out.println(parseEpisodesMap(null, lst, episodes));

    }

    /**
     * @param lst              json файла с эпизодами
     * @param files            список файлов
     * @param foundedEpisodies список эпизодов
     * @return проанализированный lst
     */
    public static Map<String, String> parseEpisodesMap(String lst,
                                                       Collection<String> files,
                                                       Set<String> foundedEpisodies) {
        // Files and episode keys already settled by the previous JSON; the steps below skip both.
        Set<String> prcessedFiles = new HashSet<String>();
        Set<String> processedEpisodies = new HashSet<String>();
        Map<String, String> result = new HashMap<String, String>();

        // With no wanted keys nothing is analysed, and an empty map is returned.
        if (foundedEpisodies != null && !foundedEpisodies.isEmpty()) {

            if (!isEmpty(lst)) {
                @SuppressWarnings("unchecked")
                Map<String, Object[]> old = (Map<String, Object[]>) JSON.parse(lst);
                for (Map.Entry<String, Object[]> entry : old.entrySet()) {
                    prcessedFiles.add(entry.getKey());
                    Object[] oldEpisodes = entry.getValue();
                    for (Object obj : oldEpisodes) {
                        if (obj != null) {
                            result.put(obj.toString(), entry.getKey());
                            processedEpisodies.add(obj.toString());
                        }
                    }
                }
            }

            List<String> analyzeCandidatesFiles = ZonaTorrentSearchResult.getPlayableFiles(files);

            // processed collects every info seen among deferred multi-info files, and multiInfo
            // holds those seen in more than one of them. invalid holds keys that two files
            // claimed, and those keys stay out of result for the rest of the call.
            Set<EpisodeInfo> processed = new HashSet<EpisodeInfo>();
            Set<EpisodeInfo> multiInfo = new HashSet<EpisodeInfo>();
            Set<String> invalid = new HashSet<String>();
            Map<String, List<EpisodeInfo>> analyzeFilesInfo = new HashMap<String, List<EpisodeInfo>>();
            Map<String, EpisodeInfoAnalyze> analzeInfo = new HashMap<String, EpisodeInfoAnalyze>();
            // Wanted keys become a map of season to episodes, so the analyzer can limit its
            // matches.
            Map<Integer, Set<Integer>> analyzeEpisodies = getEpisodesStruct(foundedEpisodies);
            for (String videoFile : analyzeCandidatesFiles) {

                // Skips non-playable files, VOB files, and files already covered by the previous
                // JSON.
                if (PlayableExtensions.isPlayable(videoFile) && !PlayableExtensions.isVOB(videoFile)) {
                    if (prcessedFiles.contains(videoFile)) {
                        //Уже анализировали.
                        continue;
                    }
                } else {
                    continue;
                }
                EpisodeInfoAnalyze analyze = EpisodeInfo.analyzeFileEpisodeInfo(videoFile, analyzeEpisodies);
                List<EpisodeInfo> infosList = analyze.getInfos();
                // A null info list means the analyzer found nothing usable, and the file is
                // dropped without logging.
                if (infosList != null) {
                    EpisodeInfo analyzeInfo = analyze.getInfo();

                    if (analyzeInfo != null) {
                        // A single resolved info is placed at once. A file whose key lacks a
                        // season or start episode, or whose key came from the previous JSON, is
                        // skipped.
                        String currentVideoFileIndex = makeEpisodeNum(analyzeInfo);
                        if (currentVideoFileIndex == null || processedEpisodies.contains(currentVideoFileIndex)) {
                            // Уже обработали этот эпизод в предыдущих версиях; a file with no key is skipped too
                            continue;
                        }
                        // The first file for a key wins. A second file for the same key removes
                        // the entry and blacklists the key, so a third file cannot bring it back.
                        // Example: if a.mkv and b.mkv both resolve to S01E02, neither is kept.
                        if (!result.containsKey(currentVideoFileIndex) && !invalid.contains(currentVideoFileIndex)) {
                            result.put(currentVideoFileIndex, videoFile);
                        } else { //Нашел дубликат удалим оба
                            invalid.add(currentVideoFileIndex);
                            result.remove(currentVideoFileIndex);
                        }
                    } else {
                        // Files the analyzer reports as "few infos" carry several candidate infos
                        // and are deferred to the second pass. An info already seen in another
                        // such file is marked shared, judged by EpisodeInfo equality.
                        if ("few infos".equals(analyze.getError())) {
                            analyzeFilesInfo.put(videoFile, infosList);
                            analzeInfo.put(videoFile, analyze);
                            for (EpisodeInfo ei : infosList) {
                                if (processed.contains(ei)) {
                                    multiInfo.add(ei);
                                }
                            }
                            processed.addAll(infosList);
                        } else {
                            LOG.info("episode analyze error " + videoFile + " " +
                                    (isEmpty(analyze.getError()) ? makeEpisodeNum(analyze.getInfo()) : analyze.getError()));
                        }
                    }
                }
            }

            // Second pass: strips shared infos from each deferred file, then keeps the file only
            // if its remaining infos name exactly one key.
            for (Map.Entry<String, List<EpisodeInfo>> entry : analyzeFilesInfo.entrySet()) {
                List<EpisodeInfo> analyzeInfos = entry.getValue();
                String episodeFile = entry.getKey();
                Iterator<EpisodeInfo> it = analyzeInfos.iterator();
                while (it.hasNext()) {
                    EpisodeInfo fileEp = it.next();
                    if (multiInfo.contains(fileEp)) {
                        // Shared infos are removed while more than one info remains; once only one
                        // is left and it is shared, stripping stops and it is kept. Example: A
                        // [E1,E2] and B [E2,E3] share E2, which leaves A [E1] and B [E3]. The
                        // removal goes through the iterator, so it changes the list held in
                        // analyzeFilesInfo.
                        if (analyzeInfos.size() > 1) {
                            it.remove();
                        } else {
                            break;
                        }
                    }
                }
                // Counts distinct keys only; infos with the same season and start episode count
                // once.
                List<String> indexesList = new ArrayList<String>();
                for (EpisodeInfo ei : analyzeInfos) {
                    String index = makeEpisodeNum(ei);
                    if (!isEmpty(index) && !indexesList.contains(index)) {
                        indexesList.add(index);
                    }
                }
                if (indexesList.size() == 1) {
                    String fileIndex = indexesList.get(0);

                    // Keys restored from the previous JSON are not overwritten.
                    if (fileIndex != null && processedEpisodies.contains(fileIndex)) {
                        // Уже добавляли этот эпизод
                        continue;
                    }
                    // Uses the same first-wins and blacklist rule and the same invalid set as the
                    // first pass. So a key placed in the first pass is dropped if a deferred file
                    // also resolves to it.
                    if (!result.containsKey(fileIndex) && !invalid.contains(fileIndex)) {
                        result.put(fileIndex, episodeFile);
                    } else {
                        invalid.add(fileIndex);
                        result.remove(fileIndex);
                    }
                } else {
                    // With zero or several keys left, the file stays unmapped and is only logged.
                    EpisodeInfoAnalyze analyze = analzeInfo.get(episodeFile);
                    if (analyze != null) {
                        LOG.info("episode analyze error " + episodeFile + " " +
                                (isEmpty(analyze.getError()) ? makeEpisodeNum(analyze.getInfo()) : analyze.getError()));
                    } else {
                        LOG.info("episode analyze error " + episodeFile);
                    }
                }

            }
        }

        return result;
    }

    /**
     * Takes season and episode as integers from the first S<digits>E<digits> found anywhere in ep.
     * valueOf drops leading zeros, so "S01E02" gives [1, 2]. No match gives null.
     */
    public static Integer[] episodeStringToInt(String ep) {

        Pattern pattern = Pattern.compile("S(\\d+)E(\\d+)");
        Matcher matcher = pattern.matcher(ep);

        if (matcher.find()) {
            return new Integer[]{Integer.valueOf(matcher.group(1)), Integer.valueOf(matcher.group(2))};
        } else {
            return null;
        }
    }

    /**
     * Groups keys into a map of season to episode set, skipping strings with no S..E.. part.
     * Example: S01E01, S01E03 and S02E01 give {1: {1, 3}, 2: {1}}.
     */
    private static Map<Integer, Set<Integer>> getEpisodesStruct(Set<String> episodies) {
        Map<Integer, Set<Integer>> result = new HashMap<Integer, Set<Integer>>();
        for (String string : episodies) {
            Integer[] parsed = episodeStringToInt(string);
            if (parsed != null) {
                Set<Integer> set = result.get(parsed[0]);
                if (set == null) {
                    set = new HashSet<Integer>();
                }
                set.add(parsed[1]);
                result.put(parsed[0], set);
            }
        }
        return result;
    }

    /**
     * Returns the key for an analyzed info, or null when the info, its season or its first episode
     * is missing; callers treat null as no key.
     */
    private static String makeEpisodeNum(EpisodeInfo info) {
        if (info != null && info.season != null && info.episodeBegin != null) {
            return EpisodeInfo.makeEpisodeNum(info.season, info.episodeBegin);
        }
        return null;
    }

    /**
     * Парсит json списка файлов
     *
     * @param lst json
     * @return Результат
     */
    public static Map<String, Long> parseFileList(String lst) {
        // Never returns null: input that isEmpty rejects, or a null parse, gives an empty map.
        // Entries are copied in the parsed map's own iteration order.
        Map<String, Long> fileListMap = new LinkedHashMap<String, Long>();
        if (!isEmpty(lst)) {
            @SuppressWarnings("unchecked")
            Map<String, Long> map = (Map<String, Long>) JSON.parse(lst);
            if (map != null) {
                fileListMap.putAll(map);
            }
        }
        return fileListMap;
    }

}
