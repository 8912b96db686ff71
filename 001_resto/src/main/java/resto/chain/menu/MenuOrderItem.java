package resto.chain.menu;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/** A product (size) in a menu order, with its new price (for a deleted one, the price it had). */
@DataClass
public class MenuOrderItem {
    @NotNull
    private Product product;
    @Nullable
    private ProductSize productSize;
    @Nullable
    private BigDecimal price;

    @ConstructorWithoutArgs
    protected MenuOrderItem() {
    }

    public MenuOrderItem(@NotNull Product product, @Nullable ProductSize productSize, @Nullable BigDecimal price) {
        this.product = product;
        this.productSize = productSize;
        this.price = price;
    }
}
