package net.dratenix.shape.data.dto;

import java.util.LinkedHashMap;

import net.dratenix.shape.data.api.IWheresMap;

/**
 * Column names to the values a WHERE clause must match, in the order they were put.
 */
public class Wheres extends LinkedHashMap<String, String> implements IWheresMap {

	/**
	 * Returns null both for an absent column and for one put with a null value.
	 */
	@Override
	public String getString(String fieldName) {
		return get(fieldName);
	}
}
