package resto.back.store;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/** A group of product tags (spicy, vegetarian, ...). */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductTagGroup extends LocalizableNamePersistedEntity {
    /** Whether a product may carry several tags of the group. */
    @Updatable
    @DefaultBool(true)
    private boolean canSelectMultipleTags = true;

    @ConstructorWithoutArgs
    protected ProductTagGroup() {
    }

    public boolean isCanSelectMultipleTags() {
        return canSelectMultipleTags;
    }
}
