package palio.modules.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache without bound that threads read and write without waiting for each other. Its keys and
 * objects must not be null.
 */
public class FastCache implements Cache {
	private final Map<Object, Object> map = new ConcurrentHashMap<Object, Object>();

	public void put(Object key, Object value) {
		map.put(key, value);
	}

	public void putAll(Map map) {
		this.map.putAll(map);
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public void remove(Object key) {
		map.remove(key);
	}

	public void clear() {
		map.clear();
	}

	public int size() {
		return map.size();
	}

	public Collection keys() {
		return new ArrayList<Object>(map.keySet());
	}
}
