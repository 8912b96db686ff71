package resto.config;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A restaurant concept (brand or format); settings and documents can be limited to one. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Conception extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected Conception() {
    }
}
