/*
 * Reads project records (name, description, download link) from the kevwe_backend.project table
 * through the shared persistence manager. getByName and getById build a SQL string with the
 * argument passed through escapeSql and return the first matching row, or null. listAll returns
 * the id of every project. The service is a singleton whose Setup comes from the current instance
 * name.
 */
package net.dratenix.nojs.services;

import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.cache.SelfExpiringHashMap;
import net.dratenix.nojs.cache.SelfExpiringMap;
import net.dratenix.nojs.config.Setup;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.shape.data.api.IDto;

public class ProjectService {

    /**
     * 1000 * 60 * 60 * 2 = 7,200,000 ms, which is two hours.
     */
    private static final long CACHE_EXPIRY_MILLIS = 1000 * 60 * 60 * 2;
    /*
     *Cache initial capacity.
     */
    private static final int CACHE_INITIAL_CAPACITY = 10;
    /**
     * Static initializers run in textual order, so this field is set before the constructor for
     * INSTANCE runs.
     */
    private static BackendPersistenceManager persistenceManager = AppContext.persistenceManager();
    public static final ProjectService INSTANCE = new ProjectService(Setup.of(AppContext.instanceName()));

    private final Setup setup;

    private SelfExpiringMap<String, Object> cache = new SelfExpiringHashMap<>(CACHE_EXPIRY_MILLIS, CACHE_INITIAL_CAPACITY);

    private ProjectService(Setup setup) {
        this.setup = setup;
    }

	public IDto getByName(String name) {
		String sql = String.format("select name, description, download_link from %s where name = '%s'", "kevwe_backend.project", escapeSql(name));
        // Prints the full query to standard output on every name lookup.
        System.out.println(sql);
		List<IDto> queryResult = persistenceManager.query(sql);

		// When several rows share the name, only the first is used; an empty result gives null.
		return queryResult.size() > 0 ? queryResult.get(0) : null;
	}

    public IDto getById(String idProject) {
        String sql = String.format("select name, description, download_link from %s where id = '%s'", "kevwe_backend.project", escapeSql(idProject));
        List<IDto> queryResult = persistenceManager.query(sql);

        return queryResult.size() > 0 ? queryResult.get(0) : null;
    }


    @SuppressWarnings("unchecked")
	public List<IDto> listAll() {
        String sql = String.format("select id from %s", "kevwe_backend.project");
        return persistenceManager.query(sql);
    }

    // Doubles single quotes so the value stays inside its SQL string literal.
    private static String escapeSql(String value) {
        // For example, it's becomes it''s; null passes through, and String.format then writes the
        // text null into the query.
        return value == null ? null : value.replace("'", "''");
    }
}
