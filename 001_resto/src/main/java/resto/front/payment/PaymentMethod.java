package resto.front.payment;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** How a payment is settled for fiscal purposes (cash, non-cash, postpay, ...). */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PaymentMethod extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected PaymentMethod() {
    }
}
