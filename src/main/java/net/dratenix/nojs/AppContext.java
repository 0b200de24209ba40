/*
 * Holds application-wide constants and static helpers. Class initialization builds the shared
 * Setup for the instance name "main", so the first use of any member reads that instance's JSON
 * config file and fails if it cannot be loaded. persistenceManager builds database connection
 * parameters from that Setup, and the two time helpers turn instants into text.
 */
package net.dratenix.nojs;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.dratenix.nojs.config.Setup;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.shape.data.api.Dialect;
import net.dratenix.shape.data.helper.DbConnectionParameters;
import net.dratenix.shape.iam.HttpUtil;

public class AppContext {

    public static final HttpUtil.ProxyType PROXY_TYPE = HttpUtil.ProxyType.HAPROXY;
    public static final String SESSION_COOKIE_NAME = "session-cookie";
    public static final String HONEYPOT_FIELD = "newemail";
    public static final String UNKNOWN_IP = "unknown";

    private static final String HOMEPAGE_STYLE = "kevweab";
    private static final String DOMAIN_NAME = "localhost";

    private static String instanceName = "main";
    /**
     * Runs during class initialization, so an IllegalStateException thrown by Setup here surfaces
     * as an ExceptionInInitializerError.
     */
    private static Setup setup = Setup.of(instanceName);

    private AppContext() {}

    public static Setup getSetup() {
        return setup;
    }

    public static String getStyle(){
        return HOMEPAGE_STYLE;
    }

    public static String getDomain(){
        return DOMAIN_NAME;
    }

    public static String instanceName() {
        return AppContext.instanceName;
    }

    /**
     * Creates a new BackendPersistenceManager on every call, using the Cassandra dialect and the
     * URL, user and password from the loaded config.
     */
    public static BackendPersistenceManager persistenceManager() {
        DbConnectionParameters.Builder builder = new DbConnectionParameters.Builder();
        DbConnectionParameters params = builder
                .setDialect(Dialect.CASSANDRA.name())
                .setDriverClassName("com.github.adejanovski.cassandra.jdbc.CassandraDriver")// TODO this should come from properties file
                .setPassword(AppContext.getSetup().databasePassword)
                .setUser(AppContext.getSetup().databaseUser)
                .setJdbcUrl(AppContext.getSetup().databaseConnectionUrl)
                .build();
        return new BackendPersistenceManager(params);
    }

    /**
     * Formats the date part only, in the JVM's default time zone, so the same instant can print as
     * a different day on hosts in different zones.
     */
    public static String formatInstant(Instant instant){
        DateTimeFormatter formatter = DateTimeFormatter
                .ofPattern("yyyy-MM-dd")
                .withZone(ZoneId.systemDefault());
        return formatter.format(instant);
    }

    public static String epochString() {
        return String.valueOf(Instant.now().toEpochMilli());
    }
}
