package resto.back.accounting;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/** A transaction made for an order, which it names by id. */
public interface AccountingTransactionWithOrderId {
    @NotNull
    Guid getOrderId();

    void setOrderId(@NotNull Guid orderId);
}
