package palio.services.designer;

import palio.Instance;

import torn.omea.framework.server.ServerContext;

/**
 * The designer server's side of the running server: its context, shared by the instances,
 * through which changes made by the server and by the designer are announced to each other.
 */
public final class DesignerServices {
	private static ServerContext server = new ServerContext();

	private DesignerServices() {
	}

	/** A new context for a server that starts, before it creates its instances. */
	public static synchronized void startServer() {
		server = new ServerContext();
	}

	/** The in-process designer server context of the running server, the same for each instance. */
	public static synchronized ServerContext getPalioDesignerServer(Instance instance) {
		return server;
	}
}
