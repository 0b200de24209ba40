/*
 * Creates the Cassandra schema and the first user from SQL files bundled as classpath resources.
 * initializeSchema runs the schema scripts in a fixed order and then the provisioning script. The
 * provisioning statements are templates filled with fresh UUIDs, the first user's details and a
 * hashed password. Every script is read whole, split on semicolons and sent statement by statement
 * through the shared BackendPersistenceManager. createKeyspaceSimple only builds keyspace SQL text
 * and runs nothing.
 */
package net.dratenix.nojs.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dratenix.nojs.Template;
import net.dratenix.nojs.config.Setup;
import net.dratenix.shape.data.api.Dialect;
import net.dratenix.shape.data.helper.DbConnectionParameters;
import net.dratenix.shape.iam.PasswordService;

/**
 * TODO adapt it to be used with Postgres too
 */
public class DatabaseInitializer {
    /**
     * Set once by either constructor and used for every statement this class executes.
     */
    private final BackendPersistenceManager pm;
    private static final String SCHEMA_SHAPE = "/embedded/shape-cassandra.sql";
    private static final String SCHEMA_PATH_PROJECT = "/embedded/project.sql";
    private static final String SCHEMA_OPEN_CONTENT = "/embedded/open-content.sql";
    private static final String SCHEMA_TELEMETRY = "/embedded/telemetry.sql";
    private static final String SCHEMA_GALLERY = "/embedded/gallery.sql";
    private static final String SCHEMA_FEEDS = "/embedded/feeds.sql";
    private static final String PROVISIONING_CASSANDRA = "/embedded/cassandra.provisioning-shape.sql";

    /***** PROVISIONING CONFIGURATION, UPDATE HERE ****/
    private static final String FIRST_USER_NAME = "Jane";
    private static final String FIRST_USER_SURNAME = "Doe";
    private static final String FIRST_USER_NICKNAME = "jane.doe";
    private static final String FIRST_USER_TOK = "<ACCOUNT_TOKEN>";
    private static final String FIRST_USER_EMAIL = "jane@mail.example";
    private static final String FIRST_USER_PASSWORD = "<FIRST_USER_PASSWORD>";
    /**********************************************/

    public DatabaseInitializer(Setup setup) {
        DbConnectionParameters.Builder builder = new DbConnectionParameters.Builder();
        pm = createPersistenceManager(setup, builder);
    }

    private BackendPersistenceManager createPersistenceManager(Setup setup, DbConnectionParameters.Builder builder) {
        DbConnectionParameters params = builder
                .setDialect(Dialect.CASSANDRA.name())
                .setDriverClassName("com.github.adejanovski.cassandra.jdbc.CassandraDriver")// TODO this should come from properties file
                .setPassword(setup.databasePassword)
                .setUser(setup.databaseUser)
                .setJdbcUrl(setup.databaseConnectionUrl)
                .build();
        return new BackendPersistenceManager(params);
    }

    /***************************************************************************************
     *
     *      PROVISIONING
     *
     **************************************************************************************/

    private Map configProvisioning() {
        // Each key is substituted wherever a provisioning statement contains it as $__key__; for
        // example, $__shape:user:id__ becomes a new random UUID.
        Map<String, String> params = new HashMap<>();

        params.put("shape:usergroup:id", uniqueId());

        params.put("shape:role:id", uniqueId());

        params.put("shape:user:id", uniqueId());
        params.put("shape:user:name", FIRST_USER_NAME);
        params.put("shape:user:surname", FIRST_USER_SURNAME);
        params.put("shape:user:nickname", FIRST_USER_NICKNAME);
        params.put("shape:user:email", FIRST_USER_EMAIL);
        try {
            // Stores the derived hash instead of the plain password; any failure here stops
            // provisioning before a single statement runs.
            String password = PasswordService.INSTANCE.passwordBasedKeyDerivationFunction(FIRST_USER_PASSWORD);
            params.put("shape:user:password", password);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot hash password");
        }

        params.put("shape:account:id", uniqueId());
        params.put("shape:account:token", FIRST_USER_TOK);

        return params;
    }

    private void provisionCassandra(Map params) {
        // Every statement is rendered with the same map, so a value such as the user id is
        // identical wherever it appears across the statements.
        for (String templateString: loadResourceFileIntoList(PROVISIONING_CASSANDRA)) {
            Template template = Template.from(templateString);
            String sql = template.render(params);
            // Log the unrendered statement so credentials stay out of the output
            System.out.printf("EXECUTE: [%s]\n", templateString);
            pm.execute(sql); // TODO verify result
        }
    }

    /***************************************************************************************
     *
     *      END OF SPECIFIC CONFIG
     *
     **************************************************************************************/


    private static String uniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Provisioning runs after all schema scripts, so the tables those scripts create exist before
     * rows are written; each call also generates new UUIDs.
     */
    public void initializeSchema() {
        executeAll(SCHEMA_SHAPE);
        executeAll(SCHEMA_PATH_PROJECT);
        executeAll(SCHEMA_OPEN_CONTENT);
        executeAll(SCHEMA_TELEMETRY);
        executeAll(SCHEMA_GALLERY);
        executeAll(SCHEMA_FEEDS);
        provisionCassandra(configProvisioning());
    }

    private void executeAll(String path) {
        // Statements are split purely on ';', so each piece is sent as is, including the
        // surrounding newlines.
        for (String query: loadResourceFileIntoList(path)) {
            System.out.printf("EXECUTE: [%s]\n", query);
            pm.execute(query); // TODO verify result
        }
    }

    private String loadResourceFileIntoString(String path) {
        // The leading-slash path resolves from the classpath root, and lines are rejoined with the
        // platform line separator; a missing resource yields null, and the InputStreamReader
        // constructor then throws NullPointerException.
        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(path)))) {
            return buffer.lines().collect(Collectors.joining(System.getProperty("line.separator")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String[] loadResourceFileIntoList(String path) {
        return loadResourceFileIntoString(path).split(";");
    }

    /**
     * Uses an existing persistence manager instead of building one from Setup.
     */
    public DatabaseInitializer(BackendPersistenceManager pm) {
        this.pm = pm;
    }

    private String keyspaceSql(String keyspaceName, String strategyClass, int replicationFactor) {
        // For example, createKeyspaceSimple("shop") yields CREATE KEYSPACE shop WITH replication =
        // {'class':'SimpleStrategy', 'replication_factor' : 1};.
        return String.format("CREATE KEYSPACE %s WITH replication = {'class':'%s', 'replication_factor' : %d};",
                keyspaceName, strategyClass, replicationFactor);
    }

    public String createKeyspaceSimple(String keyspaceName) {
        return keyspaceSql(keyspaceName, "SimpleStrategy", 1);
    }

}
