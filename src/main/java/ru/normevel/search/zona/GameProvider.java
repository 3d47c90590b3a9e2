/*
 * Talks to the dev server of the Zona domain about games: it fetches the game list and single
 * games, builds game page URLs and reports shown ads. The game list is written to game.json in the
 * user data dir on a background thread, at most once per fifteen minutes, and is read back from
 * that file when the download fails. Favorite game ids are loaded lazily from the "fgame" file
 * into a static set, sent with list requests, marked on fetched games and rewritten on every
 * change. The static state is shared across callers, and only the game.json read and write are
 * serialized, by locking on GAME_FILE.
 */
package ru.normevel.search.zona;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

public class GameProvider {

    /**
     * The base URL is a fixed prefix plus the ZONA_RU variable; the request templates below add
     * their paths and String.format placeholders to it.
     */
    private static final IValueProvider<String> SERVER_URL = ComplexVariable.create("http://dev.", Variable.ZONA_RU);

    private static final IValueProvider<String> GAME_LIST_URL = ComplexVariable.create(SERVER_URL, "/zona/game/list?favorite=%s&zonaVer=%s");
    private static final IValueProvider<String> GAME_BY_ID_URL = ComplexVariable.create(SERVER_URL, "/zona/game?gameId=%d&userId=%s");
    private static final IValueProvider<String> OPEN_GAME_PAGE_ID_URL = ComplexVariable.create(SERVER_URL, "/zona/game/page?gameId=%d&userId=%s&url=%s");
    private static final IValueProvider<String> AD_SHOWED_URL = ComplexVariable.create(SERVER_URL, "/zona/ad/showed?user_d=%s&adId=%s");

    private static final int GET_TRANSLATION_MAX_TRIES = 5;

    private static final String UTF8 = "UTF8";
    public static final Charset UTF8_CHARSET = Charset.forName(UTF8);

    private static final String GAME_FILE = "game.json";
    private static final String FAVORITE_GAME_FILE = "fgame";

    /**
     * Volatile because the writer thread sets these and request threads read them.
     */
    private static volatile boolean fileCacheUpdated = false;
    private static volatile long fileCacheUpdateTime = 0;
    /**
     * 15 × 60 × 1000 = 900,000 ms, the least time between cache writes.
     */
    private static final long FILE_CACHE_UPDATE_PERIOD = 15 * 60 * 1000;


    /**
     * Null until first loaded from fgame. After that, the same set is kept for the process and
     * dataDir is no longer read.
     */
    private static Set<Long> FAVORITE_GAME_ID_LIST;

    public static final String TRANSLATION_URL = SERVER_URL + "/zona/game/getTranslation";

