/*
 * Root cached entity loaded by PersistedEntityLoader and named through its localizable-name base;
 * its only constructor is the protected no-argument one.
 */
package resto.front.currency;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A foreign currency the restaurant accepts. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CurrencyEntity extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected CurrencyEntity() {
    }
}
