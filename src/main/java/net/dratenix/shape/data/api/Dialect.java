package net.dratenix.shape.data.api;

/**
 * SQL dialects a persistence manager can speak.
 */
public enum Dialect {
	/**
	 * The only dialect; BackendPersistenceManager keeps its own as a String.
	 */
	CASSANDRA
}
