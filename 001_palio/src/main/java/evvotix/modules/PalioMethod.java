package evvotix.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * Describes a module method to the page code: the meaning of its result, and whether it gives the
 * same result for the same arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PalioMethod {

    PalioParamMeaning[] meaning() default {};

    boolean predictable() default false;
}
