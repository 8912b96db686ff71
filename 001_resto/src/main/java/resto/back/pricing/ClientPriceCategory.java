package resto.back.pricing;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A category of guests with prices of their own (staff, regular guests, ...) beside the base prices of the menu. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ClientPriceCategory extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected ClientPriceCategory() {
    }
}
