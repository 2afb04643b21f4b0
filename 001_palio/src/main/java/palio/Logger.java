/*
 * Sends the server's log messages to log4j. getLogger builds a logger name from the instance's
 * name and a topic, the instance-aware methods log under the "error" topic, and the methods
 * without an instance use the shared "palio" logger.
 */
package palio;

/**
 * Logging of the server: log4j loggers named after the instance.
 */
public final class Logger {

    /**
     * In log4j's dotted hierarchy this logger is the ancestor of every per-instance logger, so by
     * default its appenders also receive their events.
     */
    private static final org.apache.log4j.Logger SERVER = org.apache.log4j.Logger.getLogger("palio");

    private Logger() {
    }

    /** The log4j logger {@code palio.<instance>.<name>}. */
    public static org.apache.log4j.Logger getLogger(Instance instance, String name) {
        // Instance "shop" with name "error" gives "palio.shop.error"; a null instance gives
        // "palio.error".
        return org.apache.log4j.Logger.getLogger("palio." + (instance != null ? instance.getName() + '.' : "") + name);
    }

    public static void error(String message) {
        SERVER.error(message);
    }

    public static void error(Instance instance, String message, Throwable ex) {
        getLogger(instance, "error").error(message, ex);
    }

    public static void fatal(Instance instance, String message) {
        getLogger(instance, "error").fatal(message);
    }

    public static void fatal(Instance instance, String message, Throwable ex) {
        getLogger(instance, "error").fatal(message, ex);
    }

    public static void warn(String message) {
        SERVER.warn(message);
    }

    public static void warn(String message, Throwable ex) {
        SERVER.warn(message, ex);
    }
}
