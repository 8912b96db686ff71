package resto.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An index of the table of a Hibernate entity, created by the schema upgrade.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TableIndex {
    /** Index name; empty for a name built from the table and columns. */
    String name() default "";

    String[] columnNames();

    /** Column expressions used instead of {@link #columnNames()} on PostgreSQL. */
    String[] postgresColumnNames() default {};

    String[] includedColumnNames() default {};

    boolean clustered() default false;

    boolean unique() default false;

    /** SQL condition of a filtered (partial) index; empty for none. */
    String filteringCondition() default "";
}
