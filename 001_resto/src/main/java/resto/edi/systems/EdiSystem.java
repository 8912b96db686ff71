/*
 * A cached, persisted entity with a localizable name that records which kind of document
 * interchange one configured system uses; the caller supplies the id, the type and the name when
 * creating it.
 */
package resto.edi.systems;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

/** A configured electronic document interchange with suppliers. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class EdiSystem extends LocalizableNamePersistedEntity {
    private EdiSystemType type;

    /**
     * Leaves the type null.
     */
    @ConstructorWithoutArgs
    protected EdiSystem() {
    }

    public EdiSystem(Guid id, EdiSystemType type, LocalizedMessages name) {
        super(id, name);
        this.type = type;
    }
}
