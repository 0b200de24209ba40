/*
 * Puts one entry into a string map, creating a HashMap when given null. Callers must keep the
 * returned map, since a null argument yields a map their variable never sees.
 */
package net.dratenix.shape.data.helper.generic;

import java.util.HashMap;
import java.util.Map;

public class TypeHelper {
	
	private TypeHelper(){}
	
	public static  Map<String, String> add(Map<String, String> h, String k, String v) {
		if (h == null)
			h = new HashMap<String, String>();
		h.put(k, v);
		return h;
	}
}
