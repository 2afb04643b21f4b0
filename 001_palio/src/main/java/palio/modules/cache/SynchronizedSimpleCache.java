/*
 * Keeps objects without bound in a map, and every operation locks on the cache object. Each single
 * call is therefore atomic, but a containsKey followed by a put is not atomic as a pair.
 */
package palio.modules.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache without bound on a map that one thread at a time uses.
 */
public class SynchronizedSimpleCache implements Cache {
	private final Map<Object, Object> map;

	public SynchronizedSimpleCache() {
		this(new HashMap<Object, Object>());
	}

	/**
	 * Lets a subclass supply the map, for example an access-ordered LinkedHashMap that drops old
	 * entries.
	 */
	protected SynchronizedSimpleCache(Map<Object, Object> map) {
		this.map = map;
	}

	public synchronized void put(Object key, Object value) {
		map.put(key, value);
	}

	public synchronized void putAll(Map map) {
		this.map.putAll(map);
	}

	/**
	 * Reads also take the lock, since an access-ordered map reorders its entries on get.
	 */
	public synchronized Object get(Object key) {
		return map.get(key);
	}

	public synchronized boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public synchronized void remove(Object key) {
		map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized Collection keys() {
		// The copy is taken under the lock.
		return new ArrayList<Object>(map.keySet());
	}
}
