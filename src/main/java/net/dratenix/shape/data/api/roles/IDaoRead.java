/*
 * Declares running a select on a given connection into IDto rows, and naming the id field.
 */
package net.dratenix.shape.data.api.roles;

import java.util.List;

import net.dratenix.shape.data.api.IDto;

public interface IDaoRead<T> {
	List<IDto> runQuery(String selectQuery, T dbConnection);
	String getIdField();
}
