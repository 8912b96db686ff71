/*
 * Stores a cached, persisted street with a name and an optional city; Hibernate reads and writes
 * the fields directly because access is set to FIELD.
 */
package resto.front.address;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;

/** A street of the delivery area, the base of every address. */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class Street extends CachedEntity {
    /**
     * The constructor stores the name as given, so the length limit rests on this column.
     */
    @Column(length = AddressConstants.MAX_STREET_NAME_LENGTH)
    private String name;
    /** Null for streets made by versions that had no cities. */
    @Nullable
    private String city;

    /**
     * For Hibernate, which fills the fields itself.
     */
    @ConstructorWithoutArgs
    protected Street() {
    }

    /**
     * city may be null, matching the nullable field.
     */
    public Street(@NotNull Guid id, String name, @Nullable String city) {
        super(id);
        this.name = name;
        this.city = city;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getCity() {
        return city;
    }
}
