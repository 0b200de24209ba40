/*
 * Immutable holder of a login user's id, nickname and password string.
 */
package net.dratenix.shape.iam.model;

public final class LoginUser {

	public final String id;
	public final String nickname;
	public final String password;

	public LoginUser(final String id, final String nickname, final String password) {
		this.id = id;
		this.nickname = nickname;
		this.password = password;
	}
}
