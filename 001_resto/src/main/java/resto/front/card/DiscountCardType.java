package resto.front.card;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A kind of discount card and the discount it gives. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DiscountCardType extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected DiscountCardType() {
    }
}
