/*
 * Supports login and request authentication against the user, account, role, usergroup and session
 * tables through the persistence manager held by the single INSTANCE. A request maps to an Account
 * through a session cookie, whose token comes from the session table, or else through the client
 * certificate's common name read for the fixed HAPROXY proxy type. Both values are matched against
 * the account's tok column. Account rows become Account objects only when active and fully
 * populated, and failed lookups return null.
 */
package net.dratenix.shape.iam;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.Response;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.api.IPersistenceManager;
import net.dratenix.shape.data.dto.Dto;
import net.dratenix.shape.data.dto.Wheres;
import net.dratenix.shape.iam.model.LoginUser;

import org.apache.log4j.Logger;

public class LoginService {

	public static final LoginService INSTANCE = new LoginService();
	private static final RequestUtil.ProxyType PROXY_TYPE = RequestUtil.ProxyType.HAPROXY;

	private static Logger log = Logger.getLogger("LoginService");
	private IPersistenceManager pm;

	private LoginService() {
		this.pm = AppContext.persistenceManager();
	}

	private static String escapeQuotes(final String value) {
		return null == value ? null : value.replace("'", "''");
	}

	/**
	 * Deletes the session row whose id equals the cookie value.
	 */
	public void deleteSession(String cookie) {
		final Wheres wheres = new Wheres();
		wheres.put("id", cookie);
		final Dto dto = Dto.of("shp_session");
		pm.delete(dto, wheres);
	}

	public Map<String, String> getInputParameters(List<Hashtable<String, String>> valuesList) {
		Map<String, String> payload = new Hashtable<String, String>();
		if (valuesList != null) {
			for (Hashtable<String, String> item : valuesList) {
				// Each item must carry name and value, or toString throws NullPointerException; a
				// repeated name keeps its last value, and a null list gives an empty map.
				final String key = item.get("name").toString();
				final String value = item.get("value").toString();
				payload.put(key, value);

			} // end of loop
		}
		return payload;
	}

	public boolean passwordMatch(String password, LoginUser loginUser) {
		return PasswordService.INSTANCE.check(password, loginUser.password);
	}

	public LoginUser retrieveUser(String userNickname) {
		// An unknown nickname leaves the result empty and get(0) throws, which this method does
		// not catch.
		final IDto userDto = pm.query(String.format("select id as id_user, nickname, password from %s  where nickname='%s' ", "shp_user", escapeQuotes(userNickname))).get(0);
		return new LoginUser(userDto.get("id_user"), userDto.get("nickname"), userDto.get("password"));
	}

	public Response buildOkResponse() {
		Hashtable<String, Object> resultHash = new Hashtable<String, Object>();
		resultHash.put("code", "0");
		resultHash.put("description", "OK");
		return Response.status(200).entity(resultHash).build();			
	}

	public Map loadSessionMap(HttpSession session) {
		Map<String, Object> resultHash = new Hashtable<String, Object>();
		Enumeration<String> attributeNames = session.getAttributeNames();
		while (attributeNames.hasMoreElements()) {
			String attribute = attributeNames.nextElement();
			// The cast throws ClassCastException for any non-String attribute, and Hashtable
			// rejects a null value.
			String elem = (String) session.getAttribute(attribute);
			resultHash.put(attribute, elem);
		}
		return resultHash;
	}

	/**
	 * Like buildOkResponse this answers with HTTP 200, so callers tell failure apart only by code
	 * 0001 versus 0.
	 */
	public Response loginFailedResponse() {
		HashMap<String, String> errorResponse = new HashMap<String, String>();
		errorResponse.put("code", "0001");
		errorResponse.put("description", "login error");
		return Response.status(200).entity(errorResponse).build();
	}

