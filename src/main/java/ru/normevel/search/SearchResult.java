/*
 * Models one search hit that can be built from a string map and turned back into one, while
 * subclasses supply the id, size, search type and player URL. The map constructor reads keys such
 * as "preview", "title" and "length", plus a space-separated "status" word list. toMap builds a
 * display map with a freshly computed status string, and toJSONMap adds the further keys the map
 * constructor reads back. Setters for user-editable fields raise a dirty flag that setSaved
 * clears. The display image is built lazily through the image factory and cached until the URL or
 * the factory changes.
 */
package ru.normevel.search;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.normevel.core.utils.JSONObject;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.search.image.EmptyImageFactory;
import ru.normevel.search.image.IEmptyImageFactory;
import ru.normevel.search.image.IImage;
import ru.normevel.search.image.IImageFactory;
import ru.normevel.search.image.SimpleImageFactory;

public abstract class SearchResult implements JSONObject {
    private static final String STATUS_DONE = "done";
    private static final String STATUS_ENTITY = "entity";
    private static final String STATUS_DOWNLOADING = "downloading";
    private static final String STATUS_PLAYING = "playing";
    private static final String STATUS_FAVORITE = "favorite";
    private static final String STATUS_FOLLOW = "follow";
    private static final String STATUS_WATCHED = "history";

    public static final String FIELD_PLAYABLE = "playable";
    public static final String FIELD_EMPTY = "empty";
    public static final String FIELD_TRAILER = "trailer";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_ABUSE = "abuse";

    protected String imageUrl;
    private IImage image;

    private String name;

    private String desc;

    private long length;

    private long downloadCreationTime;

    private boolean archived;
    private boolean favorite;
    private boolean follow;
    private boolean hidden;
    private boolean abuse;

    protected String searchType;

    protected IImageFactory factory;

    /**
     * These four flags are set only through their setters and surface only as words in makeStatus;
     * the map constructor never reads them back, so each rebuilt instance starts with all of them
     * false.
     */
    private boolean statusDone = false;
    private boolean statusDownloading = false;
    private boolean statusWatched = false;
    private boolean statusPlaying = false;

    protected boolean trailer;
    private boolean playable;
    private boolean empty;
    /**
     * Three states: true means play only, false means saved for download, and null means neither.
     * Both isPlayOnly and isSavedForDownload return false for null.
     */
    private Boolean playOnly;

    private File doneFile;

    /**
     * Raised by the setters for name, description, image URL, playOnly, archived, favorite, follow
     * and beginIndex. The setters for hidden, abuse, size, done file, creation time and the status
     * flags leave it untouched.
     */
    private boolean dirty;
    private String beginIndex;

    {
        // Instance initializers run before every constructor body, so each instance, including one
        // built from a map, starts with the shared SimpleImageFactory.
        factory = SimpleImageFactory.getInstance();
        playOnly = null;
        doneFile = null;
    }

    public SearchResult(final String imageUrl, final String name, final String desc, final boolean trailer, final boolean playable) {
        this.imageUrl = imageUrl;
        this.name = name;
        this.desc = desc;
        this.trailer = trailer;
        this.playable = playable;
    }

    /**
     * Despite the name, this swaps the factory rather than the image. Clearing the cache makes the
     * next getImageUrl call build the image through the new factory.
     */
    public void setImage(final IImageFactory factory) {
        this.factory = factory;
        image = null;
    }

    public SearchResult(final String imageUrl, final String name, final String desc, final boolean trailer, final boolean playable, final long length) {
        this(imageUrl, name, desc, trailer, playable);
        this.length = length;
    }

    /**
     * A missing key reads as null, so length falls back to 0 and each flag to false. Example:
     * status "trailer playable" gives trailer and playable true and empty false.
     */
    public SearchResult(final Map map) {
        this(
            getMapItem(map, "preview"),
            getMapItem(map, "title"),
            getMapItem(map, "description"),
            hasStatus(map, FIELD_TRAILER),
            hasStatus(map, FIELD_PLAYABLE)
        );
        setEmpty(hasStatus(map, FIELD_EMPTY));
        final String lengthStr = getMapItem(map, "length");
        // Only null is guarded here, so an empty or non-numeric length throws
        // NumberFormatException, unlike downloadCreationTime below, which swallows the error.
        length = lengthStr != null ? Long.parseLong(lengthStr) : 0L;
        final String isHidden = getMapItem(map, "hidden");
        // Boolean.parseBoolean yields true only for "true", ignoring case; any other text gives
        // false.
        hidden = !StringHelper.isEmpty(isHidden) ? Boolean.parseBoolean(isHidden) : false;
        final String isArchived = getMapItem(map, "archived");
        archived = !StringHelper.isEmpty(isArchived) ? Boolean.parseBoolean(isArchived) : false;
        final String isFavorite = getMapItem(map, STATUS_FAVORITE);
        favorite = !StringHelper.isEmpty(isFavorite) ? Boolean.parseBoolean(isFavorite) : false;
        final String isFollow = getMapItem(map, STATUS_FOLLOW);
        follow = !StringHelper.isEmpty(isFollow) ? Boolean.parseBoolean(isFollow) : false;
        final String isAbuse = getMapItem(map, "abuse");
        abuse = !StringHelper.isEmpty(isAbuse) ? Boolean.parseBoolean(isAbuse) : false;
        searchType = getMapItem(map, "searchType");

        final String playOnlyStr = getMapItem(map, "playOnly");
        if (StringHelper.isEmpty(playOnlyStr)) {
            // When no playOnly value is stored, archived entries get null and all others get
            // false, meaning saved for download. Example: archived "true" with no playOnly key
            // leaves both isPlayOnly and isSavedForDownload false.
            playOnly = archived ? null : false;
        } else {
            playOnly = Boolean.parseBoolean(playOnlyStr);
        }

        final String doneFileStr = getMapItem(map, "doneFile");
        if (!StringHelper.isEmpty(doneFileStr)) {
            doneFile = new File(doneFileStr);
        }

        beginIndex = getMapItem(map, "beginIndex");
        final String downloadCreationTimeStr = getMapItem(map, "downloadCreationTime");
        if (!StringHelper.isEmpty(downloadCreationTimeStr)) {
            // On a parse failure, downloadCreationTime stays at its default of 0.
            try {
                downloadCreationTime = Long.parseLong(downloadCreationTimeStr);
            } catch (NumberFormatException ignore) {
            }
        }
    }

