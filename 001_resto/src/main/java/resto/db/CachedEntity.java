package resto.db;

import javax.persistence.MappedSuperclass;

import resto.core.RestoServiceLocator;
import resto.utils.WithLocalRevision;

/**
 * An entity whose changes the entity manager tracks and stamps with the revision of the commit
 * that wrote them. A change is announced with {@link #updating()} before it and {@link #update()}
 * after it; a new entity is registered with {@link #save()}. All three need the write transaction
 * of the entity manager.
 */
@MappedSuperclass
public abstract class CachedEntity extends Entity implements WithLocalRevision.Writable {
    private int revision;
    private int revisionPart;

    protected CachedEntity() {
    }

    protected CachedEntity(Guid id) {
        super(id);
    }

    /** Registers the new entity in the current transaction. */
    public void save() {
        RestoServiceLocator.get(EntityManager.class).onSave(this);
    }

    /** Announces a change about to be made, so that a rollback can restore the entity. */
    public void updating() {
        RestoServiceLocator.get(EntityManager.class).onUpdating(this);
    }

    /** Marks the entity changed in the current transaction. */
    public void update() {
        RestoServiceLocator.get(EntityManager.class).onUpdate(this);
    }

    /**
     * Saves the entity, or, when an entity with its id is held already, copies this one's state
     * into that one.
     */
    public void mergeSaveOrUpdate() {
        RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(this);
    }

    /** Soft deletion; only persisted entities have it. */
    public boolean isDeleted() {
        return false;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    /** Set by the entity manager on commit. */
    public void setRevision(int revision) {
        this.revision = revision;
    }

    @Override
    public int getRevisionPart() {
        return revisionPart;
    }

    @Override
    public void setRevisionPart(int revisionPart) {
        this.revisionPart = revisionPart;
    }
}
