/*
 * Administers users, usergroups, roles and accounts by formatting SQL with quote-escaped values
 * and running it through the persistence manager held by the single INSTANCE. Account creation
 * resolves group and role ids by name, so those rows must exist first, which defaultCreateAccount
 * ensures. Creating an account returns a random challenge that activateAccount(String) later
 * consumes to set the account active and clear the challenge. Password reset follows the same
 * pattern: setupChallenge stores a challenge on the user and updatePassword consumes it.
 */
package net.dratenix.shape.iam;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.api.IPersistenceManager;
import net.dratenix.shape.data.dto.Dto;
import net.dratenix.shape.data.helper.StrictCheck;

public class ConfManager {

	public static final ConfManager INSTANCE = new ConfManager();
	
		
	private final IPersistenceManager persistenceManager;

	private ConfManager() {
		persistenceManager = AppContext.persistenceManager();
	}

	private static String escapeQuotes(final String value) {
		return null == value ? null : value.replace("'", "''");
	}

	/**
	 * Returns the id of an existing user whose nickname equals the given nickname, or the email
	 * when the nickname is blank, without changing that user; otherwise inserts a new user keyed
	 * by a random UUID and reads its id back by the same nickname.
	 */
	public String registerUser(String name, String surname, String email, String nickname, String password) {
		String idUser = getIdUser(hasNickname(nickname) ? nickname : email);
		if(null != idUser)
			return idUser;
		idUser = UUID.randomUUID().toString();
		Dto dto = Dto.of("shp_user");
		
		dto.put("id", idUser);
		dto.put("email", email);
		dto.put("name", name);
		dto.put("surname", surname);
		
		// A null, empty or whitespace-only nickname falls back to the email, matching the lookup
		// key used at the top of the method.
		if(hasNickname(nickname))
			dto.put("nickname", nickname);
		else
			dto.put("nickname", email);
		
		dto.put("password", password);
		// If formatting the timestamps throws, the exception is swallowed and the row is inserted
		// without created or updated values.
		try {
			dto.put("created", TimeUtils.formatInstant(Instant.now()));
			dto.put("updated", TimeUtils.formatInstant(Instant.now()));
		}catch(Exception e) {
			// pass through
		}
		persistenceManager.insert(dto);
		return getIdUser(dto.get("nickname"));
	}

	private boolean hasNickname(String nickname) {
		boolean hasNickname = false;
		if(nickname != null && ! nickname.isEmpty() && !nickname.isBlank()) {
			hasNickname = true;
		}
		return hasNickname;
	}

	public String createGroup(String name, String description) {	
		StrictCheck.isNotNull(name);
		StrictCheck.isNotNull(description);
		final String idGroup = UUID.randomUUID().toString();
		// The statement is a conditional insert with store-side timestamps; the generated id is
		// returned whatever the store did with it.
		final String sql = String.format("insert into %s (id,name,description,created,updated) values ('%s','%s','%s', toTimestamp(now()),toTimestamp(now())) IF NOT EXISTS"
				, "shp_usergroup", idGroup, escapeQuotes(name), escapeQuotes(description));
		persistenceManager.execute(sql);
		return idGroup;
	}

	public String createRole(String name, String description) {
		StrictCheck.isNotNull(name);
		StrictCheck.isNotNull(description);
		final String idRole = UUID.randomUUID().toString();
		final String sql = String.format("insert into %s (id,name,description,created,updated) values ('%s','%s','%s', toTimestamp(now()),toTimestamp(now())) IF NOT EXISTS"
				, "shp_role", idRole, escapeQuotes(name), escapeQuotes(description));
		persistenceManager.execute(sql);
		return idRole;
	}


	/**
	 * Creates the group and role with empty descriptions before the account, because createAccount
	 * resolves both by name and fails when either is missing.
	 */
	public String defaultCreateAccount(String userid, String groupName, String roleName) {
		createGroup(groupName,"");
		createRole(roleName,"");
		return createAccount(userid, groupName, roleName);
	}

	/**
	 * Group and role ids are taken from the first row found by name, and get(0) throws
	 * IndexOutOfBoundsException when either name is unknown. The new row gets random id, tok and
	 * challenge values and no active value, so lookups that require active "1" reject it until
	 * activation; the challenge is returned for that step.
	 */
	public String createAccount(String idUser, String groupName, String roleName) {
		
		final String idAccount = UUID.randomUUID().toString();
		final String token = UUID.randomUUID().toString();
		final String idGroup = getIdGroup(groupName);
		final String idRole = getIdRole(roleName);
		final String challenge = UUID.randomUUID().toString();

		final String sql = String.format("insert into %s (id,tok,id_role,id_user,id_usergroup,challenge,created,updated) values ('%s','%s','%s','%s','%s','%s', toTimestamp(now()),toTimestamp(now())) IF NOT EXISTS"
				, "shp_account", idAccount, token, escapeQuotes(idRole), escapeQuotes(idUser), escapeQuotes(idGroup), escapeQuotes(challenge));
		persistenceManager.execute(sql);

		return challenge; 
	}


