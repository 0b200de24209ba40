/*
 * Keeps, for each tag, the last row id of each fetched page so that the following page can start
 * after it. of hands out one shared instance per tag, created on first use. insertPage records an
 * id by page index, getPageId reads it back, and reset clears them all.
 */
package net.dratenix.nojs.db.cassandra;

import java.util.HashMap;
import java.util.Map;

public class CassandraPagesCache {

    private Map<Integer, String> pagesId = new HashMap<>(); // cached Pages-id as tokens
    private final String tag;

    private static final Map<String, CassandraPagesCache> instancesMap = new HashMap<>();

    private CassandraPagesCache(String tag) {
        this.tag = tag;
    }


    public static CassandraPagesCache of(String tag) {
        return instancesMap.computeIfAbsent(tag, (k) -> new CassandraPagesCache(tag));
    }


    /**
     * Returns null for a page that was never inserted or that reset has dropped.
     */
    public String getPageId(int pos) {
        return pagesId.get(pos);
    }

    public void insertPage(int index, String id) {
        pagesId.put(index, id);
    }


    public void reset() {
        pagesId = new HashMap<>();
    }

    public int cachedPages() {
        return pagesId.size();
    }



}
