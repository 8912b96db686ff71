package resto.db;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

/**
 * The trace of an entity removed from the database: its id, simple class name and the revision of
 * the removal, so that clients and peers learn of it.
 */
@Entity
@Access(AccessType.FIELD)
public class DeletedEntity {
    @Id
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid id;

    @Column(nullable = false)
    private String entityType;

    private int revision;

    protected DeletedEntity() {
        // for Hibernate
    }

    public DeletedEntity(@NotNull Guid id, @NotNull String entityType, int revision) {
        this.id = id;
        this.entityType = entityType;
        this.revision = revision;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public String getEntityType() {
        return entityType;
    }

    public int getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        return String.format("DeletedEntity{%s %s, revision %d}", entityType, id, revision);
    }
}
