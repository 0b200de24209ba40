/*
 * Keeps login sessions as key/value rows in the session table, one row per attribute, tied to the
 * session cookie. storeSession writes four rows. Three go through insertValue with the cookie in
 * session_cookie. The account id row from insertIdAccount holds the cookie in session_key and the
 * account id in session_value. deleteSession and deleteSessionForAccount rely on this split layout
 * to find both kinds of row, and caller-supplied strings pass through quote before entering SQL.
 */
package net.dratenix.shape.iam;

import java.util.List;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.helper.StrictCheck;

import org.apache.log4j.Logger;

public class SessionService {

    public static final SessionService INSTANCE = new SessionService();
    private BackendPersistenceManager pm = AppContext.persistenceManager();
    private static Logger log = Logger.getLogger("SessionService");

    private SessionService() {

    }

    public void storeSession(Account account, String sessionId) {

        insertIdAccount(sessionId, account.id);
        insertValue(sessionId, "id_role", account.idRole);
        insertValue(sessionId, "id_user", account.idUser);
        insertValue(sessionId, "id_usergroup", account.idUsergroup);

    }

    /**
     * Returns every matching row, possibly none or several, since inserts never replace an
     * existing key.
     */
    public List<IDto> getValueFromSession(String cookieId, String key) {
        String query = String.format("select id,session_key,session_value,created,updated from %s where session_cookie='%s' and session_key='%s'", ShapeConstants.SESSION_TABLE, quote(cookieId), quote(key));
        return pm.query(query);
    }

    public void deleteSessionForAccount(String idAccount) {
        // Any exception from the check, the lookup or the deletion is caught and ignored, so
        // callers get no signal of failure.
        try {
            StrictCheck.isNotEmpty(idAccount);
            // Finds cookies through the insertIdAccount rows, whose session_key is the cookie and
            // whose session_value is the account id.
            String cookieQuery = String.format("select session_key as cookie from %s where session_value='%s'", ShapeConstants.SESSION_TABLE, quote(idAccount));
            System.out.println(cookieQuery);
            List<IDto> cookieResult = pm.query(cookieQuery);
            for (IDto dto : cookieResult) {
                String cookieId = dto.get("cookie");
                if (null != cookieId) {
                    deleteSession(cookieId);
                }
            }
        } catch (Exception e) {

        }


    }

    public void deleteSession(String cookieId) {

        // The first pass removes rows written by insertValue, found by session_cookie and deleted
        // one by one by id.
        String listIdQuery = String.format("select id from %s where session_cookie='%s'", ShapeConstants.SESSION_TABLE, quote(cookieId));
        for (IDto dto : pm.query(listIdQuery)) {
            String query = String.format("delete from %s where id ='%s'", ShapeConstants.SESSION_TABLE, dto.get("id"));
            pm.execute(query);
        }

        // The second pass removes the insertIdAccount row, which stores the cookie in session_key.
        // Here the table name and value are handed to pm.query as format arguments.
        List<IDto> dtoList = pm.query("select id from %s where session_key='%s'", ShapeConstants.SESSION_TABLE, quote(cookieId));
        for (IDto dto : dtoList) {
            pm.execute("delete from %s where id='%s'", ShapeConstants.SESSION_TABLE, dto.get("id"));
        }
    }

    private void insertValue(String cookieId, String key, String value) {
        // Each call inserts a new row with a fresh UUID, so writing the same key twice leaves two
        // rows. A null value stays null after quote, and String.format renders it as the text null
        // inside the quotes.
        String id = UUID.randomUUID().toString();
        String sql = String.format("insert into %s (id,session_cookie,session_key,session_value,created,updated) values('%s','%s','%s','%s','%s','%s')", ShapeConstants.SESSION_TABLE, id, quote(cookieId), quote(key), quote(value), "" + TimeUtils.epochString(), "" + TimeUtils.epochString());
        log.debug(sql);
        pm.execute(sql);
    }

    public void insertIdAccount(String cookieId, String id_account) {
        String id = UUID.randomUUID().toString();
        // session_cookie is left out, so this row is found only through session_key. created and
        // updated both get the current epoch string.
        String sql = String.format("insert into %s (id,session_key,session_value,created,updated) values('%s','%s','%s','%s','%s')", ShapeConstants.SESSION_TABLE, id, quote(cookieId), quote(id_account), "" + TimeUtils.epochString(), "" + TimeUtils.epochString());
        log.debug(sql);
        pm.execute(sql);
    }

    // single quotes are doubled so the value cannot break out of the SQL literal
    private static String quote(String value) {
        return null == value ? null : value.replace("'", "''");
    }
}
