package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An entity created by the front (POS) and sent to the server.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FrontSourceEntity {
    /** Overrides of how the front fills fields, as {@code "field ? expression"}. */
    String override() default "";
}