	/**
	 * Sets the password hash for the single user holding this challenge and clears the challenge,
	 * so each challenge works once; a null or empty challenge, or zero or several matching users,
	 * changes nothing and returns false.
	 */
	public boolean updatePassword(String challenge, String passwordHash) {
		boolean success = false;
		if(null != challenge && ! challenge.isEmpty()) {
			final List<IDto> rows = persistenceManager.query("select nickname from shp_user where challenge='%s'", escapeQuotes(challenge));
			if(rows.size() == 1) {
				final String nickname = rows.get(0).get("nickname");
				persistenceManager.execute("update %s set password='%s', challenge=null where nickname='%s'", "shp_user", escapeQuotes(passwordHash), escapeQuotes(nickname));
				success = true;
			}
		}
		return success;
	}

	/**
	 * Activates the one account row carrying the challenge through the private overload; success
	 * reflects only that exactly one row matched, not the update count.
	 */
	public boolean activateAccount(String challenge) {
		boolean success = false;
		if(null != challenge && ! challenge.isEmpty()) {
			final List<IDto> rows = persistenceManager.query("select id as id_account, id_usergroup, id_role, id_user from shp_account where challenge='%s'", escapeQuotes(challenge));
			if(rows.size() == 1) {
				String id_account = rows.get(0).get("id_account");
				String id_user = rows.get(0).get("id_user");
				String id_usergroup = rows.get(0).get("id_usergroup");
				String id_role = rows.get(0).get("id_role");

				final Account a = new Account(id_account, id_user, id_usergroup, id_role);
				activateAccount(a, challenge);
				success = true;
			}
		}
		return success;
	}

	/**
	 * Stores a challenge on the user with this email for updatePassword to consume; returns the
	 * execute result, or 0 when the email matches no user or more than one.
	 */
	public int setupChallenge(String email, String challenge) {		
		final List<IDto> user = persistenceManager.query("select nickname from shp_user where email='%s' ", escapeQuotes(email));
		if(user.size() == 1) {
			String nickname = user.get(0).get("nickname");
			final String q = String.format("update shp_user set challenge='%s' where nickname='%s'", escapeQuotes(challenge), escapeQuotes(nickname));
			return persistenceManager.execute(q);
		} else
			return 0;
	}

	private int activateAccount(Account a, String challenge) {
		// The update targets every row with the same usergroup, role and user, not only the
		// account id that was looked up.
		final String q = String.format("update shp_account set active=1, challenge=null where id_usergroup='%s' and id_role='%s' and id_user='%s';", escapeQuotes(a.idUsergroup), escapeQuotes(a.idRole), escapeQuotes(a.idUser));
		return persistenceManager.execute(q);
	}

	private int disableAccount(Account a) {
		final String q = String.format("update shp_account set active=0 where id_usergroup='%s' and id_role='%s' and id_user='%s';", escapeQuotes(a.idUsergroup), escapeQuotes(a.idRole), escapeQuotes(a.idUser));
		return persistenceManager.execute(q);
	}

	/**
	 * Returns null when no user has the nickname; with several, the first row returned wins.
	 */
	private String getIdUser(String nickname) {
		final String selectIdUser = String.format("select id as id_user from %s where nickname = '%s'", "shp_user", escapeQuotes(nickname));
		List<IDto> list = persistenceManager.query(selectIdUser);
		return list.size() > 0 ? list.get(0).get("id_user") : null;
	}

	/**
	 * Unlike getIdUser, an unknown name makes get(0) throw IndexOutOfBoundsException instead of
	 * returning null.
	 */
	private String getIdGroup(String groupName) {
		final String selectIdGroup = String.format("select id as id_group from %s where name = '%s'", "shp_usergroup", escapeQuotes(groupName));
		List<IDto> groups = persistenceManager.query(selectIdGroup);
		IDto dto = groups.get(0);
		String idGroup = dto.get("id_group");
		return idGroup;
	}
	
	private String getIdRole(String roleName) {
		final String selectIdRole = String.format("select id as id_role from %s where name = '%s'", "shp_role", escapeQuotes(roleName));
		List<IDto> roles = persistenceManager.query(selectIdRole);
		IDto dto = roles.get(0);
		String idRole = dto.get("id_role");
		return idRole;
	}
	
	
	public boolean activateAccount(String email, String account_id) {
		StrictCheck.isNotNull(email);
		StrictCheck.isNotNull(account_id);
		String sql = String.format("update %s set active=1 where email='%s' and id='%s'", "shp_account", escapeQuotes(email), escapeQuotes(account_id));
		// Any execute result of zero or more counts as success, so a statement that matched no row
		// still returns true.
		return persistenceManager.execute(sql) >= 0;
	}

	public boolean deactivateAccount(final String account_id) {
		return false;
	}

	public boolean deleteRole(String rolename) {
		throw(new IllegalStateException("not implemented"));
	}

	public boolean installResource(final String resName) {
		return false;
	}

	public boolean deleteResource(String resName) {
		return false;
	}

	public boolean addResourceToRole(String resName, String roleName) {
		return false;
	}

	public boolean removeResourceFromRole(String resName, String roleName) {
		return false;
	}

}
