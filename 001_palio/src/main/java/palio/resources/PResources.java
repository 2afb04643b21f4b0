package palio.resources;

import java.util.Properties;

import palio.Messages;

/**
 * Texts of the modules, read from {@code palio/resources/PResources.properties}.
 */
public final class PResources {

    private static final Properties TEXTS = Messages.load(PResources.class, "/palio/resources/PResources.properties");

    private PResources() {
    }

    /** The text, or its key when there is none. */
    public static String get(String key) {
        return TEXTS.getProperty(key, key);
    }
}
