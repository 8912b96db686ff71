package resto.back.accounting;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A kind of cash paid into or out of the till, with the account it is posted to. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PayInOutType extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected PayInOutType() {
    }
}
