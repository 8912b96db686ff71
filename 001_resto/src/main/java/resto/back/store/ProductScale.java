package resto.back.store;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.EntityManager;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/** A set of sizes a product can be sold in (small, medium, large, ...). */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductScale extends LocalizableNamePersistedEntity {
    @ConstructorWithoutArgs
    protected ProductScale() {
    }

    /** The sizes of the scale, deleted ones included. */
    @NotNull
    public List<ProductSize> getProductSizes() {
        return RestoServiceLocator.get(EntityManager.class).getAll(ProductSize.class).stream()
                .filter(size -> equals(size.getProductScale()))
                .collect(Collectors.toList());
    }

    /** The not deleted size marked as the default one, or null. */
    @Nullable
    public ProductSize getDefaultProductSize() {
        return getProductSizes().stream().filter(size -> size.isDefault() && !size.isDeleted()).findFirst().orElse(null);
    }
}
