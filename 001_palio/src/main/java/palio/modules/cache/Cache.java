package palio.modules.cache;

import java.util.Collection;
import java.util.Map;

/**
 * A store of objects by key, kept in memory.
 */
public interface Cache {
	void put(Object key, Object value);

	void putAll(Map map);

	/** The object of the key, or null. */
	Object get(Object key);

	boolean containsKey(Object key);

	void remove(Object key);

	void clear();

	int size();

	/** A copy of the keys, so the cache may change while a caller goes through them. */
	Collection keys();
}
