package net.dratenix.nojs.cache;

import java.util.Map;

/**
 *                           ASSUMPTIONS
 *
 *      K key - Key Data Type
 *      V value - Value Data Type
 *      Key's must be unique
 *
 *                            NOTES
 *
 *                        put( K , V, TTL )
 *
 *         Key - Object to add
 *         Value - Value to store along side of the key
 *         TTL - Lifetime in milliseconds
 *
 *                        renewKey( Key )
 *
 *         Key - Key of key-value pair to renew.
 *
 *         Boolean value whether if it was a successful renewal.
 */

public interface SelfExpiringMap<K, V> extends Map<K, V> {

	/**
	 * Renews an entry with the current time vs set time.
	 *
	 * @param key
	 *            The key of the map to renew
	 * @return whether the renewal was successful
	 */
	boolean renewKey(K key);

	/**
	 * Puts an entry in the map with the supplied time to live.
	 *
	 * @param key
	 *            The object key
	 * @param value
	 *            The associated value
	 * @param millisToLive
	 *            The time to live for the key-value pair
	 */
	V put(K key, V value, long millisToLive);

}
