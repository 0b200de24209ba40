/*
 * Looks up a host name in oc_domain with a bound query and keeps the id and description of the
 * first matching row as final fields. When no row matches, or the query fails and gives an empty
 * list, both fields are null.
 */
package net.dratenix.nojs.utils;

import java.util.Collections;
import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.shape.data.api.IDto;

/**
 * The oc_domain row of a host name; id and description stay null for an unknown host.
 */
public class Domain {

    private static BackendPersistenceManager pm = AppContext.persistenceManager();

    public final String id;
    public final String description;

    private Domain(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public static Domain of(String hostname) {
        List<IDto> rows = pm.query("select id, description from oc_domain where name = ?", Collections.singletonList(hostname));
        // If several rows share the name, only the first is used.
        return rows.isEmpty() ? new Domain(null, null) : new Domain(rows.get(0).get("id"), rows.get(0).get("description"));
    }
}
