package palio.services.designer;

import java.util.Map;
import java.util.WeakHashMap;

import palio.Instance;

import torn.omea.framework.server.ServerContext;

/**
 * The designer server's side of an instance: its context, through which changes made by the
 * server and by the designer are announced to each other.
 */
public final class DesignerServices {
	private static final Map<Instance, ServerContext> servers = new WeakHashMap<Instance, ServerContext>();

	private DesignerServices() {
	}

	/** The instance's in-process designer server context, one per instance. */
	public static synchronized ServerContext getPalioDesignerServer(Instance instance) {
		ServerContext context = servers.get(instance);
		if (context == null) {
			context = new ServerContext();
			servers.put(instance, context);
		}
		return context;
	}
}
