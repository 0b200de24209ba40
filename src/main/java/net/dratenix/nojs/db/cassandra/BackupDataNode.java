/*
 * Dumps every table of the nojs keyspace to CSV files in a dated archive directory under the
 * user's home. main creates the directory, reads the keyspace's table names from the system
 * schema, then sends one COPY command per table through the shared persistence manager.
 * ARCHIVE_DIR is fixed once at class load, so every file of one run lands in the same directory.
 */
package net.dratenix.nojs.db.cassandra;

import java.io.File;
import java.time.Instant;
import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.api.IDto;

import org.apache.log4j.Logger;

public class BackupDataNode {

    private static Logger log = Logger.getLogger("BackupDataNode");
    private static BackendPersistenceManager pm = AppContext.persistenceManager();

    /**
     * Computed once when the class loads, from HOME and the bizDate of that instant; createDir and
     * dumpTables both read it, so all dumps of a run share it.
     */
    private static final String ARCHIVE_DIR = System.getenv("HOME") + "/archive/" + TimeUtils.bizDate(Instant.now());

    public static void main(String [] args) {

        /*
         - generate a dir-name for the dump: $HOME/archive/<bizDate>
         - query system-db to retrieve all table names of the keyspace
         - iterates tables list, and dump each table into $HOME/archive/<bizDate>/$table.csv
        */

        createDir(ARCHIVE_DIR);
        List<IDto> list = pm.query("SELECT table_name FROM system_schema.tables WHERE keyspace_name ='%s'", "nojs");
        dumpTables("nojs", list);


    }

    private static void createDir(String archiveDir) {
        File archive = new File(archiveDir);

        // mkdirs also creates any missing parent, such as the archive folder; an existing
        // directory is left as it is.
        if(!archive.isDirectory()) {
            log.debug("Create dir: " + archiveDir);
            archive.mkdirs();
        }
    }

    private static void dumpTables(String keyspace, List<IDto> list) {
        for(IDto dto: list) {
            String table = dto.get("table_name");
            log.debug("table: " + table);
            // Example: table users gives COPY nojs.users to '<ARCHIVE_DIR>/users.csv', one file
            // per table, named after it.
            String command = String.format("COPY %s.%s to '%s/%s.csv'", keyspace, table, ARCHIVE_DIR, table);
            log.debug("Command:" + command);
            pm.execute(command);
        }
    }

}
