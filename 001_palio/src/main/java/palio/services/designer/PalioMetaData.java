package palio.services.designer;

import torn.omea.framework.core.std.SimplePool;

/**
 * The pools of objects the designer server knows; an object's id names its pool and key.
 */
public final class PalioMetaData {
	private static final SimplePool GLOBALS = new SimplePool("globals");
	private static final SimplePool OBJECTS = new SimplePool("objects");

	private PalioMetaData() {
	}

	/** The global parameters (p_global_params), keyed by name. */
	public static SimplePool globals() {
		return GLOBALS;
	}

	/** The objects (p_objects), keyed by id. */
	public static SimplePool objects() {
		return OBJECTS;
	}
}
