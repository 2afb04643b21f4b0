package palio.modules;

import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * Module "lang": the language of the current request and labels in it, read from
 * palio/lang_LANGUAGE.properties, else palio/lang.properties.
 */
public class Lang extends Module {

	private static final String VERSION = "1.0.0";

	static {
		ModuleManager.registerModule("lang", Lang.class, 2);
	}

	public Lang(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	/** The language of the current request (its locale), or the instance's outside a request. */
	public String currentLanguage() {
		Current current = Instance.getCurrent();
		return (current != null ? current.getLocale() : instance.getLocale()).getLanguage();
	}

	/** The label of the key in the current language, or the key when there is none. */
	public String getTranslation(String key) {
		String label = Messages.load(Lang.class, "/palio/lang_" + currentLanguage() + ".properties").getProperty(key);
		return label != null ? label : Messages.load(Lang.class, "/palio/lang.properties").getProperty(key, key);
	}
}
