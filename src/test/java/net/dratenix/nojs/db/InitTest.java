/*
 * Checks what the program's init command leaves in the database. It looks for the expected tables
 * in the nojs keyspace, one project table in a second keyspace and two routes for the localhost
 * domain. It also checks for a first user whose password matches and who holds a self-provisioning
 * account. Finally it checks that the client certificate name RunningProgram sends resolves to
 * that same account.
 */
package net.dratenix.nojs.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.RunningProgram;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.LoginService;
import net.dratenix.shape.iam.middleware.ApiAuth;
import net.dratenix.shape.iam.model.LoginUser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InitTest {

    @BeforeAll
    static void init() throws Exception {
        RunningProgram.initialized();
    }

    @Test
    void initCreatesTheTablesAndTheFirstUser() {
        // Table names come from the system_schema.tables catalog, with the keyspace bound as a
        // parameter.
        List<String> tables = AppContext.persistenceManager()
                .query("SELECT table_name FROM system_schema.tables WHERE keyspace_name =?", List.of("nojs"))
                .stream().map(dto -> dto.get("table_name")).collect(Collectors.toList());
        for (String table : new String[] {"shp_user", "shp_account", "shp_session", "oc_content", "oc_tag", "request_log", "gal_upload", "crm_survey"}) {
            assertTrue(tables.contains(table), table);
        }
        assertEquals(1, AppContext.persistenceManager()
                .query("SELECT table_name FROM system_schema.tables WHERE keyspace_name =? and table_name=?", List.of("kevwe_backend", "project")).size());
        assertEquals(2, AppContext.persistenceManager().query("select id from oc_route where id_domain=?", List.of("domain-localhost")).size());

        LoginUser jane = LoginService.INSTANCE.retrieveUser("jane.doe");
        assertTrue(LoginService.INSTANCE.passwordMatch("<FIRST_USER_PASSWORD>", jane));
        Account account = LoginService.INSTANCE.getAccount(jane.id, "role-self-provisioning", "localhost");
        assertNotNull(account);
        // The API tests send this name in their header, so they act as this account.
        assertEquals(account.id, ApiAuth.resolveCN(RunningProgram.CN).id);
    }
}
