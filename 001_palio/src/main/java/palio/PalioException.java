package palio;

/**
 * Checked exception of the server and its modules.
 */
public class PalioException extends Exception {

    private static final long serialVersionUID = 1L;

    private Object code;
    private String logger;

    public PalioException(String message) {
        super(message);
    }

    public PalioException(Throwable cause) {
        super(cause);
    }

    public PalioException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Error code given by the thrower, may be null. */
    public Object getCode() {
        return code;
    }

    /** Name of the log4j logger the error goes to, may be null. */
    public String getLogger() {
        return logger;
    }

    /** Wraps any throwable; a PalioException is returned unchanged. */
    public static PalioException putException(Throwable ex) {
        return ex instanceof PalioException ? (PalioException) ex : new PalioException(ex);
    }

    public static PalioException putException(String message, Throwable ex) {
        return ex instanceof PalioException ? (PalioException) ex : new PalioException(message, ex);
    }
}
