package resto.front.reserve;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A district of the town; addresses name it to tell where a street lies. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Region extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected Region() {
    }

    public Region(Guid id, String name) {
        super(id, name);
    }
}
