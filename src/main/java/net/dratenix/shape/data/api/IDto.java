/*
 * Declares a record tied to a table name, holding string-keyed fields with put, get, merge,
 * removal and a map view.
 */
package net.dratenix.shape.data.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IDto extends Cloneable {
	String tableName();
	void put(String key, String value);
	void put(IDto dto);
	String get(String key);
	Set<String> keySet();
	Collection<Object> values();
	boolean containsKey(Object key);
	void remove(String key);
	Map<String, Object> getMap();
}
