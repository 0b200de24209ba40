package net.dratenix.nojs;

/**
 * This class contains constants for all the table names used in the application.
 *
 * Note: use uppercase.
 *
 * Note: all tables are prefixed by <code>prefix</code>
 */
public class AppTables {

    /**
     * Keyspace-qualified, so table names include the keyspace and a dot.
     */
    private static final String prefix = "kevwe_backend.";

    public static final String PROJECT = prefix + "project";

}
