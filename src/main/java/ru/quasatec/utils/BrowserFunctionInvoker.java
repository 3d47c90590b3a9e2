/*
 * Each public method fixes a page function name and passes its own parameters, in the same order,
 * to invoke. invoke turns the name and arguments into one call text and hands it to the current
 * ZonaBrowser's context to run. No state is kept here. The browser is looked up again on every
 * call, so a page created later is reached without any setup.
 */
package ru.quasatec.utils;

import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.JSON;
import ru.quasatec.download.DownloadManager;

/**
 * The page's functions, called from any thread: each runs fn(arg1, arg2, ...) in the page with its
 * arguments as JSON. Before the page exists a call is logged and dropped.
 */
public class BrowserFunctionInvoker {
    private static final Logger LOGGER = LoggerFactory.getLogger(BrowserFunctionInvoker.class);

    /**
     * The message is the page function's single argument; invoke gives it its JSON form like any
     * other value.
     */
    public static void showError(String message) {
        invoke("showError", message);
    }

    public static void showWarning(String message) {
        invoke("showWarning", message);
    }

    public static void openGamePage(String gameJson) {
        // gameJson is a String, so it is encoded by invoke like any other argument rather than
        // spliced into the call text as it stands.
        invoke("openGamePage", gameJson);
    }

    public static void deleteItemFromDownloadPage(String ids, String entityIds) {
        invoke("deleteItemFromDownloadPage", ids, entityIds);
    }

    public static void setPlayerToDefault() {
        // With no arguments the loop in invoke adds nothing, and the text run is just
        // "setPlayerToDefault()".
        invoke("setPlayerToDefault");
    }

    public static void setPlayerDownloadProgress(String id, double percent) {
        invoke("setPlayerDownloadProgress", id, percent);
    }

    public static void openDownloadPage() {
        invoke("openDownloadPage");
    }

    /**
     * This overload shares its page function name with the one above, so openDownloadPage in the
     * page is called with either no arguments or these three.
     */
    public static void openDownloadPage(String downloadsJson, String filter, String pageKey) {
        invoke("openDownloadPage", downloadsJson, filter, pageKey);
    }

    /** The page gets the status of those of the ids that changed since they were last given, as JSON. */
    public static void updateDownloadsStatus(String[] ids) {
        // The ids go through a HashSet, so duplicates are asked for once and their order is lost.
        // The page function gets one argument: the string DownloadManager returns, encoded once
        // more by invoke.
        invoke("updateDownloadsStatus", DownloadManager.instance().getDownloadsAsJSONString(true, 0, new HashSet<String>(Arrays.asList(ids)), null));
    }

    /**
     * @param files what the download's getFiles() gives, as JSON
     */
    public static void openTorrentFileList(String id, Object files) {
        // files is passed as the Object it is, so its whole structure goes through a single
        // JSON.toString call.
        invoke("openTorrentFileList", id, files);
    }

    public static void openTopPage(String group, List<Map<String, Object>> items, int step, String pageKey,
            Map<String, String> filterState, int total) {
        // The six values keep this order in the call text, so the page function's parameters must
        // match it position by position.
        invoke("openTopPage", group, items, step, pageKey, filterState, total);
    }

    public static void setFilterQuickSearch(int total, Long pageKey) {
        invoke("setFilterQuickSearch", total, pageKey);
    }

    public static void setTopPageWithManyPictures(boolean manyPictures) {
        invoke("setTopPageWithManyPictures", manyPictures);
    }

    public static void openMusicPage(String itemsJson, String pageKey, boolean vkAuthorized, String topJson) {
        invoke("openMusicPage", itemsJson, pageKey, vkAuthorized, topJson);
    }

    public static void setMusicFriends(String friendsJson, String requestJson) {
        invoke("setMusicFriends", friendsJson, requestJson);
    }

    public static void openRecoveryBasePage(String unpackNeed, String unpackingNeed) {
        invoke("openRecoveryBasePage", unpackNeed, unpackingNeed);
    }

    public static void openRecoveryBasePageInUnpackProgress(String unpackNeed, String unpackingNeed, String percent) {
        invoke("openRecoveryBasePageInUnpackProgress", unpackNeed, unpackingNeed, percent);
    }

    public static void openRecoveryBasePageInLoadProgress(String unpackNeed, String unpackingNeed, String percent,
            String downloaded, String total, String speed) {
        // All six are Strings; their order, not their names, ties them to the page function's
        // parameters.
        invoke("openRecoveryBasePageInLoadProgress", unpackNeed, unpackingNeed, percent, downloaded, total, speed);
    }

    public static void setRecoveryProgressUnpack(double percent) {
        invoke("setRecoveryProgressUnpack", percent);
    }

    public static void setRecoveryProgressDownload(double percent, String downloaded, String total, String speed) {
        // The percent is a double, unlike the String percents of the openRecoveryBasePage calls
        // above.
        invoke("setRecoveryProgressDownload", percent, downloaded, total, speed);
    }

    public static void recoveryPageError(boolean show, String freeSpace) {
        invoke("recoveryPageError", show, freeSpace);
    }

    public static void setUserSyncAvailable() {
        invoke("setUserSyncAvailable");
    }

    public static void setUserSyncDone() {
        invoke("setUserSyncDone");
    }

    public static void setUserSyncStart() {
        invoke("setUserSyncStart");
    }

    public static void setUserPreferences() {
        invoke("setUserPreferences");
    }

    public static void setUserResponse(String response) {
        invoke("setUserResponse", response);
    }

    public static void setUserInfo(String userJson) {
        invoke("setUserInfo", userJson);
    }

    public static void setUserAvaList(String avaJson) {
        invoke("setUserAvaList", avaJson);
    }

    public static void setUserHurray(String userJson) {
        invoke("setUserHurray", userJson);
    }

    public static void winnerEmailSet(boolean success) {
        invoke("winnerEmailSet", success);
    }

    /** The speeds of all transfers, bytes per second. */
    public static void setSpeed(long download, long upload) {
        // Both speeds are sent as longs, two arguments in download, upload order.
        invoke("setSpeed", download, upload);
    }

    /** How many items "my page" keeps: favorite, follow and history (watched) counts. */
    public static void setItemCounters(Map<String, Integer> counters) {
        invoke("setItemCounters", counters);
    }

    /**
     * Builds the text left to right. For arguments a and b it is function(A,B), where A and B are
     * each argument's JSON.toString form; with no arguments it is function().
     */
    private static void invoke(String function, Object... args) {
        // The instance is fetched per call rather than cached, so a browser created or replaced
        // after this class loads is used from then on.
        ZonaBrowser browser = ZonaBrowser.getInstance();
        if (browser == null) {
            LOGGER.warn("No page yet, dropped: {}", function);
            return;
        }
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            // The comma goes only before the second and later arguments, so the list never starts
            // or ends with one.
            if (i > 0) {
                script.append(',');
            }
            script.append(JSON.toString(args[i]));
        }
        // The closing parenthesis is added only here, after every argument, so the text is
        // complete before it is run.
        browser.getContext().executeInBrowser(script.append(')').toString());
    }
}
