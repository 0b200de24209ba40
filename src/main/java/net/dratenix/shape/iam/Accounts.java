/*
 * Finds the account that links a user to a named role, reading the role and account tables through
 * the persistence manager held by the single INSTANCE. A lookup first turns the role name into its
 * id, then scans the user's account rows for that id and converts the first match. That match is
 * returned only when it is active and fully populated, and any failure along the way yields null.
 */
package net.dratenix.shape.iam;

import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.api.IPersistenceManager;

import org.apache.log4j.Logger;

public class Accounts {

	public static final Accounts INSTANCE = new Accounts(AppContext.persistenceManager());
	
	private static Logger log = Logger.getLogger("TokenUtil");
	private final IPersistenceManager pm;

	private Accounts(final IPersistenceManager pm) {
		this.pm = pm;
	}

	/**
	 * Doubles single quotes so a value fits inside a quoted SQL literal, e.g. O'Hara becomes
	 * O''Hara; null stays null.
	 */
	private static String escapeQuotes(final String value) {
		return null == value ? null : value.replace("'", "''");
	}


	public Account fromUserAndRole(String id_user, String roleName) {
		Account account = null;
		String id_role;
		try {
			final List<IDto> roleRecordList = pm.query(String.format("select id as id_role, name, description from %s where name='%s'", "shp_role", escapeQuotes(roleName)));
			// An unknown role name leaves the list empty, so get(0) throws and the catch below
			// turns it into a null result.
			IDto roleRecord = roleRecordList.get(0);
			id_role = roleRecord.get("id_role");
			final List<IDto> accountRecordList = pm.query(String.format("select id as id_account, id_user, id_usergroup, id_role, active from %s where id_user='%s'", "shp_account", escapeQuotes(id_user)));
			for(IDto accountRecord : accountRecordList) {
				final String match = accountRecord.get("id_role");
				if(match.equals(id_role)) {
					// The loop stops at the first row with the role even when populateAccount
					// rejects it, so a later row with the same role is never tried.
					account = populateAccount(accountRecord);
					break;
				}
			}
		} catch (Exception e) {
			log.error(""+e);
			account = null;
		}
		return account;
	}

	private static Account populateAccount(final IDto accountRecord) {
		final String id_account = accountRecord.get("id_account");
		final String id_user = accountRecord.get("id_user");
		final String id_usergroup = accountRecord.get("id_usergroup");
		final String id_role = accountRecord.get("id_role");
		final String active = accountRecord.get("active");
		// Only the string "1" counts as active; anything else, including a missing column, yields
		// null and an account:disabled telemetry event.
		if (!"1".equals(active)) {
			Telemetry.INSTANCE.event("account:disabled", id_account);
			return null;
		}
		if (null == id_account || id_account.isEmpty() || null == id_user || id_user.isEmpty() ||
				null == id_usergroup || id_usergroup.isEmpty() ||
				null == id_role || id_role.isEmpty())
			return null;
		else
			return new Account(id_account, id_user, id_usergroup, id_role);
	}

}
