/*
 * A search result for sport items: it has no linked entity, uses its own id as the entity id and
 * reports the search type "sport".
 */
package ru.normevel.search.zona;

import java.util.Map;

import ru.normevel.search.ZonaSearchException;

public class SportTorrentSearchResult extends ZonaTorrentSearchResult {

    public SportTorrentSearchResult(Map<String, Object> map) {
        super(map);
        // When the source map has no "archived" key, the play-only flag is reset to null after the
        // parent constructor has read the map.
        if (!map.containsKey("archived")) {
            setPlayOnly(null);
        }
    }

    @Override
    public ZonaEntitySearchResult getEntity() throws ZonaSearchException {
        return null;
    }

    @Override
    public String getEntityId() {
        return super.getId();
    }

    @Override
    public String getSearchType() {
        return "sport";
    }

}
