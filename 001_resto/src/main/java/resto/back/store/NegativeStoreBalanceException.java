package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.reports.StoreProductPair;

/** Processing would leave a product of a store with a negative balance. */
public class NegativeStoreBalanceException extends DisplayableException {
    public NegativeStoreBalanceException(@NotNull StoreProductPair storeProduct, @NotNull BigDecimal balance) {
        super(String.format("The balance of %s in %s would become negative: %s",
                storeProduct.getProduct().getName(), storeProduct.getStore().getName(), balance.toPlainString()));
    }
}
