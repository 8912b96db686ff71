package resto.back.store;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A user-defined list of values products are categorized by. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CustomCategoryList extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected CustomCategoryList() {
    }
}
