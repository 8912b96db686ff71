package resto.db;

import java.util.Date;

import com.google.common.base.Function;

/**
 * A cached entity stored as XML in the table {@code entity} (one row a entity, see
 * {@link XMLConverter}) rather than in a Hibernate table of its own. Deleting one only marks it
 * deleted.
 */
public abstract class PersistedEntity extends CachedEntity {
    public static final Function<PersistedEntity, Date> FUNCTION_MODIFIED = PersistedEntity::getModified;

    private Date created;
    private Date modified;
    /** A number unique within the class, assigned on save unless the class's caching policy says no. */
    private int localId;
    private boolean deleted;

    protected PersistedEntity() {
    }

    protected PersistedEntity(Guid id) {
        super(id);
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        updating();
        this.localId = localId;
        update();
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        updating();
        this.deleted = deleted;
        update();
    }
}
