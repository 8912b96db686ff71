package resto.back.store;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/** A kind of product as far as cooking losses go (meat, vegetables, ...). */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductTypeForCooking extends LocalizableNamePersistedEntity {
    /** Whether this is the default one. */
    @Updatable
    @DefaultBool(false)
    private boolean def;

    @ConstructorWithoutArgs
    protected ProductTypeForCooking() {
    }

    public boolean isDef() {
        return def;
    }
}
