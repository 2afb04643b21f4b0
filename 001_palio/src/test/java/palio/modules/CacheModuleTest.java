/*
 * Checks how page code uses the cache module: the general cache and named caches. The server
 * starts once per class with the cache module added to instance "t", so every cache outlives a
 * single page and is shared by all tests in the class. Within a test, later pages read what
 * earlier pages stored, so the order of the run calls matters. Each assertion compares the whole
 * text a page prints, with values joined by '|'.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.ServerTestSupport;

/**
 * The cache module called from page code: the general cache and the named SIMPLE, FAST and
 * VOLUME caches, which live as long as the instance.
 */
public class CacheModuleTest extends ServerTestSupport {

	/**
	 * Prepended to page code so that c names the cache module; run also puts USER in front, so u
	 * and c are both bound.
	 */
	private static final String C = "<% def c = palio.Groovy.module('cache') %>";

	/**
	 * Hides the parent's no-argument startServer, so JUnit starts the server only through this
	 * one, with the cache module element inside instance "t".
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		startServer("<module name=\"cache\" class=\"palio.modules.Cache\"/>");
	}

	@Test
	public void generalCacheKeepsObjectsBetweenPages() throws Exception {
		// The page begins with clear because the general cache may still hold entries that another
		// test in this class stored.
		run(C + "<% c.clear(); c.put('a', 1); c.putAll([b: 2, d: 3]); c.remove('d') %>");
		// After putAll of b and d and the removal of d, two keys remain: elementCount is 2 and the
		// sorted keys are [a, b].
		assertEquals("1|true|false|2|[a, b]", run(C + "${c.get('a')}|${c.containsKey('b')}|${c.containsKey('d')}"
				+ "|${c.elementCount}|${c.cacheKeys.sort()}"));
		assertEquals("0", run(C + "<% c.clear() %>${c.getElementCount()}"));
	}

	@Test
	public void namedCachesWorkOnceCreated() throws Exception {
		// Before createSimpleCache, put on 's' is expected to store nothing: get, containsKey and
		// getElementCount print null, and isCacheCreated is false.
		assertEquals("null|null|null|false", run(C + "<% c.put('s', 'k', 1) %>${c.get('s', 'k')}|${c.containsKey('s', 'k')}"
				+ "|${c.getElementCount('s')}|${c.isCacheCreated('s')}"));
		assertEquals("1|2|[k]|true", run(C + "<% c.createSimpleCache('s'); c.createFastCache('f'); c.put('s', 'k', 1); c.putAll('f', [x: 2]) %>"
				+ "${c.get('s', 'k')}|${c.get('f', 'x')}|${c.getCacheKeys('s') as List}|${c.getCache('f').containsKey('x')}"));
		// Creating 'f' again as a simple cache is expected to keep the existing FastCache;
		// removing x brings its count to 0, and 's' still holds k.
		assertEquals("1|0|true", run(C + "<% c.createSimpleCache('f'); c.remove('f', 'x') %>${c.get('s', 'k')}"
				+ "|${c.getElementCount('f')}|${c.getCache('f') instanceof palio.modules.cache.FastCache}"));
		assertEquals("false|null", run(C + "<% c.deleteCache('s'); c.deleteCache('f') %>${c.isCacheCreated('s')}|${c.getCacheKeys('s')}"));
	}

	@Test
	public void volumeCacheDropsTheLeastRecentlyUsed() throws Exception {
		// With capacity 2, reading a after putting a and b leaves b least recently used, so
		// putting c evicts b and the keys are [a, c].
		assertEquals("[a, c]", run(C + "<% c.createVolumeCache('v', 2L); c.put('v', 'a', 1); c.put('v', 'b', 2); c.get('v', 'a');"
				+ " c.put('v', 'c', 3) %>${c.getCacheKeys('v').sort()}"));
		// A capacity of 0 is refused; the catch prints the exception's simple name.
		assertEquals("IllegalArgumentException", run(C + "<% try { c.createVolumeCache('v', 0L) } catch (e) { out.print(e.class.simpleName) } %>"));
	}

	@Test
	public void createCacheByTypeRefusesAnExistingName() throws Exception {
		// VOLUME with capacity 2 keeps only y and z of x, y, z. Creating 't' again throws a
		// PalioException with message "cache exists". The lowercase type 'simple' throws
		// IllegalArgumentException and leaves 'u' uncreated.
		assertEquals("[y, z]|cache exists|IllegalArgumentException|false", run(C + "<% c.createCache('t', 'VOLUME', [2L] as Object[]);"
				+ " c.putAll('t', [x: 1, y: 2, z: 3]) %>${c.getCacheKeys('t').sort()}"
				+ "|<% try { c.createCache('t', 'FAST', null) } catch (palio.PalioException e) { out.print(e.message) } %>"
				+ "|<% try { c.createCache('u', 'simple', null) } catch (e) { out.print(e.class.simpleName) } %>|${c.isCacheCreated('u')}"));
	}

	@Test
	public void clearingUserCachesKeepsThemWhileClearAllDropsThem() throws Exception {
		// clearUserCaches empties 'w' but keeps it as the one user cache, and leaves the general
		// cache's entry for key 1.
		assertEquals("0|1|[w]|1", run(C + "<% c.clearAll(); c.createSimpleCache('w'); c.put('w', 1, 1); c.put(1, 1); c.clearUserCaches() %>"
				+ "${c.getElementCount('w')}|${c.userCacheCount}|${c.userCacheNames as List}|${c.elementCount}"));
		// clearAll empties the general cache and drops 'w', so its element count prints null.
		assertEquals("0|0|null", run(C + "<% c.clearAll() %>${c.elementCount}|${c.userCacheCount}|${c.getElementCount('w')}"));
	}
}
