/*
 * Declares schema operations on a caller-supplied connection of type T: describe a table, drop it,
 * or create it with given primary keys.
 */
package net.dratenix.shape.data.api.roles;

import java.util.List;

import net.dratenix.shape.data.api.IDto;

public interface IDaoAdmin<T> {
	IDto descTable(String tableName, T dbConnection);
	boolean dropTable(String tableName, T dbConnection);
	boolean createTable(String tableName, List<String> primaryKeys, T dbConnection);
	
}
