/*
 * Connection pool for the backend database, built on inherited pool fields. withParams records the
 * parameters and creates the single instance on its first call. That instance's constructor copies
 * the parameters into the inherited fields and calls init to open poolSize JDBC connections. Later
 * withParams calls replace the stored parameters but leave the existing pool unchanged.
 */
package net.dratenix.nojs.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;

import net.dratenix.shape.data.connection.AbstractDbConnectionManager;
import net.dratenix.shape.data.helper.DbConnectionParameters;

import org.apache.log4j.Logger;

/**
 * DB Connection pool
 * TODO parameterize pool size?
 */
public class BackendDbConnectionManager extends AbstractDbConnectionManager {

    static Logger log = Logger.getLogger("BackendDbConnectionManager");

    // Keep state in static property
    private static BackendDbConnectionManager instance;
    private static DbConnectionParameters staticParams;

    public static BackendDbConnectionManager withParams(DbConnectionParameters params) {
        staticParams = params;
        if (instance == null) {
            instance = new BackendDbConnectionManager(staticParams);
        }
        return instance;
    }


    // Fills the pool with poolSize connections
    protected void init() {
        connectionCounter = 0;
        connections = new ArrayList<Connection>();

        for (int i = 0; i < poolSize; i++) {
            Connection singleConn = null;
            try {
                // Loads the driver class named in the inherited field, while the URL, user and
                // password come from the static parameters.
                Class.forName(driverClassName);
                singleConn = DriverManager.getConnection(staticParams.jdbcUrl,
                        staticParams.user,
                        staticParams.password);
                connections.add(singleConn);

            }
            catch (Exception e) {
                // A connection that fails to open is printed and skipped, so the pool can end up
                // with fewer than poolSize connections.
                e.printStackTrace();
            }
        }

    }

    private BackendDbConnectionManager(DbConnectionParameters parameters) {
        jdbcUrl = parameters.jdbcUrl;
        driverClassName = parameters.driverClassName;
        databaseUser = parameters.user;
        databasePassword = parameters.password;

        init();
    }


}
