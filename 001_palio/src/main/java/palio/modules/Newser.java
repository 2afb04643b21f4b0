package palio.modules;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * The news module: its images and media (n_images, n_media) are served by html.media from the
 * module's connector (configuration parameter {@code connector}, else the data connector).
 */
public class Newser extends Module {

	private static final String VERSION = "1.0.0";

	static {
		ModuleManager.registerModule("newser", Newser.class, 2);
	}

	public Newser(Instance instance, Properties params) {
		super(instance, params);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	/** The name of the connector that holds the news tables. */
	public String getDefaultConnector() {
		String connector = getConfigParam("connector");
		return connector != null ? connector : instance.getDataConnector().getName();
	}
}
