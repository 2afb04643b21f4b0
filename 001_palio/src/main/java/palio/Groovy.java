package palio;

/**
 * What page code reaches through {@code palio.Groovy}.
 */
public final class Groovy {

    private Groovy() {
    }

    /** The current instance's module of that name. */
    public static Object module(String name) throws PalioException {
        return Instance.getCurrent().getInstance().getModule(name);
    }
}
