package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the no-argument constructor the XML converter creates objects with; kept for the client
 * model as well.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.CONSTRUCTOR)
public @interface ConstructorWithoutArgs {
    /** Whether the constructor is public in the client model. */
    boolean publicInSharp() default false;
}
