package resto.back.store;

import resto.db.ConstructorWithoutArgs;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A unit products are measured in (kilogram, litre, piece, ...). */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class MeasureUnit extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected MeasureUnit() {
    }
}
