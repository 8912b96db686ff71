package resto.back.sales;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A kind of order (in the restaurant, delivery, takeaway, ...). */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class OrderType extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected OrderType() {
    }
}
