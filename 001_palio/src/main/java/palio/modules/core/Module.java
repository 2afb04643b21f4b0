package palio.modules.core;

import java.util.Properties;

import palio.Instance;
import palio.PalioException;

/**
 * Base of the script modules: one object per instance, created with the module's configuration
 * parameters.
 */
public abstract class Module {

    protected final Instance instance;

    private final Properties params;

    protected Module(Instance instance, Properties params) {
        this.instance = instance;
        this.params = params != null ? params : new Properties();
    }

    /** The module's configuration parameter, or null. */
    public String getConfigParam(String name) {
        return params.getProperty(name);
    }

    public abstract String getVersion();

    /** Loads the module's labels; modules without their own labels have nothing to do. */
    protected void initModuleTranslations() throws PalioException {
    }
}
