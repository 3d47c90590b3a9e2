/*
 * Chooses one torrent by grouping the list by quality value and walking the groups from the lowest
 * value up, taking the most-seeded torrent whose size falls within a band around the median size.
 * If no torrent has an acceptable size, the most-seeded torrent of the lowest quality group is
 * returned instead; an empty or null list gives null.
 */
package ru.normevel.search.rating;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import ru.normevel.search.ITorrentsSearchResult;

public class OneTorrentSelectorByQuality<T extends ITorrentsSearchResult> implements IOneCandidateSelector<T> {

    @Override
    public T selectOne(List<T> list) {
        if(list == null || list.isEmpty()) return null;

        TreeMap<Integer, List<T>> map = new TreeMap<Integer, List<T>>();
        // A set, so duplicate sizes count once when the median is taken.
        TreeSet<Long> allObjSize = new TreeSet<Long>();
        for(T obj : list) {
            int q = obj.getQuality();
            List<T> qualityList = map.get(q);
            if(qualityList == null) {
                qualityList = new ArrayList<T>();
                map.put(q, qualityList);
            }
            qualityList.add(obj);
            allObjSize.add(obj.getSizeAsLong());
        }

        ArrayList<Long> sortedObjSize = new ArrayList<Long>(allObjSize);
        // Upper median of the distinct sizes: for sizes 700, 1400 and 4000, n is 1400.
        long n = sortedObjSize.get(sortedObjSize.size() / 2);
        // acceptable size range around the median size
        long[] range = new long[] {(long)(n / 1.5), (long)(n * 2.5)};
        T bestTorrent = null;
        T anyTorrent = null; // anyTorrent with bad size
        for(Map.Entry<Integer, List<T>> entry : map.entrySet()) {
            List<T> qualityList = entry.getValue();
            Collections.sort(qualityList, new Comparator<T>() {
                @Override
                public int compare(T a, T b) {
                    // Sorts by seeds in descending order, so the first in-range torrent found is
                    // the most seeded in its group.
                    return new Integer(b.getSeedsAsInt()).compareTo(a.getSeedsAsInt());
                }
            });

            for(T t : qualityList) { // Search all quality group, e.g. SATRip(all audios), SATRip: Tolich, NewStudio, SATRip: 1+1, SATRip: LEProject
                if(t.getSizeAsLong() > range[0] && t.getSizeAsLong() < range[1]) {
                    bestTorrent = t;
                    break;
                } else if(anyTorrent == null) {
                    anyTorrent = t; // remember quality group
                }
            }

            // Stops at the lowest quality value that has any in-range torrent, even if a later
            // group holds a better-seeded one.
            if(bestTorrent != null) {
                break;
            }
        }
        T val = bestTorrent;
        if(val == null) {
            if(anyTorrent != null) { // Return nearest quality with bad sizes or return any torrent with bad size
                val = anyTorrent;
            } else if(!map.isEmpty()) {
                List<T> qualityList = map.values().iterator().next();
                if(!qualityList.isEmpty()) {
                    val = qualityList.get(0);
                }
            }
        }
        return val;
    }
}
