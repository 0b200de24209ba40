/*
 * Maps a request to an account through the client certificate common name. HttpUtil extracts the
 * CN according to AppContext.PROXY_TYPE, resolveCN looks the CN up in the account table, and
 * populateAccount accepts the row only if it is active and carries all four ids. Each call queries
 * the database afresh, and every failure along the way collapses to null.
 */
package net.dratenix.shape.iam.middleware;

import jakarta.servlet.http.HttpServletRequest;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.HttpUtil;
import net.dratenix.shape.iam.ShapeConstants;

// Extracts and resolves the Account for an api context using CN authentication
public class ApiAuth {

    /**
     * Shared by all calls and fetched once when the class loads.
     */
    private static BackendPersistenceManager pm = AppContext.persistenceManager();

    private ApiAuth() {}

    public static String accountId(HttpServletRequest request) {
        return fromCommonName(request);
    }
    
    public static boolean isLogged(HttpServletRequest request) {

        return null != fromCommonName(request);
    }

    /**
     * When resolveCN returns null, reading account.id throws a NullPointerException, which the
     * catch turns into null. Header extraction errors are handled the same way.
     */
    public static String fromCommonName(HttpServletRequest request) {
        try {
            String commonName = HttpUtil.getCommonNameFromHeaders(request, AppContext.PROXY_TYPE);
            Account account = resolveCN(commonName);
            return account.id;
        } catch (Exception e) {
            return null;
        }
    }

    public static Account resolveCN(String cn) {
        Account account = null;

        // Only the first matching row is read; no match, a null cn or any query error leaves
        // account null.
        try {
            // single quotes are doubled so the CN cannot break out of the SQL literal
            IDto accountRecord = pm.query(String.format("select id as id_account, id_user, id_usergroup, id_role, active from %s where cn='%s'", ShapeConstants.ACCOUNT_TABLE, cn.replace("'", "''"))).get(0);
            account = populateAccount(accountRecord);
        } catch (Exception e) {
            account = null;
        }
        return account;
    }

    private static Account populateAccount(IDto accountRecord) {
        String id_account = accountRecord.get("id_account");
        String id_user = accountRecord.get("id_user");
        String id_usergroup = accountRecord.get("id_usergroup");
        String id_role = accountRecord.get("id_role");
        String active = accountRecord.get("active");
        // Only the exact string 1 counts as active. Anything else, including null, records an
        // account:disabled telemetry event and rejects the row before the id checks run.
        if (!"1".equals(active)) {
            Telemetry.INSTANCE.event("account:disabled", id_account);
            return null;
        }
        // All four ids must be non-null and non-empty; otherwise null is returned with no
        // telemetry.
        if (null != id_account &&!id_account.isEmpty() && null != id_user && !id_user.isEmpty() && null != id_usergroup && !id_usergroup.isEmpty()
                && null != id_role && !id_role.isEmpty()) {
            return new Account(id_account, id_user, id_usergroup, id_role);
        } else {
            return null;
        }
    }

}
