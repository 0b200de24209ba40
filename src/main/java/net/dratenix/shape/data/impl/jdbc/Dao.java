package net.dratenix.shape.data.impl.jdbc;

/**
 * A data access object bound to one table.
 */
public class Dao {

	/**
	 * Set once in the constructor; null or empty is accepted as is.
	 */
	private final String tableName;

	public Dao(String tableName) {
		this.tableName = tableName;
	}
}
