/*
 * STAND-IN for the designer server's framework (torn.omea), which cannot be had here: a pool whose
 * objects are named by keys.
 */
package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

public class SimplePool implements OmeaPool {
	private final String id;

	public SimplePool(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public OmeaObjectId getObjectId(Object key) {
		return new Id(key);
	}

	/** The id of the pool's object with the given key. */
	public class Id implements OmeaObjectId {
		private final Object key;

		Id(Object key) {
			this.key = key;
		}

		public OmeaPool getPool() {
			return SimplePool.this;
		}

		public Object getKey() {
			return key;
		}
	}
}
