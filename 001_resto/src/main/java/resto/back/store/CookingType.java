package resto.back.store;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/** A way of cooking (boiling, frying, ...); the default one loses nothing. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CookingType extends LocalizableNamePersistedEntity {
    /** Whether this is the default one. */
    @Updatable
    @DefaultBool(false)
    private boolean def;

    @ConstructorWithoutArgs
    protected CookingType() {
    }

    public boolean isDef() {
        return def;
    }
}
