package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class (and, inherited, its subclasses) whose instances the entity manager holds in
 * memory, loaded and stored through {@link #loader()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface RootCachedEntity {
    /** The loader class that reads and writes the entities of this class. */
    Class<?> loader();

    /** Whether subclasses are loaded together with this class, as one family under its loader. */
    boolean inheritance() default false;
}
