/*
 * Ties a cash register and a group into one cached entity. Both links default to null and are
 * marked updatable. This class exposes them only through getters.
 */
package resto.config;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.CashRegister;

/** A place where orders are paid: a cash register within a group. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PointOfSale extends LocalizableNamePersistedEntity {
    /**
     * Null means no cash register is assigned.
     */
    @Updatable
    @DefaultNull
    private CashRegister cashRegister;

    /**
     * Null means the point belongs to no group.
     */
    @Updatable
    @DefaultNull
    private Group group;

    @ConstructorWithoutArgs
    protected PointOfSale() {
    }

    @Nullable
    public CashRegister getCashRegister() {
        return cashRegister;
    }

    @Nullable
    public Group getGroup() {
        return group;
    }
}
