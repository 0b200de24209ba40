/*
 * Creates the backend persistence manager once, when constructed, from the database settings in
 * Setup. The connection parameters always use the Cassandra dialect and a Cassandra JDBC driver,
 * with the user, password and URL taken from Setup.
 */
package net.dratenix.nojs.server;

import net.dratenix.nojs.config.Setup;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.shape.data.api.Dialect;
import net.dratenix.shape.data.helper.DbConnectionParameters;

public class ServerContext {

    /**
     * Set once in the constructor and final, so one ServerContext keeps one manager for its
     * lifetime.
     */
    public final BackendPersistenceManager persistenceManager;

    public ServerContext(Setup setup) {
        this.persistenceManager = initializePersistenceManager(setup);
    }

    private BackendPersistenceManager createCassandraPersistenceManager(Setup setup, DbConnectionParameters.Builder builder) {
        DbConnectionParameters params = builder
                .setDialect(Dialect.CASSANDRA.name())
                .setDriverClassName("com.github.adejanovski.cassandra.jdbc.CassandraDriver")
                .setPassword(setup.databasePassword)
                .setUser(setup.databaseUser)
                .setJdbcUrl(setup.databaseConnectionUrl)
                .build();
        return new BackendPersistenceManager(params);
    }

    /**
     * Public and not cached: each call builds a fresh builder and returns a new manager.
     */
    public BackendPersistenceManager initializePersistenceManager(Setup setup) {
        DbConnectionParameters.Builder builder = new DbConnectionParameters.Builder();
        return createCassandraPersistenceManager(setup, builder);
    }
}
