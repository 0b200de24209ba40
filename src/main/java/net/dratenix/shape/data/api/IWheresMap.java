/*
 * A map from field names to condition values, with a string lookup by field name.
 */
package net.dratenix.shape.data.api;

import java.util.Map;

public interface IWheresMap extends Map<String, String> {
	String getString(String fieldName);
}
