/*
 * Exercises the persistence manager on the initialized database. A keyword row is inserted from a
 * table-bound Dto, read back through the query variants, counted, updated and deleted by a Wheres
 * map, and failing statements are checked for how they are reported. Each test uses a fresh UUID
 * as id, so rows from earlier runs do not interfere.
 */
package net.dratenix.nojs.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.RunningProgram;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.dto.Dto;
import net.dratenix.shape.data.dto.Wheres;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackendPersistenceManagerTest {

    private final BackendPersistenceManager pm = AppContext.persistenceManager();

    @BeforeAll
    static void init() throws Exception {
        RunningProgram.initialized();
    }

    private Dto keyword(String id, String code) {
        Dto dto = Dto.of("oc_keyword");
        dto.put("id", id);
        dto.put("code", code);
        // The apostrophe would break SQL built by text formatting, so this value shows that insert
        // binds it.
        dto.put("description", "it's bound, not formatted");
        return dto;
    }

    @Test
    void insertBindsValuesAndQueryKeysRowsByColumnLabel() {
        String id = UUID.randomUUID().toString();
        pm.insert(keyword(id, "bound"));

        // With an extra argument the SQL is a format string whose %s takes the id, and rows are
        // keyed by column label, so the alias id_keyword is the key.
        List<IDto> formatted = pm.query("select id as id_keyword, description from oc_keyword where id='%s'", id);
        assertEquals(1, formatted.size());
        assertEquals(id, formatted.get(0).get("id_keyword"));
        assertEquals("it's bound, not formatted", formatted.get(0).get("description"));

        // SQL with no placeholder still runs as written when the one extra argument is empty.
        List<IDto> finished = pm.query("select code from oc_keyword where id='" + id + "'", "");
        assertEquals("bound", finished.get(0).get("code"));

        Wheres byId = new Wheres();
        byId.put("id", id);
        assertEquals(1, pm.selectCount(Dto.of("oc_keyword"), byId));
    }

    @Test
    void updateAndDeleteGoByTheWheres() {
        String id = UUID.randomUUID().toString();
        pm.insert(keyword(id, "before"));
        Wheres byId = new Wheres();
        byId.put("id", id);

        Dto change = Dto.of("oc_keyword");
        change.put("code", "after");
        pm.update(change, byId);
        assertEquals("after", pm.query("select code from oc_keyword where id='%s'", id).get(0).get("code"));

        pm.delete(Dto.of("oc_keyword"), byId);
        assertTrue(pm.query("select code from oc_keyword where id='%s'", id).isEmpty());
    }

    @Test
    void aFailingStatementIsReportedNotThrown() {
        // Errors come back as an empty list from query and as -1 from execute.
        assertTrue(pm.query("select nothing from no_such_table").isEmpty());
        assertEquals(-1, pm.execute("update no_such_table set a='%s'", "b"));
    }
}
