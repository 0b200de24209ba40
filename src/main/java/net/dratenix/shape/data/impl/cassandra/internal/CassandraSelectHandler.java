/*
 * Runs a CQL string on a CqlSession and turns each returned row into a Dto named resultset. Each
 * Dto's keys are the row's column names, in sorted order, and its values are each column's text or
 * null. Failures are logged and the rows collected so far are returned, possibly an empty list.
 * Two private helpers write WHERE condition text and bind its non-empty values to a JDBC
 * PreparedStatement; placeholders and bindings line up only when both walk the fields in the same
 * order.
 */
package net.dratenix.shape.data.impl.cassandra.internal;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ColumnDefinition;
import com.datastax.oss.driver.api.core.cql.ColumnDefinitions;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.api.IWheresMap;
import net.dratenix.shape.data.dto.Dto;
import net.dratenix.shape.data.dto.Wheres;

import org.apache.log4j.Logger;

public class CassandraSelectHandler {

	public static final CassandraSelectHandler INSTANCE = new CassandraSelectHandler();

	private CassandraSelectHandler(){}

	private static final String SELECT_STAR_FROM = "SELECT * FROM ";
	private static final String WHERE = " WHERE ";
	private static final String COULD_NOT_SET_WHERE_CONDITION = "Could not set where condition";

	private static  Logger log = Logger.getLogger("SelectHandler");

	/**
	 * The string is executed as given, with no bound parameters. Any driver error here or while
	 * iterating lands in the catch below.
	 */
	public static List<IDto> runQuery(String sqlInputString, CqlSession dbConnection) {

		List<IDto> listOfDto = new ArrayList<IDto>();
		Dto responseDto = null;

		ResultSet rs = null;
		try {
			rs = dbConnection.execute(sqlInputString);

			Iterator<Row> rsIter= rs.iterator();

			while (rsIter.hasNext()) {

				responseDto = Dto.of("resultset");
				Row currentRow = rsIter.next();
				ColumnDefinitions columnDefinitions = currentRow.getColumnDefinitions();
				Iterator<ColumnDefinition> iterator = columnDefinitions.iterator();
				// A TreeSet sorts the column names and drops repeats. For example, columns id,
				// name and age become age, id, name, and two columns with the same name yield a
				// single key.
				Set<String> keys = new TreeSet<String>();
				while (iterator.hasNext()) {
					ColumnDefinition colDef = iterator.next();
					keys.add(colDef.getName().toString());
				}

				Iterator<String> keysIterator = keys.iterator();
				while (keysIterator.hasNext()) {
					String key = keysIterator.next();
					// Every column is read in its own type and kept as its text.
					Object value = currentRow.getObject(CqlIdentifier.fromCql(key));
					responseDto.put(key, null == value ? null : value.toString());
				}

				listOfDto.add(responseDto);
			}

		} catch (Exception e) {
			// Only the message is logged, so the caller receives a list and cannot tell a failed
			// query from one that returned no rows.
			log.error(e.getMessage());
		}
		return listOfDto; // empty list if nothing returned
	}

	/*******************************
	 * PRIVATE HELPERS
	 *******************************/
	private static String buildWheres(IWheresMap wheres, Set<String> whereFields) {
		// Trace for field a with value 5 and field b with an empty value: the result is "  a = ?
		// AND  b is null ". A null or empty value gives "is null" and no placeholder. The text
		// carries no WHERE keyword, and empty whereFields give an empty string.
		StringBuilder builder = new StringBuilder();
		int idx = 0;
		for (String whereField : whereFields) {
			if (idx >0) {
				builder.append("AND ");
			} else
				builder.append(" ");
			idx++;
			if (null==wheres.get(whereField) || wheres.get(whereField).equals(""))
				builder.append(" ").append(whereField).append(" is null ");
			else
				builder.append(" ").append(whereField).append(" = ? ");
		}
		return builder.toString();
	}

	private static void setParameters(IWheresMap wheres, PreparedStatement pstmt) {
		// JDBC parameters are 1-based, and the index advances only when a value is bound. For
		// example, a=5, b empty and c=7 bind 5 at 1 and 7 at 2, matching the placeholders
		// buildWheres writes.
		int paramIdx = 1;
		// The cast needs wheres to be a Wheres instance; any other IWheresMap throws
		// ClassCastException here.
		Set<String> whereFields = ((Wheres) wheres).keySet();
		for (String where : whereFields) {
			try {
				if (null==wheres.get(where)||wheres.get(where).equals(""))
					log.debug("skipping null value for field: ["+where+"]");
				else {
					String whereValue = wheres.get(where);
					pstmt.setString(paramIdx, whereValue);
					paramIdx ++;
				}
			} catch (Exception e) {
				// A failed bind leaves paramIdx unchanged, so the next value takes the same
				// position.
				log.error(COULD_NOT_SET_WHERE_CONDITION);
			}
		}
	}
	// END Private
}
