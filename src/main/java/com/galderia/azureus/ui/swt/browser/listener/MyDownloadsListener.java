/*
 * Carries out the operations that the downloads page in the embedded browser sends, picking a
 * branch by operation id and acting on downloads held by DownloadManager. An item id names either
 * a whole download or one file inside it: FileInfo splits it into a download id and a file index,
 * and an index of 0 or more selects a file. Delete, suspend and proceed put their work on a
 * QueueHandler. Whole-download tasks are added first, then one grouped task per download for its
 * files, and then the queue is closed. Opening the page turns a filter name into a numeric filter
 * type, stores that name in configuration and sends a JSON list of downloads back to the page.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;
import com.galderia.azureus.ui.swt.browser.listener.playlistener.PlayListener;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.AERunnable;
import org.lanlelin.azureus2.ui.swt.mainwindow.TorrentOpener;

import ru.normevel.core.utils.IQueueEndListener;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.QueueHandler;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;
import ru.normevel.search.zona.ZonaTorrentSearchResult;
import ru.quasatec.download.DownloadManager;
import ru.quasatec.download.FileInfo;
import ru.quasatec.download.IDownload;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class MyDownloadsListener extends AbstractBrowserMessageListener {
    private static final String OPERATION_OPEN_PAGE = "openPage";
    private static final String OPERATION_GET_UPDATE_ITEMS = "getUpdateItems";
    private static final String OPERATION_PROCEED = "proceed";
    private static final String OPERATION_DELETE = "delete";
    private static final String OPERATION_SUSPEND = "suspend";
    private static final String OPERATION_MOVE_UP = "priority-up";
    private static final String OPERATION_MOVE_DOWN = "priority-down";
    private static final String OPERATION_OPEN = "open";
    private static final String OPERATION_OPEN_TORRENT = "openTorrent";
    private static final String OPERATION_ADD_TORRENT = "addTorrent";
    private static final String OPERATION_ADD_URL = "addUrl";
    private static final String OPERATION_GET_FILE_LIST = "getFileList";
    private static final String OPERATION_OPEN_FILE_IN_TORRENT = "openFileInTorrent";

    /**
     * The id passed to the superclass constructor, under which this listener takes its messages.
     */
    private static final String DEFAULT_LISTENER_ID = "downloads";
    /**
     * Used only by the openFileInTorrent branch, which hands playable files to its play method.
     */
    private final ZonaBrowser browser;

    public MyDownloadsListener(ZonaBrowser browser) {
        super(DEFAULT_LISTENER_ID);
        this.browser = browser;
    }

    /**
     * Every branch is picked by comparing opId with string constants, so an operation id that
     * matches none of them does nothing. Every branch reads its arguments from the decoded
     * parameter map.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(BrowserMessage message) {
        final String opId = message.getOperationId();
        final Map<String,Object> params = message.getDecodedMap();

        if (OPERATION_DELETE.equals(opId)) {
            // This flag is passed unchanged to each whole-download delete; grouped file deletions
            // do not use it.
            final boolean removeData = Utils.getBool(params, "removeData");
            // The "id" parameter must be a String holding one or more item ids separated by
            // commas.
            final String ids[] = ((String)params.get("id")).split(",");
            final String currentDownloadPlaying = DownloadManager.instance().getCurrentDownloadPlaying();
            // The download part of the playing item, so that deleting either the whole download or
            // the exact playing file stops playback.
            final String downloadId = FileInfo.getDownloadId(currentDownloadPlaying);

            // Both builders are filled only by the whole-download tasks and are read once, by the
            // queue's end listener. File-only deletions are therefore never reported to the page.
            final StringBuilder entities = new StringBuilder(), idsToDelete = new StringBuilder();

            // Collects file indexes per download id, so each download gets a single deleteFiles
            // call. Two ids of the same download with indexes 0 and 3 give one entry holding [0,
            // 3].
            final Map<String,List<Integer>> itemsByDownload = new HashMap<>();

            // When the queue ends, the comma-joined item ids and entity ids are sent to the page
            // so it can drop those rows.
            final QueueHandler queue = new QueueHandler(10, "queueDelete", new IQueueEndListener() {
                @Override
                public void queueEnded() {
                    BrowserFunctionInvoker.deleteItemFromDownloadPage(idsToDelete.toString(), entities.toString());
                }
            }, null, null, false);

            for (final String id : ids) {
                final Integer index = FileInfo.getFileIndex(id);
                final String fileId = FileInfo.getDownloadId(id);

                // Playback is torn down before the item is deleted. The page player is reset, any
                // pending player start for the id is cancelled, and its player is stopped and
                // removed. The video player is then cleared and closed, and the current-playing id
                // is emptied so later deletes no longer match it.
                if (fileId != null && (id.equals(currentDownloadPlaying) || id.equals(downloadId))) {
                    BrowserFunctionInvoker.setPlayerToDefault();

                    final PlayListener playListener = ZonaBrowser.getInstance().getPlayListener();
                    playListener.getStartingPlayerQueue().cancelById(id);
                    playListener.getPlayersContainer().stopAndRemovePlayerById(id);

                    final VideoPlayer videoPlayer = ZonaBrowser.getInstance().getVideoPlayer();
                    videoPlayer.setCurrentPlaying(null, null);
                    videoPlayer.closePlayer(true);

                    DownloadManager.instance().setCurrentDownloadPlaying("");
                }

                // The lookup uses the download part of the id first and falls back to the full id
                // when that finds nothing.
                IDownload download = DownloadManager.instance().getDownload(fileId);

                if (download == null)
                    download = DownloadManager.instance().getDownload(id);

                if (download != null) {
                    final IDownload fDownload = download;

                    // Here an index of 0 or more means a single file of the download, so it is
                    // only recorded now; any other index deletes the whole download in its own
                    // task.
                    if (index >= 0) { // delete file in torrent
                        List<Integer> indexes = itemsByDownload.get(fileId);
                        if (indexes == null) {
                            indexes = new ArrayList<>();
                            itemsByDownload.put(fileId, indexes);
                        }
                        indexes.add(index);
                    } else {
                        queue.add("delete-item-" + id, new Runnable() {
                            @Override
                            public void run() {
                                // The page knows torrent results by their entity id, so that id is
                                // reported when the cached search result is a torrent; otherwise
                                // the item id itself is used.
                                SearchResult result = ZonaBrowser.getInstance().getSearchResult(id);
                                String entityId = id;
                                if (result instanceof ZonaTorrentSearchResult)
                                    entityId = ((ZonaTorrentSearchResult) result).getEntityId();

                                if (idsToDelete.length() > 0)
                                    idsToDelete.append(",");
                                idsToDelete.append(id);

                                if (entities.length() > 0)
                                    entities.append(",");
                                entities.append(entityId);

                                fDownload.delete(removeData);
                            }
                        });
                    }
                }
            }

            // File deletions are queued after all whole-download deletions. Each task looks the
            // download up again by its key when it runs.
            for (final Map.Entry<String, List<Integer>> entry : itemsByDownload.entrySet()) {
                final String key = entry.getKey();
                queue.add("delete-files-" + entry.getKey(), new Runnable() {
                    @Override
                    public void run() {
                        DownloadManager.instance().getDownload(key).deleteFiles(entry.getValue());
                    }
                });
            }

            // Closing the queue comes only after every task has been added.
            queue.close();
        }

        else if (OPERATION_SUSPEND.equals(opId) || OPERATION_PROCEED.equals(opId)) {
            // One branch serves both operations; opPause chooses pause or resume, both for whole
            // downloads and for file sets.
            final boolean opPause = OPERATION_SUSPEND.equals(opId);
            final String ids[] = ((String)params.get("id")).split(",");

            // A HashSet, so an index that appears twice is paused or resumed once.
            final Map<String,Set<Integer>> itemsByDownload = new HashMap<>(); // download id -> file indexes

            // This queue needs no work at the end, so its end listener is empty.
            final QueueHandler queue = new QueueHandler(10, "queueSuspend", new IQueueEndListener() {
                @Override
                public void queueEnded() {
                }
            }, null, null, false);

            for (final String id : ids) {
                final Integer index = FileInfo.getFileIndex(id);
                final String fileId = FileInfo.getDownloadId(id);

                // Unlike delete, only the download part of the id is looked up, with no fallback
                // to the full id.
                final IDownload download = DownloadManager.instance().getDownload(fileId);
                if (download != null) {
                    if (index >= 0) { // suspend file in torrent
                        Set<Integer> indexes = itemsByDownload.get(fileId);
                        if (indexes == null) {
                            indexes = new HashSet<>();
                            itemsByDownload.put(fileId, indexes);
                        }
                        indexes.add(index);
                    } else {
                        queue.add("suspend-item-" + id, new Runnable() {
                            @Override
                            public void run() {
                                if (opPause) download.pause();
                                else download.resume();
                            }
                        });
                    }
                }
            }

            for (final Map.Entry<String,Set<Integer>> entry : itemsByDownload.entrySet()) {
                final String key = entry.getKey();
                queue.add("suspend-files-" + entry.getKey(), new Runnable() {
                    @Override
                    public void run() {
                        final IDownload download = DownloadManager.instance().getDownload(key);
                        if (opPause) download.pauseFiles(entry.getValue());
                        else download.resumeFiles(entry.getValue());
                    }
                });
            }

            queue.close();
        }

        else if (OPERATION_MOVE_UP.equals(opId)) {
            final String id = (String) params.get("id");
            final IDownload download = DownloadManager.instance().getDownload(id);
            if (download != null) download.moveUp();
        }

        else if (OPERATION_MOVE_DOWN.equals(opId)) {
            final String id = (String) params.get("id");
            final IDownload download = DownloadManager.instance().getDownload(id);
            if (download != null) download.moveDown();
        }

        else if (OPERATION_OPEN.equals(opId)) {
            final String id = (String) params.get("id");
            // An index of -1 opens the whole download; any other value is passed to openFile.
            final int index = FileInfo.getFileIndex(id);
            final String fileId = FileInfo.getDownloadId(id);

            IDownload download = DownloadManager.instance().getDownload(fileId);
            if (download != null) {
                if (index != -1) download.openFile(index);
                else download.open();
            }
        }

        else if (OPERATION_OPEN_TORRENT.equals(opId)) {
            // The file dialog is built and opened inside execSWTThread.
            org.lanlelin.azureus2.ui.swt.Utils.execSWTThread(new AERunnable() {
                @Override
                public void runSupport() {
                    final FileDialog fd = new FileDialog(org.lanlelin.azureus2.ui.swt.Utils.findAnyShell(), SWT.OPEN | SWT.MULTI);
                    // The same array serves as both the filter patterns and their shown names.
                    final String filterPath[] = new String[] {"*.torrent", "*.tor", "*.*"};
                    fd.setFilterExtensions(filterPath);
                    fd.setFilterNames(filterPath);
                    fd.setFilterPath(TorrentOpener.getFilterPathTorrent());
                    fd.setText(MessageText.getString("MainWindow.dialog.choose.file"));
                    // The dialog's result goes to setFilterPathTorrent, and the directory it
                    // returns is joined with each selected file name to build full paths.
                    String parentDir = TorrentOpener.setFilterPathTorrent(fd.open());
                    if (parentDir != null) {
                        String[] fileNames = fd.getFileNames();
                        String[] fullPaths = new String[fileNames.length];
                        for (int i = 0; i < fileNames.length; i++)
                            fullPaths[i] = parentDir + File.separator + fileNames[i];
                        TorrentOpener.openTorrents(fullPaths);
                    }
                }
            });
        }

        else if (OPERATION_ADD_TORRENT.equals(opId)) {
            final String type = (String) params.get("type");
            final String value = (String) params.get("value");

            // Magnet links are opened by pointing the browser at them on the SWT thread. A
            // non-empty "url" value is parsed and passed to PlayListener, and a malformed URL is
            // only printed. Any other type is ignored.
            if ("magnet".equals(type)) {
                org.lanlelin.azureus2.ui.swt.Utils.execSWTThread(new Runnable() {
                    @Override
                    public void run() {
                        ZonaBrowser.getInstance().getBrowser().setUrl(value);
                    }
                });
            } else if ("url".equals(type) && !StringHelper.isEmpty(value)) {
                try {
                    PlayListener.handleUrl(new URL(value));
                } catch (Exception e) { e.printStackTrace(); }
            }
        }

        else if (OPERATION_GET_FILE_LIST.equals(opId)) {
            final String id = (String) params.get("id");
            final IDownload download = DownloadManager.instance().getDownload(id);

            if (download != null)
                BrowserFunctionInvoker.openTorrentFileList(id, download.getFiles());
        }

        else if (OPERATION_OPEN_FILE_IN_TORRENT.equals(opId)) {
            final String fileId = (String) params.get("fileid");
            final String id = FileInfo.getDownloadId(fileId);
            final int index = FileInfo.getFileIndex(fileId);
            final IDownload download = DownloadManager.instance().getDownload(id);

            if (download != null) {
                // A playable file is sent to the browser's player with the download id, the index
                // as a string and download set to false. Any other file is opened through the
                // download.
                if (download.isFilePlayable(index)) {
                    Map hashmap = new LinkedHashMap<>();
                    hashmap.put("id", id);
                    hashmap.put("index", String.valueOf(index));
                    hashmap.put("download", false);
                    browser.play(hashmap);
                } else
                    download.openFile(index);
            }
        }

        else if (OPERATION_OPEN_PAGE.equals(opId)) {
            // initMyDownloads runs before the filter is resolved and the list is built.
            OpenMyPageListener.initMyDownloads();

            String type = (String) params.get("filter");
            // With no filter in the message, the last saved filter is used; with none saved, the
            // empty string is used.
            if (type == null) {
                final String savedFilter = COConfigurationManager.getStringParameter("Downloads filter");
                type = !StringHelper.isEmpty(savedFilter) ? savedFilter : "";
            }

            final String pageKey = (String) params.get("pageKey");
            final String selIds[] = (String[]) JSON.toArray(params.get("select"), String.class);
            final int filterType;

            // Names map to filter types 1 to 5. Any other name, including the empty one, gives 0,
            // and type is reset to "" so that only a known name is ever saved. For example,
            // "movie" gives 5 and "foo" gives 0 with "" saved.
            if ("active".equals(type)) filterType = 1;
            else if ("done".equals(type)) filterType = 2;
            else if ("music".equals(type)) filterType = 3;
            else if ("episode".equals(type)) filterType = 4;
            else if ("movie".equals(type)) filterType = 5;
            else {
                filterType = 0;
                type = "";
            }

            COConfigurationManager.setParameter("Downloads filter", type);

            // The ids from "select" are passed as a set to the JSON builder. An empty result is
            // replaced by "{}" so the page always receives an object.
            String json = DownloadManager.instance().getDownloadsAsJSONString(false, filterType, null, new HashSet<>(Arrays.asList(selIds)));
            if (StringHelper.isEmpty(json)) json = "{}";

            BrowserFunctionInvoker.openDownloadPage(json, type, pageKey);
        }

        else if (OPERATION_GET_UPDATE_ITEMS.equals(opId)) {
            // Status requests are dropped while the downloads page is not shown.
            if (!PageListener.isDownloadPageShowing())
                return;

            // A new thread is started for each request, so the parsing and the status push do not
            // block the message handler.
            new Thread(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    // The "items" array may contain nulls. A first pass counts the non-null
                    // entries to size ids, and a second pass copies their string forms in order.
                    // For example, [a, null, b] gives count 2 and ids [a, b].
                    final Object array[] = (Object[]) JSON.parse(params.get("items").toString());

                    int count = 0;
                    for (final Object tmp : array)
                        if (tmp != null)
                            count++;

                    final String ids[] = new String[count];

                    for (int i = 0, j = 0; i < array.length; i++) {
                        if (array[i] != null) {
                            ids[j] = array[i].toString();
                            j++;
                        }
                    }

                    BrowserFunctionInvoker.updateDownloadsStatus(ids);
                }
            }, "update-downloads-status-thread").start();
        }
    }

    /**
     * Uses the same name-to-type mapping as the openPage branch. Here the filter is passed to the
     * page unchanged even when it is unrecognised, it is not saved, and no selection is sent.
     */
    public static void openDownloadPage(String filter, String pageKey) {
        final int filterType;

        if ("active".equals(filter)) filterType = 1;
        else if ("done".equals(filter)) filterType = 2;
        else if ("music".equals(filter)) filterType = 3;
        else if ("episode".equals(filter)) filterType = 4;
        else if ("movie".equals(filter)) filterType = 5;
        else filterType = 0;

        String json = DownloadManager.instance().getDownloadsAsJSONString(false, filterType, null, null);
        if (StringHelper.isEmpty(json)) json = "{}";

        BrowserFunctionInvoker.openDownloadPage(json, filter, pageKey);
    }
}
