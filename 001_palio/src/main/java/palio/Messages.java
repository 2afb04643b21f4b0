package palio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Labels of the server's messages, read from {@code palio/messages.properties}.
 */
public final class Messages {

    private static final Properties LABELS = load(Messages.class, "/palio/messages.properties");

    private Messages() {
    }

    /** The label, or its key when there is none. */
    public static String getLabel(String key) {
        return LABELS.getProperty(key, key);
    }

    /** Reads a properties file (UTF-8) from the class path. */
    public static Properties load(Class<?> owner, String path) {
        Properties properties = new Properties();
        try (InputStream in = owner.getResourceAsStream(path)) {
            if (in != null) {
                properties.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + path, e);
        }
        return properties;
    }
}
