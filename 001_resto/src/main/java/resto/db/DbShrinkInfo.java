/*
 * Maps one nullable date onto an Entity subclass through Hibernate field access; the date is set
 * through its setter and read back here only in toString.
 */
package resto.db;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;

import org.jetbrains.annotations.Nullable;

/** The one row telling when the database was last shrunk (SQL Server). */
@javax.persistence.Entity
@Access(AccessType.FIELD)
public class DbShrinkInfo extends Entity {
    @Nullable
    private Date lastShrinkDate;

    public DbShrinkInfo() {
        // Each new instance takes its id from Guid.next().
        super(Guid.next());
    }

    public void setLastShrinkDate(@Nullable Date lastShrinkDate) {
        this.lastShrinkDate = lastShrinkDate;
    }

    @Override
    public String toString() {
        return String.format("DbShrinkInfo{lastShrinkDate=%s}", lastShrinkDate);
    }
}
