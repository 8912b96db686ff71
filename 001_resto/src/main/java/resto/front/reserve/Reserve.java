/*
 * Persists a reservation's group and status through Hibernate field access. The GROUP and STATUS
 * properties name these fields so that criteria queries can filter on them, as ReservesDao's
 * search for a group's open reservations does.
 */
package resto.front.reserve;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;

/** A table reservation (or a banquet) taken by a group's terminals. */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class Reserve extends CachedEntity {
    /**
     * The strings match the names of the fields below, and criteria built from these properties
     * refer to those fields by these names.
     */
    public static final Property<Group> GROUP = new Property<>("group");
    public static final Property<Status> STATUS = new Property<>("status");

    /** A reservation is active (OPEN) until the guests' order closes or it is cancelled. */
    public enum Status { OPEN, CLOSED, CANCELLED }

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Group group;
    /**
     * Stored as the constant's name, not its position, so reordering the Status constants leaves
     * stored rows readable, while renaming one does not.
     */
    @Enumerated(EnumType.STRING)
    private Status status;

    @ConstructorWithoutArgs
    protected Reserve() {
    }

    public Reserve(@NotNull Guid id, @NotNull Group group, @NotNull Status status) {
        super(id);
        this.group = group;
        this.status = status;
    }
}
