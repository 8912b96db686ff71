package resto.back.store;

import org.jetbrains.annotations.Nullable;

/** A product in a size (null: no size). */
public interface WithProductSize extends WithProduct {
    @Nullable
    ProductSize getProductSize();
}
