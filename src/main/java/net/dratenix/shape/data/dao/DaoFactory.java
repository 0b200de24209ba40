/*
 * Creates jdbc Dao objects for a table name. createMetaDao throws IllegalStateException on a null
 * dialect and otherwise builds the same Dao as getNewMetaDao.
 */
package net.dratenix.shape.data.dao;

import net.dratenix.shape.data.api.Dialect;
import net.dratenix.shape.data.impl.jdbc.Dao;

public class DaoFactory {
	
	private DaoFactory() {}

	public static Dao createMetaDao(String tableName, Dialect sqlDialect) {
		if (null == sqlDialect)
			throw new IllegalStateException("Missing DB dialect");
		return getNewMetaDao(tableName);
	}
	
	public static Dao getNewMetaDao(String tableName) {
		return new Dao(tableName);
	}
}
