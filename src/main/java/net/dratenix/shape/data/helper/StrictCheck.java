/*
 * Static argument guards for null and empty strings.
 */
package net.dratenix.shape.data.helper;

/**
 * Argument checks that throw IllegalArgumentException when they fail.
 */
public class StrictCheck {

	private StrictCheck() {}

	public static void isNotNull(Object value) {
		if (null == value)
			throw new IllegalArgumentException("Value must not be null");
	}

	/**
	 * The null test runs first, so isEmpty is only reached on a non-null value.
	 */
	public static void isNotEmpty(String value) {
		isNotNull(value);
		if (value.isEmpty())
			throw new IllegalArgumentException("Value must not be empty");
	}
}
