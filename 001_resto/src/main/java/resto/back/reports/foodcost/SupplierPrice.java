package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.User;

/** A price a product can be bought at, per main unit, and who from. */
public interface SupplierPrice {
    @Nullable
    User getSupplier();

    @NotNull
    BigDecimal getPricePerUnit();
}
