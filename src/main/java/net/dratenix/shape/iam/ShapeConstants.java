/*
 * Table names for identity and session data, each formed by prefixing the shared shp_ string; for
 * example, the session table is shp_session.
 */
package net.dratenix.shape.iam;

public class ShapeConstants {

    private static final String PREFIX = "shp_";
    public static final String USER_TABLE = PREFIX + "user";
    public static final String ROLE_TABLE = PREFIX + "role";
    public static final String ACCOUNT_TABLE = PREFIX + "account";
    public static final String USERGROUP_TABLE = PREFIX + "usergroup";
    public static final String POLICY_TABLE = PREFIX + "policy";

    public static final String SESSION_TABLE = PREFIX + "session";
}
