package resto.back.store;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A user-defined category of products, used by reports and tax rules. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductCategory extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected ProductCategory() {
    }

    /** A new category; the caller saves it. */
    public ProductCategory(Guid id, String name) {
        super(id, name);
    }

    public void markDeleted() {
        setDeleted(true);
    }
}
