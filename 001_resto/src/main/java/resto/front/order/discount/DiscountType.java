package resto.front.order.discount;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/** A kind of discount or increase the front can apply to orders. */
@RootCachedEntity(loader = PersistedEntityLoader.class, inheritance = true)
public class DiscountType extends LocalizableNamePersistedEntity {
    @Updatable
    @DefaultNull
    private Set<DepartmentEntity> departments;

    @ConstructorWithoutArgs
    protected DiscountType() {
    }

    /** The departments it applies in; null for all. */
    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }
}
