package resto.back.store;

import resto.db.ConstructorWithoutArgs;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** What a supplier calls and codes the products it supplies. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class SupplierInfo extends PersistedEntity {
    @ConstructorWithoutArgs
    protected SupplierInfo() {
    }
}
