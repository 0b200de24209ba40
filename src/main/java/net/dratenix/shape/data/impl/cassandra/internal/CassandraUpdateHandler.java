/*
 * Builds and runs a parameterized UPDATE through a JDBC Connection. createUpdateQuery writes
 * "key=?" for each DTO key and "field = ?" joined by AND for each where key. updateLegacy then
 * binds the DTO values followed by the where values, iterating both maps in the same way, and
 * executes the statement.
 */
package net.dratenix.shape.data.impl.cassandra.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.api.IWheresMap;

import org.apache.log4j.Logger;

public class CassandraUpdateHandler {
	public static final CassandraUpdateHandler INSTANCE = new CassandraUpdateHandler();
	
	private CassandraUpdateHandler(){}

	private static Logger log = Logger.getLogger("CassandraUpdateHandler");

	/**
	 * Binds from startIndex in entry order and returns the affected row count. A null value is
	 * bound as the empty string rather than as NULL.
	 */
	private static int executeUpdatePreparedStatement(final Map<String, String> map, final PreparedStatement pstmt,
			int startIndex) throws SQLException {
		int paramIndex = startIndex;
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String value = "";
			if (null != entry.getValue())
				value = entry.getValue();
			// set as string
			pstmt.setString(paramIndex, value);
			paramIndex++;
		}
		return pstmt.executeUpdate();
	}

	public static int updateLegacy(IDto dto, IWheresMap wheres, Connection conn)
			throws SQLException {
		int updatedNo = -1;
	
		String sql = createUpdateQuery(dto, wheres);
		// Try-with-resources closes the statement; the connection stays open and remains the
		// caller's to close.
		try (PreparedStatement pstmt = conn.prepareStatement(sql);) {
			// bind the SET values first, then the WHERE values
			int paramIndex = 1;
			for (String key : dto.getMap().keySet()) {
				// SET values bind from index 1 in keySet order; a null value is bound as null.
				pstmt.setString(paramIndex, dto.get(key));
				paramIndex++;
			}
			// The where values start right after the SET values. With SET keys a and b and where
			// key id, a binds at 1, b at 2 and id at 3.
			updatedNo = executeUpdatePreparedStatement(wheres, pstmt, paramIndex);
		}
	
		return updatedNo;
	}

	private static String createUpdateQuery(IDto dto, final IWheresMap wheres) {
		final StringBuilder sql = new StringBuilder();
		// Example: table users, DTO keys name and age, and where key id give "UPDATE users set
		// name=?, age=? WHERE id = ? ".
		sql.append("UPDATE ").append(dto.tableName()).append(" set ");
		boolean isFirst = true;
		for(String key : dto.getMap().keySet()) {
			if (isFirst)
				isFirst = false;
			else
				sql.append(", ");
			sql.append(key).append("=?");
		}
	
		// An empty wheres map adds no WHERE clause, so the update applies to every row of the
		// table.
		Set<String> whereKeys = wheres.keySet();
		boolean isFirstWhere = true;
		for (String whereKey : whereKeys) {
			if (isFirstWhere) {
				sql.append(" WHERE ").append(whereKey).append(" = ? ");
				isFirstWhere = false;
			} else
				sql.append(" AND ").append(whereKey).append(" = ? ");

		}
	
		return sql.toString();
	}

}
