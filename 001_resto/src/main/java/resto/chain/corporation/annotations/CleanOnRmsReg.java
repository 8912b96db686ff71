package resto.chain.corporation.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field whose restaurant-local value is dropped when the restaurant registers in a chain, so
 * that the chain's value applies.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CleanOnRmsReg {
    /** Clean the fields inside the value (by their own marks) rather than the whole value. */
    boolean cleanInside() default false;
}
