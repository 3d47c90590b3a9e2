/*
 * Turns one index doc into an entity and fetches all its related entities in one index query, with
 * the ids joined by OR. It attaches them to the entity and gives the entity to the receiver before
 * returning it. A ZonaSearchException only skips the relations.
 */
package ru.normevel.search.zona;

import java.util.ArrayList;
import java.util.List;

import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.core.utils.ObjectConverter;
import ru.normevel.core.utils.Utils;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.search.SearchResult;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;

/**
 * Parses an entity as ZonaEntitySearchResultParser does, then loads its related entities (the ids
 * of its "relations" field, with FIELDS_FOR_RELATION) and hands the entity to the receiver. When
 * they can't be loaded, the entity goes on without them.
 */
public class ZonaEntitySearchResultParserWithRels implements ObjectConverter<Object, SearchResult> {
    private final IDataReceiver<ZonaEntitySearchResult> receiver;

    public ZonaEntitySearchResultParserWithRels(IDataReceiver<ZonaEntitySearchResult> receiver) {
        this.receiver = receiver;
    }

    @Override
    public SearchResult convert(Object source) {
        ZonaEntitySearchResult entity = (ZonaEntitySearchResult) ZonaEntitySearchResultParser.getInstance().convert(source);
        // The relation ids are split on runs of whitespace, so "12  34" gives [12, 34].
        List<Long> ids = Utils.stringToLongList(entity.getRelationIds(), "\\s+");
        if (!ids.isEmpty()) {
            // For the ids [12, 34] the query reads id:(12 OR 34).
            String query = "id:(" + Utils.collectionToString(ids, " OR ") + ")";
            String format = SearchSourceRouter.getInstance().getSearchEntityUrl() + "&fl="
                    + Utils.collectionToString(ZonaSearchProvider.FIELDS_FOR_RELATION, ",");
            try {
                List<ZonaEntitySearchResult> relations = new ArrayList<ZonaEntitySearchResult>();
                // The search starts at row 0 and asks for ids.size() rows, so one page can hold a
                // hit for every related id.
                for (SearchResult relation : ZonaSearchProvider.searchGeneric(query, format, 0, ids.size(),
                        ZonaEntitySearchResultParser.getInstance(), null, new ValueHolder<Integer>())) {
                    relations.add((ZonaEntitySearchResult) relation);
                }
                entity.setRelations(relations);
            } catch (ZonaSearchException e) {
                e.printStackTrace();
            }
        }
        // Reached after a failed relation load too, so the receiver still gets the entity, with no
        // relations set.
        receiver.onReceive(entity);
        return entity;
    }
}