    /**
     * Uses toString so that non-String map values, such as a Boolean, still come back as text; an
     * absent key gives null.
     */
    public static String getMapItem(final Map map, final String key) {
        final Object obj = map.get(key);
        return obj != null ? obj.toString() : null;
    }

    /**
     * Matches whole words only, after splitting on single spaces. Example: for status "trailer
     * playable", "playable" matches but "play" does not. Doubled spaces produce empty tokens,
     * which can never match, because an empty statusName is rejected first.
     */
    public static boolean hasStatus(final Map map, final String statusName) {
        final Object status = map.get(FIELD_STATUS);
        if (status == null || StringHelper.isEmpty(statusName)) {
            return false;
        }
        final String[] statuses = status.toString().split(" ");
        for (final String stat : statuses) {
            if (statusName.equals(stat)) {
                return true;
            }
        }
        return false;
    }

    public void setName(final String name) {
        this.name = name;
        dirty = true;
    }

    public void setDesc(final String desc) {
        this.desc = desc;
        dirty = true;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
        image = null;
        dirty = true;
    }

    protected IEmptyImageFactory getEmptyImageFactory() {
        return EmptyImageFactory.INSTANCE;
    }

    /**
     * Builds the image on the first call from getId and the subclass hook getConvertedImageUrl. It
     * stays cached until setImageUrl or setImage clears it, so getId must already work when this
     * is first called.
     */
    public String getImageUrl() {
        if (image == null) {
            image = factory.createImage(getId(), getConvertedImageUrl(), getEmptyImageFactory());
        }
        return image.getImageUrl();
    }

    protected String getConvertedImageUrl() {
        return imageUrl;
    }