    /**
     * Sends the favorite ids, space-separated and URL-encoded, with the app version; on success it
     * schedules a cache write and returns the response. Any exception from encoding, download or
     * scheduling falls back to the cached file. That fallback throws IOException when userDataDir
     * is null or loading the file fails.
     */
    public static String getGameList(String userId, String userDataDir, String zonaVer) throws IOException {
        try {
            String result = FileDownload.downloadUrl(
                    String.format(GAME_LIST_URL.getValue(),
                            URLEncoder.encode(getFavoriteGameIdList(userDataDir), "UTF-8"),
                            URLEncoder.encode(zonaVer, "UTF-8")),
                    UTF8_CHARSET, false);
            updateFileCache(userDataDir, result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // при неудаче грузим из файла
            return loadFromFile(userDataDir);
        }
    }

    private static String loadFromFile(String userDataDir) throws MalformedURLException, IOException {
        String result;
        if (userDataDir == null) {
            throw new IOException("Data dir is null");
        }
        // The lock on GAME_FILE keeps this read from overlapping the background write.
        synchronized (GAME_FILE) {
            result = FileDownload.downloadUrl(new File(userDataDir, GAME_FILE).toURI().toURL().toExternalForm(), ru.normevel.core.utils.Utils.UTF_8_CHARSET);
        }
        return result;
    }

    private static void updateFileCache(final String userDataDir, final String data) throws MalformedURLException, IOException {
        if (userDataDir == null) {
            return;
        }

        // Once the period has passed, the flag is cleared so the next successful download is
        // written again.
        if (System.currentTimeMillis() - fileCacheUpdateTime > FILE_CACHE_UPDATE_PERIOD) {
            // если давно не обновляли, то обновляем
            fileCacheUpdated = false;
        }

        if (fileCacheUpdated) {
            //уже обновляли в течение FILE_CACHE_UPDATE_PERIOD - нехрен ддосить файлуху
            return;
        }

        // The write runs on a thread named game.json, so the caller does not wait for disk. The
        // flag and time are set only after a successful write, so a failed write is tried again on
        // the next call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (GAME_FILE) {
                    File file = new File(userDataDir, GAME_FILE);
                    Writer writer = null;
                    try {
                        writer = new BufferedWriter(new FileWriter(file, UTF8_CHARSET));
                        writer.write(data);
                        fileCacheUpdated = true;
                        fileCacheUpdateTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, GAME_FILE).start();

    }

    /**
     * Returns the trimmed game JSON. When the favorites set is loaded and holds gameId, the JSON
     * is parsed, given "favorite": true and serialized again; otherwise the server text is
     * returned as is. An empty userId is sent as an empty parameter.
     */
    public static String getGameById(Long gameId, String userId) throws IOException {
        String encodedUserId = StringHelper.isEmpty(userId) ? "" : URLEncoder.encode(userId, "UTF-8");
        String result = FileDownload.downloadUrl(String.format(GAME_BY_ID_URL.getValue(), gameId, encodedUserId), UTF8_CHARSET, false).trim();

        if (FAVORITE_GAME_ID_LIST != null && FAVORITE_GAME_ID_LIST.contains(gameId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) JSON.parse(result);

            map.put("favorite", true);

            result = JSON.toString(map);
        }

        return result;
    }

    /**
     * Builds the page URL without requesting it; url is URL-encoded, and an encoding failure
     * leaves that parameter empty.
     */
    public static String getGamePageUrl(Long gameId, String userId, String url) {
        String encodedUrl = "";
        try {
            encodedUrl = StringHelper.isEmpty(url) ? "" : URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return String.format(OPEN_GAME_PAGE_ID_URL.getValue(), gameId, userId, encodedUrl);
    }

    /**
     * Loads the favorites set from dataDir first if no game list has loaded it. A null favorite
     * fails on unboxing. The whole set is rewritten to the file each time.
     */
    public static void setFavorite(Long gameId, Boolean favorite, String dataDir) throws IOException {
        // Called only for its side effect of loading the set; the returned string is ignored.
        getFavoriteGameIdList(dataDir);
        if (favorite) {
            FAVORITE_GAME_ID_LIST.add(gameId);
        } else {
            FAVORITE_GAME_ID_LIST.remove(gameId);
        }

        saveFavoritGamesIdList(FAVORITE_GAME_ID_LIST, dataDir);
    }

    /**
     * Writes the ids joined by single spaces, replacing the file contents; this FileWriter uses
     * the platform default charset. Errors are printed, not thrown.
     */
    private static void saveFavoritGamesIdList(Collection<Long> favoriteGameIds, String dataDir) {
        File file = new File(dataDir, FAVORITE_GAME_FILE);
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(ru.normevel.core.utils.Utils.collectionToString(favoriteGameIds, " "));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the set once from fgame as space-separated longs; a read failure leaves the text empty
     * before parsing. An empty dataDir before the first load returns "" and leaves the set null.
     * The ids come back joined by spaces in HashSet order, for example {5, 12} gives "5 12" or "12
     * 5".
     */
    private static String getFavoriteGameIdList(String dataDir) {
        if (FAVORITE_GAME_ID_LIST == null) {
            if (StringHelper.isEmpty(dataDir)) {
                return "";
            }
            File file = new File(dataDir, FAVORITE_GAME_FILE);
            String result = "";
            try {
                result = FileDownload.downloadUrl(file.toURI().toURL().toExternalForm(), ru.normevel.core.utils.Utils.UTF_8_CHARSET);
            } catch (Exception ignored) {

            }
            FAVORITE_GAME_ID_LIST = new HashSet<Long>(ru.normevel.core.utils.Utils.stringToLongList(result, " "));
        }
        return ru.normevel.core.utils.Utils.collectionToString(FAVORITE_GAME_ID_LIST, " ");
    }

    /**
     * Reports an ad as shown and prints the server response; IOExceptions are printed and
     * swallowed.
     */
    public static void adShowed(String userId, String adId) {
        try {
            String result =
                    FileDownload.downloadUrl(
                            String.format(AD_SHOWED_URL.getValue(), URLEncoder.encode(userId, UTF8), URLEncoder.encode(adId, UTF8)),
                            UTF8_CHARSET, false);
            System.out.println(result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
