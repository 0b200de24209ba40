package net.dratenix.shape.data.connection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pool of JDBC connections; subclasses fill it in init().
 */
public abstract class AbstractDbConnectionManager extends DataConnectionManager<Connection> {

	protected String jdbcUrl;

	protected abstract void init();

	/**
	 * Pooled connections stay open for the next caller.
	 */
	@Override
	public void releaseConnection(Connection con) {
	}

	@Override
	public void closeConnection(Connection con) {
		try {
			// A failure to close is logged, not thrown.
			con.close();
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}
}
