/*
 * Field annotation kept at runtime so reflection can read it; its three boolean flags all default
 * to true, so only flags written as false differ from the defaults.
 */
package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the client model converter renders a field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConverterProperties {
    boolean createField() default true;

    boolean createGetter() default true;

    boolean createSetter() default true;
}
