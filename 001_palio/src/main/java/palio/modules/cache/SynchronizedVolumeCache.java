package palio.modules.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A synchronized cache of at most maxCapacity objects: putting one more drops the object used
 * (read or put) longest ago.
 */
public class SynchronizedVolumeCache extends SynchronizedSimpleCache {
	public SynchronizedVolumeCache(final int maxCapacity) {
		super(new LinkedHashMap<Object, Object>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				return size() > maxCapacity;
			}
		});
	}
}