	public Account getAccount(String id_user, String roleName, String groupName) {
		try {
			// An unknown role or group name makes the resolver's get(0) throw, which the catch
			// below turns into null, as does an empty result; only the first matching row is used.
			String id_role = resolveRoleId(roleName);
			log.debug("id_role" + id_role);
			String id_usergroup = resolveGroupId(groupName);
			log.debug("id_usergroup" + id_usergroup);
			String sql = String.format("select id as id_account, id_user, id_usergroup, id_role, active from %s  where id_user='%s'  and id_role='%s'  and id_usergroup='%s' ", "shp_account", escapeQuotes(id_user), escapeQuotes(id_role), escapeQuotes(id_usergroup));
			log.debug("sql:[" + sql + "]");
			List<IDto> dtoList = pm.query(sql);
			if (dtoList.size() < 1)
				return null;
			else
				return populateAccount(dtoList.get(0));

		} catch (Exception e) {
			return null;
		}
	}

	public String resolveRoleId(String roleName) {
		final IDto roleRecord = pm.query(String.format("select id as id_role, name, description from %s where name='%s'", "shp_role", escapeQuotes(roleName))).get(0);
		String id_role = roleRecord.get("id_role");
		return id_role;
	}

	public String resolveGroupId(String groupName) {
		final IDto groupRecord = pm.query(String.format("select id as id_group, name, description from %s where name='%s'", "shp_usergroup", escapeQuotes(groupName))).get(0);
		String id_group = groupRecord.get("id_group");
		return id_group;
	}

	private Account populateAccount(final IDto accountRecord) {
		String id_account = accountRecord.get("id_account");
		String id_user = accountRecord.get("id_user");
		String id_usergroup = accountRecord.get("id_usergroup");
		String id_role = accountRecord.get("id_role");
		final String active = accountRecord.get("active");
		// Only the string "1" counts as active; anything else, including a missing value, is
		// reported as an err:active:account telemetry event.
		if (!"1".equals(active)) {
			Telemetry.INSTANCE.event("err:active:account", id_account);
			return null;
		}
		if (null == id_account || id_account.isEmpty() || null == id_user || id_user.isEmpty() ||
				null == id_usergroup || id_usergroup.isEmpty() ||
				null == id_role || id_role.isEmpty())
			return null;
		else
			return new Account(id_account, id_user, id_usergroup, id_role);
	}

	/**
	 * The argument is compared with the tok column, so the same lookup serves session tokens and
	 * certificate common names; no matching row makes get(0) throw, which is returned as null.
	 */
	public Account getAccountFromToken(String commonName) {
		try {
			// populateAccount rejects records without the active flag, so it must be selected
			final IDto accountRecord = pm.query(String.format("select id as id_account, id_user, id_usergroup, id_role, active from %s where tok='%s'", "shp_account", escapeQuotes(commonName))).get(0);
			return populateAccount(accountRecord);
		} catch (Exception e) {
			return null;
		}
	}

	public Account resolveIdAccount(final String cookie, final HttpServletRequest request) {
		String token = null;
		// A present cookie takes priority: the certificate is not consulted even if the session
		// lookup finds no account.
		if (null != cookie) {
			token = getTokenFromSessionTable(cookie);
			return resolveAccount(token);
		} else
			return matchIdAccount(request);
	}

	private Account matchIdAccount(HttpServletRequest request) {
		try {
			final String commonName = RequestUtil.getCommonName(request, PROXY_TYPE);
			return resolveAccount(commonName);
		} catch (Exception e) {
			return null;
		}
	}

	private Account resolveAccount(final String commonName) {
		return getAccountFromToken(commonName);
	}

	static String getTokenFromSessionTable(String cookie) {
		return RequestUtil.INSTANCE.getTokenFromSessionId(cookie);
	}

	public String userNickname(Account account) {
		try {
			// A null account and a user without a row both end in an exception that is returned as
			// null.
			return pm.query("select nickname from shp_user where id='%s'", escapeQuotes(account.idUser)).get(0).get("nickname");
		} catch (Exception e) {
			return null;
		}
	}

}
