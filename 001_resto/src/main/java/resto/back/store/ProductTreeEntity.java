package resto.back.store;

import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A node of the product tree: a product or a group of products. */
@RootCachedEntity(loader = PersistedEntityLoader.class, inheritance = true)
public abstract class ProductTreeEntity extends LocalizableNamePersistedEntity {
    protected ProductTreeEntity() {
    }
}
