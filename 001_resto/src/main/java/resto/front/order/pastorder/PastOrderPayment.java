/*
 * Records one payment of a past order: its payment type, its transaction type and its sum. Each
 * value is set and read through a plain accessor pair, with no checks or computation.
 */
package resto.front.order.pastorder;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.back.accounting.TransactionType;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.payment.PaymentType;

/**
 * Информация о платеже прошлого заказа.
 */
@DataClass
public class PastOrderPayment {
    /**
     * All three fields start as null despite the non-null annotations, so each getter returns null
     * until its matching setter has run.
     */
    private @NotNull @org.jetbrains.annotations.NotNull PaymentType paymentType = null;
    private @NotNull @org.jetbrains.annotations.NotNull TransactionType transactionType;
    private @NotNull @org.jetbrains.annotations.NotNull BigDecimal sum = null;

    @ConstructorWithoutArgs
    public PastOrderPayment() {
        // The no-argument constructor only sets transactionType to null. That gives it the same
        // starting state the field initializers give the other two fields.
        transactionType = null;
    }

    public void setPaymentType(@org.jetbrains.annotations.NotNull PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public @org.jetbrains.annotations.NotNull PaymentType getPaymentType() {
        return paymentType;
    }

    public void setSum(@org.jetbrains.annotations.NotNull BigDecimal sum) {
        this.sum = sum;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getSum() {
        return sum;
    }

    public void setTransactionType(@org.jetbrains.annotations.NotNull TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public @org.jetbrains.annotations.NotNull TransactionType getTransactionType() {
        return transactionType;
    }
}
