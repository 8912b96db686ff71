package resto.chain.corporation;

import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

/**
 * A node of the chain's structure: the corporation at the root, legal entities and groups below
 * it, departments (restaurants) at the leaves.
 * <p>
 * Subclasses learn of their changes through {@link #onAfterSaved()}, {@link #onAfterUpdated()} and
 * {@link #onAfterDeleted()}, called right after the change is made.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class, inheritance = true)
public abstract class CorporatedEntity extends LocalizableNamePersistedEntity {
    @Updatable
    @DefaultNull
    private CorporatedEntity parent;

    protected CorporatedEntity() {
    }

    protected CorporatedEntity(Guid id, String name) {
        super(id, name);
    }

    protected CorporatedEntity(Guid id, LocalizedMessages name) {
        super(id, name);
    }

    /** The department this node is or lies in. */
    public abstract DepartmentEntity getDepartment();

    @Nullable
    public CorporatedEntity getParent() {
        return parent;
    }

    @Override
    public void save() {
        super.save();
        onAfterSaved();
    }

    /** Only a change of a saved node is an update: the setters a constructor or the save itself runs are not. */
    @Override
    public void update() {
        boolean saved = RestoServiceLocator.get(EntityManager.class).contains(this);
        super.update();
        if (saved) {
            onAfterUpdated();
        }
    }

    @Override
    public void setDeleted(boolean deleted) {
        super.setDeleted(deleted);
        if (deleted) {
            onAfterDeleted();
        }
    }

    public void onAfterSaved() {
    }

    public void onAfterUpdated() {
    }

    public void onAfterDeleted() {
    }
}
