package resto.back.store;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A group of allergens a product may contain. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class AllergenGroup extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected AllergenGroup() {
    }
}
