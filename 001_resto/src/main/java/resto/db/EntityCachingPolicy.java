package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the cache hands out entities of a class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface EntityCachingPolicy {
    /** Client types (see {@code resto.ClientTypes}), or {@code "ALL"}, that never receive entities of this class. */
    String[] excludeFrom() default {};

    /** Whether a per-class local id is assigned when an entity is saved. */
    boolean autoAssignLocalId() default true;
}
