import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.db.DatabaseInitializer;
import net.dratenix.shape.data.helper.DbConnectionParameters;

/**
 * Creates the keyspace named by the argument through a connection to the system keyspace: the
 * driver refuses a URL whose keyspace does not exist yet. Run by scripts/cassandra.sh.
 */
public class CreateKeyspace {
    public static void main(String[] args) {
        // args[0] is read only after this connection is set up, so a missing argument fails later,
        // with ArrayIndexOutOfBoundsException.
        BackendPersistenceManager pm = new BackendPersistenceManager(new DbConnectionParameters.Builder()
                .setDriverClassName("com.github.adejanovski.cassandra.jdbc.CassandraDriver")
                .setJdbcUrl("jdbc:cassandra://localhost:9042/system")
                .build());
        // Only an upper-case "CREATE KEYSPACE" is rewritten; with IF NOT EXISTS a second run over
        // an existing keyspace succeeds instead of failing.
        pm.execute(new DatabaseInitializer(pm).createKeyspaceSimple(args[0]).replace("CREATE KEYSPACE", "CREATE KEYSPACE IF NOT EXISTS"));
        System.exit(0);
    }
}
