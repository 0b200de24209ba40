/*
 * Declares persistence over IDto records. It covers insert, and update, delete and save filtered
 * by IWheresMap conditions. It also counts rows, describes, creates and drops tables, sets an SQL
 * dialect, and runs raw queries and statements with string parameters.
 */
package net.dratenix.shape.data.api;

import java.util.List;

public interface IPersistenceManager {
	Integer insert(IDto objectDTO);
	Integer update(IDto objectDTO, IWheresMap wheres);
	Integer delete(IDto objectDTO, IWheresMap wheres);
	Integer save(IDto metaDto, IWheresMap where);
	Integer selectCount(IDto dto, IWheresMap where);
	List<String> descTable(String tableName);
	boolean createTable(String tableName, List<String> fields);
	boolean dropTable(String tableName);
	void setSQLDialect(String dialect);
	List<IDto> query(String query, String ... params);
	int execute(String sql, String ... params);
}