    /**
     * Returns "" for an empty or malformed URL. A valid one is parsed and re-rendered through
     * URL.toExternalForm.
     */
    public String getImageUrlCheck() {
        if (!StringHelper.isEmpty(imageUrl)) {
            try {
                return new URL(imageUrl).toExternalForm();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Never returns null, unlike getDesc, which can.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public String getDesc() {
        return desc;
    }

    public long getSizeLong() {
        return length;
    }

    public void setSizeLong(final long length) {
        this.length = length;
    }

    public boolean isPlayable() {
        return playable;
    }

    public void setEmpty(final boolean isEmpty) {
        empty = isEmpty;
    }

    public boolean isEmpty() {
        return empty;
    }

    protected void setPlayable(final boolean playable) {
        this.playable = playable;
    }

    public boolean isTrailer() {
        return trailer;
    }

    public boolean isPlayOnly() {
        return playOnly != null && playOnly;
    }

    public void setPlayOnly(final Boolean playOnly) {
        this.playOnly = playOnly;
        dirty = true;
    }

    public boolean isSavedForDownload() {
        return playOnly != null && !playOnly;
    }

    public abstract String getPlayerUrl(Map<String, String> search) throws ZonaSearchException, IOException;


    /**
     * These base hooks do nothing and report false or null.
     */
    public boolean getNewPlayerUrl(final Map<String, String> map) throws IOException {
        return false;
    }

    public abstract String getSize();

    public abstract String getId();

    public void changeId(final String id) {}

    public boolean setNewId(final String playerUrl) {
        return false;
    }

    public String getNewId() {
        return null;
    }

    public abstract String getSearchType();

    public void setSearchType(final String searchType) {
        this.searchType = searchType;
    }

    public String getCoverUrl() throws IOException {
        return "";
    }

    public String getPeers() {
        return "";
    }

    /**
     * Releases only the cached image; if getImageUrl was never called, nothing happens.
     */
    public void delete() {
        if (image != null) {
            image.delete();
        }
    }

    public boolean isEntity() {
        return false;
    }

    private boolean isAbuse() {
        return abuse;
    }

    public void setAbuse(final boolean isAbuse) {
        abuse = isAbuse;
    }

    /**
     * Insertion-ordered map for display and toString. "preview" holds the factory-processed URL,
     * so calling this builds the image as a side effect. playOnly is left out when null, so a
     * non-archived entry with null playOnly reloads as false.
     */
    public Map<String, String> toMap() {
        final Map<String, String> map = new LinkedHashMap<String, String>();

        map.put("preview", getImageUrl());
        map.put("title", name);
        final String size = getSize();
        map.put("size", size != null ? size : "");
        final String desc = getDesc();
        map.put("description", desc != null ? desc : "");
        map.put("itemId", getId());
        map.put("length", String.valueOf(length));
        map.put("archived", String.valueOf(archived));
        map.put("abuse", String.valueOf(isAbuse()));
        if (playOnly != null) {
            map.put("playOnly", String.valueOf(playOnly));
        }
        map.put("searchType", getSearchType());

        map.put(FIELD_STATUS, makeStatus());

        return map;
    }

    /**
     * Appends words in a fixed order and trims the trailing space, giving "" when no flag is set.
     * Example: trailer and playable only gives "trailer playable". On reload, the constructor
     * reads back only trailer, playable and empty from this string.
     */
    protected String makeStatus() {
        final StringBuilder state = new StringBuilder();
        if (isEntity()) state.append(STATUS_ENTITY).append(" ");
        if (statusDownloading) state.append(STATUS_DOWNLOADING).append(" ");
        if (statusDone) state.append(STATUS_DONE).append(" ");
        if (statusPlaying) state.append(STATUS_PLAYING).append(" ");
        if (statusWatched) state.append(STATUS_WATCHED).append(" ");
        if (trailer) state.append(FIELD_TRAILER).append(" ");
        if (isPlayable()) state.append(FIELD_PLAYABLE).append(" ");
        if (isFavorite()) state.append(STATUS_FAVORITE).append(" ");
        if (isFollow()) state.append(STATUS_FOLLOW).append(" ");
        if (isEmpty()) state.append(FIELD_EMPTY).append(" ");
        if (isAbuse()) state.append(FIELD_ABUSE).append(" ");

        return state.toString().trim();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map toJSONMap() {
        // Copies toMap, then overwrites "preview" with the raw imageUrl, so the stored map keeps
        // the source URL rather than the processed one. downloadCreationTime is always written, as
        // 0 if it was never set.
        final Map<String, String> map = new LinkedHashMap<String, String>(toMap());
        map.put("class", getClass().getName());
        map.put("preview", imageUrl);
        map.put("hidden", String.valueOf(hidden));
        map.put(STATUS_FAVORITE, String.valueOf(favorite));
        map.put(STATUS_FOLLOW, String.valueOf(follow));
        if (doneFile != null) {
            map.put("doneFile", doneFile.getAbsolutePath());
        }
        if (!StringHelper.isEmpty(beginIndex)) {
            map.put("beginIndex", beginIndex);
        }
        map.put("downloadCreationTime", String.valueOf(downloadCreationTime));
        return map;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }

    /**
     * Archiving resets playOnly to null, matching the constructor's default for archived entries.
     * Unarchiving does not restore the earlier value.
     */
    public void setArchived(final boolean isArchived) {
        archived = isArchived;
        if (isArchived) {
            playOnly = null;
        }
        dirty = true;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setFavorite(final boolean isFavorite) {
        favorite = isFavorite;
        dirty = true;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFollow(final boolean isFollow) {
        follow = isFollow;
        dirty = true;
    }

    public boolean isFollow() {
        return follow;
    }

    public void setHidden(final boolean isHidden) {
        hidden = isHidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setStatusDone(final boolean b) {
        statusDone = b;
    }

    public void setStatusDownloading(final boolean b) {
        statusDownloading = b;
    }

    public void setStatusWatched(final boolean b) {
        statusWatched = b;
    }

    public void setStatusPlaying(final boolean b) {
        statusPlaying = b;
    }

    /**
     * Unordered map; the title is never null, and the image is validated and falls back to "".
     */
    public Map<String, String> getXMLParams() {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("title", getName());
        params.put("image", getImageUrlCheck());
        return params;
    }

    public String getFullName() {
        return getName();
    }

    public boolean isMusic() {
        return false;
    }

    public void setDownloadCreationTime(final long downloadCreationTime) {
        this.downloadCreationTime = downloadCreationTime;
    }

    public long getDownloadCreationTime() {
        return downloadCreationTime;
    }

    public void setDoneFile(final File newDoneFile) {
        doneFile = newDoneFile;
    }

    public File getDoneFile() {
        return doneFile;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Clears the flag raised by the content setters. Nothing in this class calls it.
     */
    public void setSaved() {
        dirty = false;
    }

    public void setBeginIndex(final String beginIndex) {
        this.beginIndex = beginIndex;
        dirty = true;
    }

    public String getBeginIndex() {
        return beginIndex;
    }

    /**
     * The base version returns a new, empty, mutable map on each call.
     */
    public Map<String, String> getNameMap() {
        return new HashMap<String, String>();
    }
}
