package resto.back.store;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A VAT rate class of products. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class TaxCategory extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected TaxCategory() {
    }
}
