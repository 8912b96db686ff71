package resto.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The operation reads the database directly, not only the entity cache. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UsesDB {
    /** Pending cache changes must reach the database before the call (immediate here: commits are synchronous). */
    boolean requiresSync() default true;
}
