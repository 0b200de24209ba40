/*
 * Declares insert, delete and update of an IDto on a caller-supplied connection of type T. Delete
 * and update are filtered by an IWheresMap, and each call returns an Integer.
 */
package net.dratenix.shape.data.api.roles;

import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.api.IWheresMap;

public interface IDaoWrite<T> {
	Integer insert(IDto objectDTO, T dbConnection);
	Integer delete(IDto objectDTO, IWheresMap wheres, T dbConnection);
	Integer update(IDto objectDTO, IWheresMap wheres, T dbConnection);
}
