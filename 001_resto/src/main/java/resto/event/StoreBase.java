package resto.event;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;

/** A sold item from which store movements are worked out: what left the store and how much. */
public interface StoreBase {
    @NotNull
    Product getProduct();

    @Nullable
    ProductSize getProductSize();

    @NotNull
    BigDecimal getAmount();

    /** The VAT percent of the sale. */
    BigDecimal getNdsPercent();
}
