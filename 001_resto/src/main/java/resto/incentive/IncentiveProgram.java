package resto.incentive;

import com.google.common.base.Predicate;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * A program of incentive pay for employees, calculated over cash sessions. An informational
 * program only shows its figures and pays nothing.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class IncentiveProgram extends LocalizableNamePersistedEntity {
    public static final Predicate<IncentiveProgram> PREDICATE_ACTIVE = IncentiveProgram::isActive;
    /** Programs calculated from the employees' session revenue, which is then kept (SessionRevenueEntry). */
    public static final Predicate<IncentiveProgram> PREDICATE_NEED_STORE_REVENUE = IncentiveProgram::isNeedStoreRevenue;

    @Updatable
    @DefaultBool(true)
    private boolean active = true;

    @Updatable
    @DefaultBool(false)
    private boolean informational;

    @Updatable
    @DefaultBool(false)
    private boolean needStoreRevenue;

    @ConstructorWithoutArgs
    protected IncentiveProgram() {
    }

    public IncentiveProgram(Guid id, String name, boolean informational, boolean needStoreRevenue) {
        super(id, name);
        this.informational = informational;
        this.needStoreRevenue = needStoreRevenue;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isInformational() {
        return informational;
    }

    public boolean isNeedStoreRevenue() {
        return needStoreRevenue;
    }
}
