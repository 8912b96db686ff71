package resto.back.store;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/** The kind of item a product is reported as on fiscal cheques (goods, service, prepayment, ...). */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductItemCategory extends LocalizableNamePersistedEntity {
    /** The code the fiscal register knows the category by. */
    @Updatable
    @DefaultNull
    @Nullable
    private String code;

    /** A predefined category; it cannot be deleted. */
    @DefaultBool(false)
    private boolean system;

    @ConstructorWithoutArgs
    protected ProductItemCategory() {
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public boolean isSystem() {
        return system;
    }
}
