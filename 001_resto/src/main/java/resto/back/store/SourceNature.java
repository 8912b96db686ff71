/*
 * Persists a kind of product origin as a localized-name entity, loaded and cached through the
 * persisted-entity loader.
 */
package resto.back.store;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** Where a product comes from (own production, purchase, ...). */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class SourceNature extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected SourceNature() {
    }

    /**
     * Sets only the inherited deleted flag.
     */
    public void markDeleted() {
        setDeleted(true);
    }
}
