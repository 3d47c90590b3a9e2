/*
 * Keeps the local favorite, follow and watched lists in step with sync variables. Value holders
 * report the current local set, whether ids from OpenMyPageListener or entity-and-torrent pairs,
 * and their setValue does nothing. Each handler's onSync2 compares the holder's current set with
 * the incoming set. It removes items missing from the incoming set and adds items that are new in
 * it, by calling OpenMyPageListener with a false flag. Items are found in the local cache first
 * and loaded through ZonaSearchProvider when absent.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.IValueHolder;
import ru.normevel.core.utils.ObjectConverter;
import ru.normevel.core.utils.ObjectConverterHelper;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.ZonaEntitySearchResultWatched;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.normevel.search.zona.ZonaTorrentSearchResult;
import ru.normevel.search.zona.type.EntityType;
import ru.quasatec.sync.manager.support.EntityAndTorrentPair;
import ru.quasatec.sync.manager.support.EntityAndTorrentPairSetSyncVariableHandler;
import ru.quasatec.sync.manager.support.StringSetSyncVariableHandler;

public class OpenMyPageListenerSync {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenMyPageListenerSync.class);

    /**
     * Gives the "itemId" values of the group's items, as selected by the filter, as a fresh set on
     * each call.
     */
    public static class IdSetValueHolder implements IValueHolder<Set<String>> {
        private final String groupName;
        private final OpenMyPageListener.GetItemsFilter filter;

        public IdSetValueHolder(String groupName, OpenMyPageListener.GetItemsFilter filter) {
            this.groupName = groupName;
            this.filter = filter;
        }

        @Override
        public Set<String> getValue() {
            final List items = OpenMyPageListener.getItemsByType(groupName, filter);
            final Set<String> ids = new HashSet<>();
            Utils.transformCollection(items, ObjectConverterHelper.getMapValueAsString("itemId"), ids);
            return ids;
        }

        @Override
        public void setValue(Set<String> value) {}
    }

    /**
     * Removals pass on whatever the cache returns for the uid, even null. Additions fall back to
     * loading the entity, and when a ZonaSearchException occurs only that uid is skipped.
     */
    private static abstract class AbstractHandler extends StringSetSyncVariableHandler {
        @Override
        public void onSync2(IValueHolder<Set<String>> valueHolder, Set<String> value) {
            final Set<String> old = valueHolder.getValue();

            for (final String uid : old)
                if (!value.contains(uid))
                    removeSearchResult(OpenMyPageListener.getSearchResult(uid));

            for (final String uid : value) {
                if (!old.contains(uid)) {
                    try {
                        final SearchResult result = OpenMyPageListener.getSearchResult(uid);
                        addSearchResult(result != null ? result : ZonaSearchProvider.getEntity(uid));
                    } catch (ZonaSearchException e) { e.printStackTrace(); }
                }
            }
        }

        protected abstract void addSearchResult(SearchResult sres);
        protected abstract void removeSearchResult(SearchResult sres);
    }

    /**
     * Turns sync changes into favorite additions and removals.
     */
    public static class FavoriteHandler extends AbstractHandler {
        @Override
        protected void addSearchResult(SearchResult sres) {
            OpenMyPageListener.addFavorite(sres, false);
        }

        @Override
        protected void removeSearchResult(SearchResult sres) {
            OpenMyPageListener.removeFavorite(sres, false);
        }
    }

    /**
     * Turns sync changes into follow additions and removals.
     */
    public static class FollowHandler extends AbstractHandler {
        @Override
        protected void addSearchResult(SearchResult sres) {
            OpenMyPageListener.addFollow(sres, false);
        }

        @Override
        protected void removeSearchResult(SearchResult sres) {
            OpenMyPageListener.removeFollow(sres, false);
        }
    }

    /**
     * Collects the watched results of every given type as pairs of entity id and torrent id, with
     * null when there is no torrent. The LinkedHashSet keeps list order and drops equal pairs.
     */
    public static class WatchedIdListValueHolder implements IValueHolder<Set<EntityAndTorrentPair>> {
        private final EntityType types[];

        public WatchedIdListValueHolder(EntityType[] types) {
            this.types = types;
        }

        @Override
        public Set<EntityAndTorrentPair> getValue() {
            final List<ZonaEntitySearchResultWatched> list = new LinkedList<>();

            for (final EntityType type : types)
                list.addAll(OpenMyPageListener.getWatched(type.getId()));

            final Set<EntityAndTorrentPair> result = new LinkedHashSet<>();

            Utils.transformCollection(list, new ObjectConverter<ZonaEntitySearchResultWatched, EntityAndTorrentPair>() {
                @Override
                public EntityAndTorrentPair convert(ZonaEntitySearchResultWatched src) {
                    final ZonaTorrentSearchResult tres = src.getTorrent();
                    return EntityAndTorrentPair.create(src.getId(), (tres == null ? null : tres.getId()));
                }
            }, result);

            return result;
        }

        @Override
        public void setValue(Set<EntityAndTorrentPair> value) { }
    }

    /**
     * Null pairs are ignored. An exception anywhere stops the rest of this sync pass and is
     * printed.
     */
    public static class WatcherHandler extends EntityAndTorrentPairSetSyncVariableHandler {
        @Override
        public void onSync2(IValueHolder<Set<EntityAndTorrentPair>> valueHolder, Set<EntityAndTorrentPair> value) {
            try {
                final Set<EntityAndTorrentPair> old = valueHolder.getValue();

                for (final EntityAndTorrentPair item : old) {
                    if (item != null && !value.contains(item)) {
                        String entityId = item.getFirstValue();
                        // When a pair has no entity id, the entity id is taken from the torrent
                        // found by its hash.
                        if (StringHelper.isEmpty(entityId) && StringHelper.isNotEmpty(item.getSecondValue())) {
                            final ZonaTorrentSearchResult tres = ZonaSearchProvider.getTorrent(Collections.singletonMap("hash", item.getSecondValue()));
                            if (tres != null)
                                entityId = tres.getEntityId();
                        }
                        OpenMyPageListener.removeWatched(OpenMyPageListener.getSearchResult(entityId), false);
                    }
                }

                for (final EntityAndTorrentPair item : value) {
                    if (item != null && !old.contains(item)) {
                        ZonaTorrentSearchResult tres = null;

                        // The torrent id (its hash, as getId gives it) is preferred. If none resolves,
                        // the entity's best torrent is used, and a pair that yields no torrent is not added.
                        if (StringHelper.isNotEmpty(item.getSecondValue()))
                            tres = ZonaSearchProvider.getTorrent(Collections.singletonMap("hash", item.getSecondValue()));

                        // An entity that cannot be loaded is logged, and tres stays null, so the
                        // pair is skipped.
                        if (tres == null && StringHelper.isNotEmpty(item.getFirstValue())) {
                            try {
                                tres = ZonaSearchProvider.getEntity(item.getFirstValue()).getBestTorrent(true, Collections.emptyMap());
                            } catch (Exception e){
                                LOGGER.error("Can't load entity or torrent for entity " + item.getFirstValue());
                            }
                        }

                        if (tres != null)
                            OpenMyPageListener.addWatched(tres, false);
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Unlike AbstractHandler, ids with no cached result are skipped on removal. On addition they
     * are gathered and loaded in one loadbyIdList call after all cached results have been added.
     */
    public static abstract class AbstractVariableHandler2 extends StringSetSyncVariableHandler {
        @Override
        public void onSync2(IValueHolder<Set<String>> valueHolder, Set<String> value) {
            final Set<String> old = valueHolder.getValue();

            for (final String uid : old) {
                if (!value.contains(uid)) {
                    final SearchResult sres = OpenMyPageListener.getSearchResult(uid);
                    if (sres != null)
                        removeSearchResult(sres);
                }
            }

            final Set<String> notLoaded = new HashSet<>();

            for (final String uid : value) {
                if (!old.contains(uid)) {
                    final SearchResult sres = OpenMyPageListener.getSearchResult(uid);

                    if (sres != null)
                        addSearchResult(sres);
                    else
                        notLoaded.add(uid);
                }
            }

            final List<SearchResult> sreses = loadbyIdList(notLoaded);

            for (final SearchResult sres : sreses)
                addSearchResult(sres);
        }

        public abstract List<SearchResult> loadbyIdList(Set<String> ids);
        abstract void removeSearchResult(SearchResult sres);
        public abstract void addSearchResult(SearchResult sres);
    }
}
