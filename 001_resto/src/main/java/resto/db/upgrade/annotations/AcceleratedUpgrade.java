package resto.db.upgrade.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import resto.db.TableIndex;

/**
 * A table an upgrade script works through in bulk. Before the script runs, the runner gives the
 * table the indexes the script needs (and on PostgreSQL the fill factor of the options); tables
 * handled by a {@link resto.db.upgrade.updaters.ColumnsUpdater} are left to it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(AcceleratedUpgrade.Container.class)
public @interface AcceleratedUpgrade {
    String table();

    /** The date column the script splits its work by; empty for none. */
    String dateColumn();

    boolean columnsUpdater();

    /** The script only reads the table. */
    boolean readOnly() default false;

    /** Indexes the script's queries need. */
    TableIndex[] indexes() default {};

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface Container {
        AcceleratedUpgrade[] value();
    }
}
