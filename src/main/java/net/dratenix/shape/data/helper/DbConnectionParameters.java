/*
 * Holds the settings a connection manager opens connections with, as an immutable value built by
 * chained calls. Each Builder setter stores one field and returns the same builder, and build
 * copies all five fields into a new instance. Fields never set stay null, because nothing here
 * checks them.
 */
package net.dratenix.shape.data.helper;

/**
 * What a connection manager needs to open its connections.
 */
public class DbConnectionParameters {

	public final String dialect;
	public final String jdbcUrl;
	public final String driverClassName;
	public final String user;
	public final String password;

	/**
	 * Values are copied at construction, so setter calls made on the builder afterwards do not
	 * change an instance already built.
	 */
	private DbConnectionParameters(Builder builder) {
		this.dialect = builder.dialect;
		this.jdbcUrl = builder.jdbcUrl;
		this.driverClassName = builder.driverClassName;
		this.user = builder.user;
		this.password = builder.password;
	}

	public static class Builder {
		private String dialect;
		private String jdbcUrl;
		private String driverClassName;
		private String user;
		private String password;

		public Builder setDialect(String dialect) {
			this.dialect = dialect;
			return this;
		}

		public Builder setJdbcUrl(String jdbcUrl) {
			this.jdbcUrl = jdbcUrl;
			return this;
		}

		public Builder setDriverClassName(String driverClassName) {
			this.driverClassName = driverClassName;
			return this;
		}

		public Builder setUser(String user) {
			this.user = user;
			return this;
		}

		public Builder setPassword(String password) {
			this.password = password;
			return this;
		}

		public DbConnectionParameters build() {
			return new DbConnectionParameters(this);
		}
	}
}
