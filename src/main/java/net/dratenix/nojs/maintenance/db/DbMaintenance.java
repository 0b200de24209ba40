/*
 * Removes a user by nickname from shp_user, together with the first of that user's shp_account
 * rows. purgeAccountsForNickname looks the user up and deletes the account by its full key of
 * user, role and usergroup. It then deletes the user rows by nickname.
 */
package net.dratenix.nojs.maintenance.db;

import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.shape.data.api.IDto;

import org.apache.log4j.Logger;

public class DbMaintenance {

    private static Logger log = Logger.getLogger("DbMaintenance");

    public static DbMaintenance INSTANCE = new DbMaintenance();
    private static BackendPersistenceManager pm;

    private DbMaintenance() {
        pm = AppContext.persistenceManager();
    }

    public void purgeAccountsForNickname(String nickname) {
        List<IDto> user = pm.query("select id as id_user from shp_user where nickname='%s'", nickname);
        // An unknown nickname leaves both tables untouched.
        if (user.isEmpty()) {
            return;
        }
        System.out.println(user.get(0).get("id_user"));

        List<IDto> account = pm.query("select id_user, id_role,id_usergroup  from shp_account where id_user='%s'", user.get(0).get("id_user"));

        // With no account rows, get(0) throws and the catch absorbs it, so the user row is still
        // deleted. When there are several accounts, only the first is removed.
        try {
            pm.execute("delete from shp_account where id_user='%s' and id_role='%s' and id_usergroup='%s';", account.get(0).get("id_user"), account.get(0).get("id_role"), account.get(0).get("id_usergroup"));
        } catch (Exception e) {}

        pm.execute("delete from shp_user where nickname='%s'", nickname);
    }


    public static void main(String [] args) {
        INSTANCE.purgeAccountsForNickname("jdoe@mail.example");
    }
}
