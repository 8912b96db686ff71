package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

/** The size and amount factor of items sold without a size. */
public final class ProductSizeConstants {
    /** No size. */
    @Nullable
    public static final ProductSize DEFAULT_PRODUCT_SIZE = null;

    /** A whole portion. */
    public static final BigDecimal DEFAULT_AMOUNT_FACTOR = BigDecimal.ONE;

    private ProductSizeConstants() {
    }
}
