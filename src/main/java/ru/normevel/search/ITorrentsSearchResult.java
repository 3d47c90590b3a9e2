package ru.normevel.search;

/**
 * A search hit that is one torrent; the rating calculators rank these.
 */
public interface ITorrentsSearchResult {
    String getHash();

    void setHash(String hash);

    String getTorrent();

    int getPeersAsInt();

    int getSeedsAsInt();

    long getSizeAsLong();

    int getQuality();
}
