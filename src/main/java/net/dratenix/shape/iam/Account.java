/*
 * Immutable value holding the identifiers of one account and of the user, usergroup and role it
 * ties together.
 */
package net.dratenix.shape.iam;

public final class Account {
	
	public final String id;
	public final String idUser;
	public final String idRole;
	public final String idUsergroup;
	/**
	 * Arguments come in the order account, user, usergroup, role, so callers must follow this
	 * order rather than the order of the fields.
	 */
	public Account(final String id_account, final String id_user, final String id_usergroup, final String id_role) {
		this.id = id_account;
		this.idUser = id_user;
		this.idRole = id_role;
		this.idUsergroup = id_usergroup;
	}
	
}
