/*
 * Extends HashMap with a per-key expiry. Each put records the key's time to live and its deadline
 * in two side maps, and containsKey removes the key from all three maps once that deadline has
 * passed. get goes through containsKey, so an expired entry reads as absent and is dropped on that
 * read. renewKey moves the deadline forward by the key's recorded time to live. The overridden
 * methods are synchronized on the map.
 */
package net.dratenix.nojs.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap whose entries expire: put without a time to live keeps an entry maxLifeMillis.
 */
public class SelfExpiringHashMap<K, V> extends HashMap<K, V> implements SelfExpiringMap<K, V> {

	private final long maxLifeMillis;
	private final Map<K, Long> lifeMillis = new HashMap<K, Long>();
	private final Map<K, Long> expiryTimes = new HashMap<K, Long>();

	public SelfExpiringHashMap(long maxLifeMillis, int initialCapacity) {
		super(initialCapacity);
		this.maxLifeMillis = maxLifeMillis;
	}

	@Override
	public synchronized V put(K key, V value) {
		return put(key, value, maxLifeMillis);
	}

	@Override
	public synchronized V put(K key, V value, long millisToLive) {
		lifeMillis.put(key, millisToLive);
		expiryTimes.put(key, System.currentTimeMillis() + millisToLive);
		return super.put(key, value);
	}

	@Override
	public synchronized boolean renewKey(K key) {
		if (!containsKey(key))
			return false;
		expiryTimes.put(key, System.currentTimeMillis() + lifeMillis.get(key));
		return true;
	}

	@Override
	public synchronized V get(Object key) {
		return containsKey(key) ? super.get(key) : null;
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		Long expiry = expiryTimes.get(key);
		// Removal is lazy: an entry put at t=1000 with 500 ms stays in memory until a lookup at
		// t>=1500 removes it.
		if (null != expiry && expiry <= System.currentTimeMillis()) {
			super.remove(key);
			lifeMillis.remove(key);
			expiryTimes.remove(key);
		}
		return super.containsKey(key);
	}
}
