package resto.back.store;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** The kind of item a product is reported as on fiscal cheques (goods, service, prepayment, ...). */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductItemCategory extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected ProductItemCategory() {
    }
}
