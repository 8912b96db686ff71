/*
 * Stores a cached, persisted tag whose only own state is the group it belongs to; its name comes
 * from the localizable base class.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/** A tag products are marked with. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductTag extends LocalizableNamePersistedEntity {
    /**
     * Updatable, so a tag can be moved to another group, whose settings decide whether a product
     * may carry several of its tags.
     */
    @Updatable
    private ProductTagGroup productTagGroup;

    @ConstructorWithoutArgs
    protected ProductTag() {
    }

    @NotNull
    public ProductTagGroup getProductTagGroup() {
        return productTagGroup;
    }
}
