/*
 * Holds a table name and a LinkedHashMap from column to value, so keySet and values iterate in
 * insertion order. BackendPersistenceManager.insert relies on that order to match its columns with
 * its bound values. Values are stored as Object, and get reads them back through toString.
 */
package net.dratenix.shape.data.dto;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.dratenix.shape.data.api.IDto;

/**
 * A row of one table: column names to string values, in the order they were put.
 */
public class Dto implements IDto {

	private final String tableName;
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	private Dto(String tableName) {
		this.tableName = tableName;
	}

	public static Dto of(String tableName) {
		return new Dto(tableName);
	}

	@Override
	public String tableName() {
		return tableName;
	}

	@Override
	public void put(String key, String value) {
		map.put(key, value);
	}

	@Override
	public void put(IDto dto) {
		// Copies the other Dto's entries, replacing the values of keys already present.
		map.putAll(dto.getMap());
	}

	@Override
	public String get(String key) {
		Object value = map.get(key);
		return null == value ? null : value.toString();
	}

	@Override
	public Set<String> keySet() {
		// keySet and values are live views of the backing map, and getMap returns the map itself,
		// so changes made through any of them change this Dto.
		return map.keySet();
	}

	@Override
	public Collection<Object> values() {
		return map.values();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public void remove(String key) {
		map.remove(key);
	}

	@Override
	public Map<String, Object> getMap() {
		return map;
	}

	@Override
	public String toString() {
		// Table t holding id=1 prints as t{id=1}.
		return tableName + map;
	}
}
