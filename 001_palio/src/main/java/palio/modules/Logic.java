package palio.modules;

/**
 * Logical helpers used by the other modules.
 */
public class Logic {

    /**
     * @return the negation of the value; null for null
     */
    public static Boolean not(Boolean value) {
        return value == null ? null : Boolean.valueOf(!value.booleanValue());
    }
}
