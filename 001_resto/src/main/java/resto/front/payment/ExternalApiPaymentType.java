/*
 * Defines a non-cash payment type that also carries a cash receipt account. The public constructor
 * sets the account after the superclass constructor, and the setter replaces it between updating()
 * and update().
 */
package resto.front.payment;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.Updatable;

@DataClass
public class ExternalApiPaymentType extends NonCashPaymentType {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Account cashReceiptAccount;

    /**
     * The no-argument constructor leaves cashReceiptAccount null until it is set.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalApiPaymentType() {
    }

    public ExternalApiPaymentType(Guid id, String name, PaymentSystem paymentSystem, PaymentGroup paymentGroup, @org.jetbrains.annotations.NotNull Account cashReceiptAccount, PaymentMethod paymentMethod) {
        super(id, name, paymentSystem, paymentGroup, paymentMethod);
        this.cashReceiptAccount = cashReceiptAccount;
    }

    @org.jetbrains.annotations.NotNull
    public Account getCashReceiptAccount() {
        return cashReceiptAccount;
    }

    @Nullable
    public Account getCashReceiptAccountNullable() {
        return cashReceiptAccount;
    }

    public void setCashReceiptAccount(@org.jetbrains.annotations.NotNull Account cashReceiptAccount) {
        updating();
        this.cashReceiptAccount = cashReceiptAccount;
        update();
    }
}
