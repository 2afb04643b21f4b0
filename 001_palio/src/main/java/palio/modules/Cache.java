/*
 * Keeps in-memory key/value entries for scripts in two forms: one shared general cache in
 * generalCache, and any number of named private caches stored as values of userCaches, keyed by
 * name. Every named operation first looks the name up in userCaches. When the name is unknown, it
 * does nothing or returns null, so a named cache must be created with one of the create methods
 * before values can be stored in it. The create methods choose the implementation: SIMPLE, FAST,
 * or VOLUME with a capacity bound. Both stores are instance fields, so all callers of one module
 * instance share the same entries.
 */
package palio.modules;

import java.util.Map;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.cache.FastCache;
import palio.modules.cache.SynchronizedSimpleCache;
import palio.modules.cache.SynchronizedVolumeCache;
import palio.modules.core.Module;

/**
 * Obsługa cache'owania. Moduł służy do przechowywania elementów
 * w pamięci w cache ogólnym lub w nazwanych cache prywatnych.
 */
public class Cache extends Module {
	private static final String VERSION = "1.3.2";

	static {
		// Runs once when the class is loaded and registers this class with ModuleManager under the
		// module name cache.
		ModuleManager.registerModule("cache", Cache.class, 2);
	}

	/** cache ogólny dla implementacji SimpleCache */
	private final palio.modules.cache.Cache generalCache = new SynchronizedSimpleCache();
	/** przechowuje prywatne instancje cache według nazwy */
	private final palio.modules.cache.Cache userCaches = new SynchronizedSimpleCache();

