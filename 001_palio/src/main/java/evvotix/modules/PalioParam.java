/*
 * Runtime-retained annotation on a module method's parameter, with one required meaning value that
 * reflective code can read, as PalioMethod does for the method.
 */
package evvotix.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * Describes the meaning of a module method's parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface PalioParam {

    PalioParamMeaning meaning();
}
