package resto.back.store;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;

/** A document whose revenue is debited to an account of its own (cash, credit, ...). */
public interface WithRevenueDebitAccount {
    @Nullable
    Account getRevenueDebitAccount();

    void setRevenueDebitAccount(@Nullable Account revenueDebitAccount);
}
