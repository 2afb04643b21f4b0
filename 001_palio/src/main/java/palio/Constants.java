package palio;

import java.math.BigDecimal;

/**
 * Constants shared by the modules (used through implementation).
 */
public interface Constants {
    public static final BigDecimal DECIMAL_ZERO = BigDecimal.ZERO;
    public static final Long LONG_ZERO = 0L;
    public static final Long LONG_ONE = 1L;
    public static final Long LONG_TWO = 2L;
    public static final Long LONG_THREE = 3L;
}
