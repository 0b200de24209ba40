/*
 * Indexes keywords against tagged content. For each keyword it finds or creates an oc_keyword row,
 * and can clear that keyword's existing oc_content_index rows. It then scans every content
 * carrying the given tag and inserts an index row wherever the decoded text contains the keyword.
 * The array overload only loops over the single-keyword one.
 */
package net.dratenix.nojs.job.index;

import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.shape.data.api.IDto;

import org.apache.log4j.Logger;

public class KeywordManager {

    private static Logger log = Logger.getLogger("KeywordManager");

    public static KeywordManager INSTANCE = new KeywordManager();
    private static BackendPersistenceManager pm;

    private KeywordManager() {
        // Assigns the static pm, so pm is set as soon as INSTANCE is built during class
        // initialization.
        pm = AppContext.persistenceManager();
    }

    public void indexKeyword(String tag, String [] keywords, boolean delete) {

        for(String s : keywords) {
            indexKeyword(tag, s, delete);
        }

    }

    public void indexKeyword(String tag, String  keyword, boolean delete) {
        // first I need the id_keyword. If it doesn't exists, it must be created, else i need to get the id
        // with tag, and foreach content_id create a oc_content_index record

        String id_keyword;
        // A keyword not found gets a fresh random UUID and a row whose description equals its
        // code. Nothing needs deleting for it, because no index row can reference a new id.
        List<IDto> ids = pm.query("select id from oc_keyword where code='%s'", keyword);
        if(ids.isEmpty()) {
            id_keyword = UUID.randomUUID().toString();
            pm.execute("insert into oc_keyword(id,code,description) values('%s','%s','%s')", id_keyword, keyword, keyword);
        } else {
            // When several oc_keyword rows share this code, new index rows use only the first id,
            // but the deletion below walks every matching id.
            id_keyword = ids.get(0).get("id");
            if(delete) {
                for (IDto d : ids) {
                    // Selects by id_keyword alone, so the delete removes this keyword's index rows
                    // under every tag, not only the tag being processed.
                    List<IDto> rows = pm.query("select id from oc_content_index where id_keyword='%s'", d.get("id"));

                    if (!rows.isEmpty()) {
                        for (IDto r : rows) {
                            pm.execute("delete from oc_content_index where id='%s'", r.get("id"));
                        }
                    }
                }
            }
        }


        // retrieve by tag all content_ids and process the keyword
        // NB: content base64 encoded => must be decoded
        List<IDto> tags = pm.query("select id_content from oc_tag where tag='%s'", tag);
        if(!tags.isEmpty()) {
            System.out.println("tags NOT EMPTY");
            for (IDto t : tags) {
                List<IDto> contents = pm.query("select * from oc_content where id='%s'", t.get("id_content"));
                if (!contents.isEmpty()) {
                    System.out.println("contents NOT EMPTY");
                    String b64Content = contents.get(0).get("content");
                    // Decoded with the platform default charset. The match is a case-insensitive
                    // substring test, so "api" also matches inside "rapid".
                    String txtContent = new String(Base64.getDecoder().decode(b64Content));
                    if (txtContent.toLowerCase().contains(keyword.toLowerCase())) {
                        // Nothing checks for an existing row, so indexing a tag again without
                        // delete adds another index row, each with its own UUID.
                        pm.execute("insert into oc_content_index (id,id_content,id_keyword,tag) values('%s','%s','%s','%s')",
                                UUID.randomUUID().toString(), t.get("id_content"), id_keyword, tag);

                    }
                }
            }
        }



    }

    public static void main(String [] args) {
        String[] topics = {
                "linux",
                "programming",
                "java",
                "arduino",
                "python",
                "cassandra",
                "api",
                "backend",
                "certificate",
                "x509",
                "cryptography",
                "security",
                "vpn",
                "privacy",
                "gdpr",
                "machine learning",
                "distributed systems",
                "golang",
                "git"
        };

        // The blog pass first clears each keyword's rows across all tags; the weekly pass then
        // only inserts, so swapping the two calls would leave no weekly rows.
        INSTANCE.indexKeyword("blog", topics, true);
        INSTANCE.indexKeyword("weekly", topics, false);
    }
}
