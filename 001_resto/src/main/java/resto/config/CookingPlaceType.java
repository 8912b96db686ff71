package resto.config;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A kind of place dishes are cooked at (kitchen, bar, ...); products name the one they go to. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CookingPlaceType extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected CookingPlaceType() {
    }
}