	/**
	 * Only forwards to Module. Both stores are already built by the field initializers, so a new
	 * module starts with an empty general cache and no named caches.
	 */
	public Cache(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	/**
	 * Tworzy cache wskazanego typu.
	 * 
	 * @param cacheName
	 *            nazwa cache
	 * @param type
	 *            typ cache (SIMPLE, FAST, VOLUME)
	 * @param cacheParams
	 *            parametry cache
	 * @throws PalioException
	 *             cache o tej nazwie istnieje
	 */
	@Deprecated
	public synchronized void createCache(String cacheName, String type, Object[] cacheParams)
			throws PalioException {
		// Null arguments are rejected with a NullPointerException naming the argument before any
		// lookup, so nothing is stored.
		if (cacheName == null) {
			throw new NullPointerException("cacheName");
		}
		if (type == null) {
			throw new NullPointerException("type");
		}

		// The createXxxCache methods return quietly when the name already exists. This entry point
		// instead treats a duplicate name as an error and leaves the existing cache untouched.
		if (userCaches.get(cacheName) != null) {
			throw new PalioException("cache exists");
		}

		palio.modules.cache.Cache cache;
		// The type text is matched exactly and with case, so for example "simple" falls through to
		// the IllegalArgumentException below.
		if ("SIMPLE".equals(type)) {
			cache = new SynchronizedSimpleCache();
		} else if ("FAST".equals(type)) {
			cache = new FastCache();
		} else if ("VOLUME".equals(type)) {
			// Without a usable first parameter the capacity stays Integer.MAX_VALUE. With
			// cacheParams = {Long.valueOf(500)}, the first element is read through Number.intValue
			// and gives a capacity of 500. A first element that is not a Number ends in
			// ClassCastException, and no cache is stored.
			int maxCapacity = Integer.MAX_VALUE;
			if (cacheParams != null && cacheParams.length >= 1
					&& cacheParams[0] != null) {
				maxCapacity = ((Number) cacheParams[0]).intValue();
			}
			cache = new SynchronizedVolumeCache(maxCapacity);
		} else {
			throw new IllegalArgumentException(type);
		}
		// Reached only after a type matched, so an unknown type never leaves an entry behind.
		userCaches.put(cacheName, cache);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	/**
	 * Tworzy cache typu SIMPLE.
	 * <p>
	 * Jeśli cache o podanej nazwie juź istnieje, nic nie robi.
	 * 
	 * @param cacheName
	 *            nazwa cache
	 */
	public synchronized void createSimpleCache(String cacheName) {
		if (cacheName == null) {
			throw new NullPointerException("cacheName");
		}
		// A second call with the same name keeps the first cache and its contents, even when it is
		// of another kind; for example, an existing FAST cache stays FAST.
		if (userCaches.get(cacheName) != null) {
			return;
		}
		userCaches.put(cacheName, new SynchronizedSimpleCache());
	}

	/**
	 * Tworzy cache typu FAST.
	 * <p>
	 * Jeśli cache o podanej nazwie juź istnieje, nic nie robi.
	 * 
	 * @param cacheName
	 *            nazwa cache
	 */
	public synchronized void createFastCache(String cacheName) {
		if (cacheName == null) {
			throw new NullPointerException("cacheName");
		}
		if (userCaches.get(cacheName) != null) {
			return;
		}
		// FastCache is stored directly, while SIMPLE and VOLUME use the synchronized
		// implementations.
		userCaches.put(cacheName, new FastCache());
	}

	/**
	 * Tworzy cache typu VOLUME.
	 * <p>
	 * Jeśli cache o podanej nazwie juź istnieje, nic nie robi.
	 * 
	 * @param cacheName
	 *            nazwa cache
	 * @param capacity
	 *            pojemność cache
	 */
	public synchronized void createVolumeCache(String cacheName, Long capacity) {
		if (cacheName == null) {
			throw new NullPointerException("cacheName");
		}
		// Capacity is checked before the existence test, so a null or zero capacity throws even
		// when a cache of that name already exists.
		if (capacity == null || capacity < 1) {
			throw new IllegalArgumentException("capacity");
		}
		if (userCaches.get(cacheName) != null) {
			return;
		}
		// The Long capacity is narrowed with intValue when handed to SynchronizedVolumeCache; for
		// example, 100 becomes a bound of 100.
		userCaches.put(cacheName, new SynchronizedVolumeCache(capacity
				.intValue()));
	}

	/**
	 * Zwraca Cache bez podania nazwy.
	 * <p>
	 * 
	 * @return Cache bez podania nazwy
	 */
	public palio.modules.cache.Cache getCache() {
		// Returns the general cache object itself, so changes made through it are seen by put, get
		// and the other unnamed methods here.
		return generalCache;
	}

	/**
	 * Zwraca nazwany cache cache.
	 * <p>
	 * Jeśli cache o podanej nazwie nie istnieje, zwraca <tt>null</tt>
	 * 
	 * @param cacheName
	 *            nazwa cache
	 * @return nazwany cache
	 */
	public palio.modules.cache.Cache getCache(String cacheName) {
		// The cast is needed because userCaches hands back its values as Object. An unknown name
		// gives null.
		return (palio.modules.cache.Cache) userCaches.get(cacheName);
	}

	/**
	 * Usuwa cache o podanej nazwie.
	 * <p>
	 * 
	 * @param cacheName
	 *            nazwa cache
	 */
	public void deleteCache(String cacheName) {
		// Drops only the name mapping. A cache object already obtained through getCache(name)
		// keeps its contents and stays usable by whoever holds it.
		userCaches.remove(cacheName);
	}

	/**
	 * Zwraca, czy cache o podanej nazwie został utworzony.
	 * 
	 * @param cacheName
	 *            nazwa cache
	 * @return czy cache istnieje
	 */
	public Boolean isCacheCreated(String cacheName) {
		if (cacheName == null) {
			throw new NullPointerException("cacheName");
		}
		// Unlike the other named lookups, this one rejects a null name and answers from
		// containsKey rather than from get.
		return userCaches.containsKey(cacheName);
	}

	/**
	 * Umieszcza w cache ogólnym obiekt o podanym kluczu.
	 * 
	 * @param key
	 *            klucz
	 * @param value
	 *            obiekt
	 */
	public void put(Object key, Object value) {
		generalCache.put(key, value);
	}

	/**
	 * Umieszcza w cache o podanej nazwie obiekt o podanym kluczu.
	 * <p>
	 * Jeśli cache o podanej nazwie nie istnieje, metoda nic nie robi.
	 * 
	 * @param cacheName
	 *            nazwa cache
	 * @param key
	 *            klucz
	 * @param value
	 *            obiekt
	 */
	public void put(String cacheName, Object key, Object value) {
		palio.modules.cache.Cache cache = (palio.modules.cache.Cache) userCaches
				.get(cacheName);
		// An unknown name makes the call do nothing, so a value is stored only once the named
		// cache exists.
		if (cache == null) {
			return;
		}
		cache.put(key, value);
	}

	/**
	 * Umieszcza w cache ogólnym obiekty zawarte w mapie. Mapuje je na klucze
	 * zawarte w mapie.
	 * <p>
	 * Dla mapy równej null metoda nic nie robi.
	 * 
	 * @param map
	 *            Map obiektów
	 */
	public void putAll(Map map) {
		// A null map is ignored here rather than passed on to the cache.
		if (map == null) {
			return;
		}
		generalCache.putAll(map);
	}

	/**
	 * Umieszcza w cache o podanej nazwie obiekty zawarte w mapie. Mapuje je na
	 * klucze zawarte w mapie.
	 * <p>
	 * Dla mapy równej null lub nieistniejącego cache metoda nic nie robi.
	 * 
	 * @param cacheName
	 *            nazwa cache
	 * @param map
	 *            Map obiektów
	 */
	public void putAll(String cacheName, Map<Object, Object> map) {
		// The map is checked before the name lookup, so a null map returns early even for a name
		// that exists.
		if (map == null) {
			return;
		}
		palio.modules.cache.Cache cache = (palio.modules.cache.Cache) userCaches
				.get(cacheName);
		if (cache == null) {
			return;
		}
		cache.putAll(map);
	}

	/**
	 * Zwraca z cache ogólnego związany z podanym kluczem obiekt.
	 * 
	 * @param key
	 *            klucz
	 * @return obiekt
	 */
	public Object get(Object key) {
		return generalCache.get(key);
	}

	/**
	 * Zwraca z cache o podanej nazwie związany z podanym kluczem obiekt.
	 * <p>
	 * Jeśli cache o podanej nazwie nie istnieje, zwraca null.
	 * 
	 * @param cacheName
	 *            nazwa cache
	 * @param key
	 *            klucz
	 * @return obiekt
	 */
	public Object get(String cacheName, Object key) {
		palio.modules.cache.Cache cache = (palio.modules.cache.Cache) userCaches
				.get(cacheName);
		if (cache == null) {
			// Here null marks a missing cache. A null returned by cache.get below cannot be told
			// apart from it.
			return null;
		}
		return cache.get(key);
	}

	/**
	 * Usuwa z cache ogólnego obiekt o podanym kluczu.
	 * 
	 * @param key
	 *            klucz
	 */
	public void remove(Object key) {
		generalCache.remove(key);
	}

	/**
	 * Usuwa z cache o podanej nazwie obiekt o podanym kluczu.
	 * <p>
	 * Jeśli cache o podanej nazwie nie istnieje, metoda nic nie robi.
	 * 
	 * @param cacheName
	 *            nazwa cache
	 * @param key
	 *            klucz
	 */
	public void remove(String cacheName, Object key) {
		palio.modules.cache.Cache cache = (palio.modules.cache.Cache) userCaches
				.get(cacheName);
		if (cache == null) {
			return;
		}
		cache.remove(key);
	}

	/**
	 * Czyści cache ogólny z wszystkich obiektów.
	 */
	public void clear() {
		generalCache.clear();
	}

	/**
	 * Czyści cache o podanej nazwie z wszystkich obiektów.
	 * 
	 * @param cacheName
	 *            nazwa cache
	 */
	public void clear(String cacheName) {
		palio.modules.cache.Cache cache = (palio.modules.cache.Cache) userCaches
				.get(cacheName);
		if (cache == null) {
			return;
		}
		// Empties the cache but keeps it registered under its name.
		cache.clear();
	}

	/**
	 * Czyści cache ogólny ze wszystkich obiektów oraz usuwa wszystkie
	 * cache prywatne.
	 */
	public void clearAll() {
		// Unlike clear(), this also drops every named cache. Later named calls then do nothing or
		// return null until the caches are created again.
		generalCache.clear();
		userCaches.clear();
	}

	/**
	 * Czyści wszystkie cache prywatne ze wszystkich obiektów. Nie usuwa cache
	 * prywatnych zadeklarowanych, ani cache ogólnego.
	 */
	public  void clearUserCaches() {
		// Empties each named cache while keeping its name mapped, so the caches stay usable and
		// isCacheCreated still reports true; a cache deleted meanwhile is skipped.
		for (Object cacheName : userCaches.keys()) {
			palio.modules.cache.Cache cache = (palio.modules.cache.Cache) userCaches.get(cacheName);
			if (cache != null) cache.clear();
		}
	}

	/**
	 * Zwraca czy cache zawiera obiekt o podanym kluczu.
	 * 
	 * @param key
	 *            klucz
	 * @return wynik testu klucza
	 */
	public Boolean containsKey(Object key) {
		return generalCache.containsKey(key);
	}

	/**
	 * Zwraca czy cache o podanej nazwie zawiera obiekt o podanym kluczu.
	 * <p>
	 * Jeśli cache o podanej nazwie nie istnieje, zwraca <tt>null</tt>.
	 * 
	 * @param cacheName
	 *            nazwa cache
	 * @param key
	 *            klucz
	 * @return wynik testu klucza
	 */
	public Boolean containsKey(String cacheName, Object key) {
		palio.modules.cache.Cache cache = (palio.modules.cache.Cache) userCaches
				.get(cacheName);
		if (cache == null) {
			// Returns null rather than FALSE for an unknown cache, so callers can tell a missing
			// cache from a missing key.
			return null;
		}
		return cache.containsKey(key);
	}

	/**
	 * Zwraca ilość elementów w cache ogólnym.
	 * 
	 * @return liczba elementów
	 */
	public Long getElementCount() {
		// The int size is widened to long and boxed as Long.
		return (long) generalCache.size();
	}

	/**
	 * Zwraca ilość elementów w cache o podanej nazwie.
	 * 
	 * @param cacheName
	 *            nazwa cache
	 * @return liczba elementów
	 */
	public Long getElementCount(String cacheName) {
		palio.modules.cache.Cache cache = (palio.modules.cache.Cache) userCaches.get(cacheName);
		if (cache == null) {
			// null marks an unknown cache name, which is distinct from a count of zero for an
			// existing empty cache.
			return null;
		}
		return (long) cache.size();
	}

	/**
	 * Zwraca ilość cache prywatnych.
	 * 
	 * @return liczba cache prywatnych
	 */
	public Long getUserCacheCount() {
		// Counts named caches only; the general cache is never included.
		return (long) userCaches.size();
	}

	/**
	 * Zwraca tablicę ze nazwami cache prywatnych.
	 * 
	 * @return tablica z nazwami cache prywatnych
	 */
	public Object[] getUserCacheNames() {
		// toArray builds a new array, so changing the returned array does not touch userCaches.
		return userCaches.keys().toArray();
	}

	/**
	 * Zwraca tablicę kluczy elementów generalnego cache.
	 * 
	 * @return tablica kluczy elementów cache
	 */
	public Object[] getCacheKeys() {
		return generalCache.keys().toArray();
	}

	/**
	 * Zwraca tablicę kluczy elementów cache o podanej nazwie.
	 * 
	 * @param cacheName
	 *            nazwa cache
	 * @return tablica kluczy elementów cache
	 */
	public Object[] getCacheKeys(String cacheName) {
		palio.modules.cache.Cache cache = (palio.modules.cache.Cache) userCaches
				.get(cacheName);
		if (cache == null) {
			// An unknown name gives null, while an existing empty cache gives an empty array.
			return null;
		}
		return cache.keys().toArray();
	}
}
