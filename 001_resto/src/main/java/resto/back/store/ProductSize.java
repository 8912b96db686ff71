package resto.back.store;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/** A size of a product scale. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductSize extends LocalizableNamePersistedEntity {
    public static final Comparator<ProductSize> ID_COMPARATOR = Comparator.comparing(Entity::getId);

    @Updatable
    @DefaultNull
    @Nullable
    private ProductScale productScale;

    /** The name on cheques and kitchen tickets. */
    @Updatable
    @DefaultNull
    @Nullable
    private String shortName;

    /** Whether the size is the one a product of the scale is sold in when none is chosen. */
    @Updatable
    @DefaultBool(false)
    private boolean defaultSize;

    /** A size without an id; it stands for no size (equal only to itself). */
    public ProductSize() {
    }

    @Nullable
    public ProductScale getProductScale() {
        return productScale;
    }

    @Nullable
    public String getShortName() {
        return shortName;
    }

    public boolean isDefault() {
        return defaultSize;
    }
}
