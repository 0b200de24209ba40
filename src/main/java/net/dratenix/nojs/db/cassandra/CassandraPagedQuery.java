package net.dratenix.nojs.db.cassandra;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.shape.data.api.IDto;

/**
 * This class provide paged queries for Cassandra
 * by using a cache-like solution.
 * CassandraPagedQuery is singleton, and a different cache instance is related to an hashtag.
 */
public class CassandraPagedQuery {

    private static final int RESULTS_PER_PAGE = 10;

    public static final CassandraPagedQuery INSTANCE = new CassandraPagedQuery();
    private BackendPersistenceManager pm = AppContext.persistenceManager();

    private CassandraPagedQuery() {

    }

    /**
     * Page 0 reads from the start of the tag; page n continues after the last id stored for page
     * n-1 in this tag's cache, so pages must be requested in order the first time.
     */
    public Hashtable playlist(String domainName, String idAccount, String tag, Integer page) {
        /**
         * query(DML) must be with token-predicate in where clause. We cache pageId to do this.
         *
         * if 0 one page:
         *      we call the DML with limit of RESULTS_PER_PAGE
         *  else if page >0:
         *      we get the i-1 cached pageId and re-execute the DML.
         *      if i-1 pageId is not-existing returns null (no playlist retrieved)
         *
         *  Every page MUST be cached at first query, otherwise it will be missing
         *  the first time user will ask for the next page.
         *
         */

        Hashtable<String, Object> playlist = new Hashtable<>();

        String id_domain = getIdDomainByNameOrNull(domainName);
        // An unknown domain gives an empty playlist, unlike a missing previous page, which gives
        // null.
        if (null == id_domain) return playlist;

        CassandraPagesCache cache = CassandraPagesCache.of(tag);

        String cql;
        if (0 == page) {
            cql = String.format("select id, id_content, id_domain, code as code from oc_tag where tag='%s' limit %s", escape(tag), RESULTS_PER_PAGE);
        } else { // look-up in the cache for the end-id of the page-1
            // Asking for page 3 before page 2 was ever served finds no entry and returns null.
            String previousId = cache.getPageId(page-1);
            if (null == previousId) return null;

            // Rows are ordered by token(id), not by id, so continuing after a page compares
            // tokens.
            cql = String.format("select id, id_content, id_domain, code as code from oc_tag where tag='%s' and token(id) > token('%s') limit %s", escape(tag), escape(previousId), RESULTS_PER_PAGE);
        }

        List<IDto> pageData = pm.query(cql);

        // The last row's id becomes the start point for the next page; an empty page caches none.
        if (!pageData.isEmpty()) {
            String lastId = pageData.get(pageData.size()-1).get("id");
            cache.insertPage(page, lastId);
        }

        ArrayList<Object> recordsList = new ArrayList<>();
        for(IDto dto: pageData) {
            // Rows of other domains are dropped after the limit, so a page can hold fewer than
            // RESULTS_PER_PAGE entries.
            if(id_domain.equals(dto.get("id_domain"))) { // for the paged-result i'll add only title if contains domainname
                String id_content = dto.get("id_content").toString();
                String code = dto.get("code").toString();

                Hashtable<String,String> r = new Hashtable<String,String>();
                String selectTitle = String.format("select title as title, pubdate from oc_content where id ='%s'", escape(id_content));
                List<IDto> recordList = pm.query(selectTitle,"");
                // Content with no title row or with several rows is skipped.
                if(recordList.size() == 1) {
                    IDto iDto = pm.query(selectTitle).get(0);
                    r.put("title", iDto.get("title"));
                    r.put("pubdate", iDto.get("pubdate"));
                    r.put("id", code);
                    r.put("tag", tag);

                    recordsList.add(r);
                }

            } // end-if contains domain-name
        } // end-foreach page result

        playlist.put("id", "playlist");
        playlist.put("playlist", recordsList);

        return playlist;

    }

    /**
     * Any failure, including no matching domain, is turned into null.
     */
    private String getIdDomainByNameOrNull(String domainName) {
        try {
            String selectDomainId = String.format("select id as id_domain from oc_domain where name='%s'", escape(domainName));
            return pm.query(selectDomainId).get(0).get("id_domain").toString();
        } catch (Exception e) {
            return null;
        }
    }

    // doubles single quotes so a value cannot close the CQL string literal
    private static String escape(String value) {
        return null == value ? null : value.replace("'", "''");
    }


}
