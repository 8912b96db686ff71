package resto.db;

import java.util.Comparator;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import com.google.common.base.Function;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.db.hibernate.Property;

/**
 * Anything with an id: cached entities, and rows kept only in their Hibernate table (transactions,
 * document items). Two entities are equal when they have the same id and one's class is the
 * other's (a Hibernate proxy and its entity, for one); an entity without an id equals only itself.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class Entity {
    public static final Property<Guid> ID = new Property<>("id");

    public static final Function<Entity, Guid> FUNCTION_ID = Entity::getId;

    private static final Comparator<Entity> CLASS_ID_COMPARATOR =
            Comparator.<Entity, String>comparing(e -> TypesUtil.getDataClass(e).getName()).thenComparing(Entity::getId);

    @Id
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid id;

    protected Entity() {
    }

    protected Entity(Guid id) {
        this.id = id;
    }

    public Guid getId() {
        return id;
    }

    public void setId(Guid id) {
        this.id = id;
    }

    /** The id; a subclass may narrow what it stands for (a server node's id, for one). */
    public Guid getGuid() {
        return getId();
    }

    /** Orders entities by class name, then by id. */
    @NotNull
    public static Comparator<Entity> getClassIdComparator() {
        return CLASS_ID_COMPARATOR;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Entity) || id == null) {
            return false;
        }
        Entity other = (Entity) o;
        return id.equals(other.getId()) && (getClass().isInstance(o) || o.getClass().isInstance(this));
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return toStringOverride();
    }

    /** The text of {@link #toString()}: the class and the id unless a subclass says more. */
    protected String toStringOverride() {
        return getClass().getSimpleName() + "(" + id + ")";
    }
}
