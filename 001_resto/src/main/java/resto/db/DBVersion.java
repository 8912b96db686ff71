package resto.db;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.jetbrains.annotations.Nullable;

import resto.Version;
import resto.db.hibernate.ComparableProperty;

/**
 * The single row describing the database: the global revision, the revision up to which deleted
 * entities were cleaned away, and the server version, database vendor and locale it was last used
 * with.
 */
@Entity
@Access(AccessType.FIELD)
public class DBVersion {
    public static final ComparableProperty<Integer> REVISION = new ComparableProperty<>("revision");

    /** Always 1: a second row cannot be stored. */
    @Id
    private int id = 1;

    private int revision;

    private int maxRevisionWithoutDeletedEntities;

    private String serverVersion;

    private String dbVendor;

    private String userLanguage;

    private String userCountry;

    /** A new row at revision 0 for the running server version. */
    public DBVersion() {
        serverVersion = Version.getCurrentVersion().getLongDescription();
    }

    public int getRevision() {
        return revision;
    }

    public int getMaxRevisionWithoutDeletedEntities() {
        return maxRevisionWithoutDeletedEntities;
    }

    public void setMaxRevisionWithoutDeletedEntities(int maxRevisionWithoutDeletedEntities) {
        this.maxRevisionWithoutDeletedEntities = maxRevisionWithoutDeletedEntities;
    }

    @Nullable
    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(@Nullable String serverVersion) {
        this.serverVersion = serverVersion;
    }

    @Override
    public String toString() {
        return String.format("DBVersion{revision=%d, serverVersion=%s, dbVendor=%s}", revision, serverVersion, dbVendor);
    }
}
