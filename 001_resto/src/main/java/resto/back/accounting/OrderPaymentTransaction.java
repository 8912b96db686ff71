/*
 * Forms the abstract base entity for transactions that pay for an order in a cafe session. Besides
 * the base posting data it keeps the payment type and order id, plus an optional receipt number,
 * fiscal flag, settlement currency with rate, and sum in that currency. The event constructor
 * unpacks an OrderPaymentEvent and takes the transaction type from the payment type, then hands
 * over to the full constructor. That constructor passes the posting fields to
 * CafeSessionTransaction and stores the payment type and order id. Static Function and Property
 * constants give callers accessors and property paths for these fields.
 */
package resto.back.accounting;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.ICafeSession;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.currency.CurrencyEntity;
import resto.front.currency.CurrencyRateInfo;
import resto.front.payment.PaymentType;

@Entity
@Access(AccessType.FIELD)
@Inheritance
public abstract class OrderPaymentTransaction extends CafeSessionTransaction implements AccountingTransactionWithOrderId {

    /**
     * These Guava functions let callers map or index collections of payment transactions by order
     * id or payment type without writing lambdas each time.
     */
    public static final Function<OrderPaymentTransaction, Guid> FUNCTION_ORDER_ID =
        input -> input.getOrderId();

    public static final Function<OrderPaymentTransaction, PaymentType> FUNCTION_PAYMENT_TYPE =
            input -> input.getPaymentType();

    /**
     * Each property name must match a field name. CURRENCY and CURRENCY_RATE use dotted paths into
     * the embedded currencyRateInfo.
     */
    public static final Property<Guid> ORDER_ID = new Property("orderId");
    public static final Property<PaymentType> PAYMENT_TYPE = new Property("paymentType");
    public static final Property<CurrencyEntity> CURRENCY = new Property("currencyRateInfo.currency");
    public static final Property<BigDecimal> CURRENCY_RATE = new Property("currencyRateInfo.currencyRate");
    public static final Property<BigDecimal> SUM_IN_CURRENCY = new Property("sumInCurrency");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PaymentType paymentType;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid orderId;

    // Номер чека
    private Integer chequeNumber;

    // Фискальность чека
    private Boolean isFiscal;

    /**
     * Информация о валюте расчёта и курсе к валюте ресторана.
     */
    @Embedded
    @AttributeOverrides({
        // The embedded currency and rate are stored in columns named "currency" and "currencyRate"
        // of this entity's own row.
        @AttributeOverride(name = "currency",     column = @Column(name = "currency")),
        @AttributeOverride(name = "currencyRate", column = @Column(name = "currencyRate"))
    })
    @DefaultNull
    @Nullable
    private CurrencyRateInfo currencyRateInfo;

    /**
     * Сумма в валюте расчёта.
     */
    @DefaultNull
    @Nullable
    private BigDecimal sumInCurrency;

    /**
     * JPA needs a no-argument constructor to load entities, and it leaves every field unset.
     */
    protected OrderPaymentTransaction() {}

    protected OrderPaymentTransaction(
            @NotNull PaymentType paymentType,
            Account accountFrom,
            Account accountTo,
            BigDecimal sum,
            User counteragentFrom,
            User counteragentTo,
            OrderPaymentEvent event)
    {
        // The event must be non-null, since the date, cashier, session, auth data, cause event id
        // and order id all come from it. The paymentType must also be non-null, because the
        // transaction type is derived from it.
        this(
            event.getDate(),
            paymentType,
            accountFrom,
            accountTo,
            sum,
            counteragentFrom,
            counteragentTo,
            event.getCashier(),
            event.getSession(),
            event.getAuth(),
            event.getId(),
            event.getOrderId(),
            paymentType.getTransactionType()
        );
    }

    protected OrderPaymentTransaction(
            Date date,
            @NotNull PaymentType paymentType,
            Account accountFrom,
            Account accountTo,
            BigDecimal sum,
            User counteragentFrom,
            User counteragentTo,
            User cashier,
            ICafeSession session,
            AuthData auth,
            Guid causeEventId,
            @NotNull Guid orderId,
            TransactionType transactionType)
    {
        // The argument order here is date, type, source, target, sum, the two counteragents,
        // cashier, session, auth data and cause event id.
        super(
            date,
            transactionType,
            accountFrom,
            accountTo,
            sum,
            counteragentFrom,
            counteragentTo,
            cashier,
            session,
            auth,
            causeEventId
        );

        // No constructor sets chequeNumber, isFiscal, currencyRateInfo or sumInCurrency, so they
        // stay null until their setters are called.
        this.paymentType = paymentType;
        this.orderId = orderId;
    }

    @NotNull
    public PaymentType getPaymentType() {
        return paymentType;
    }

    @Override
    @Nullable
    public Set<DepartmentEntity> getAllowedDepartments() {
        // Department restrictions come entirely from the payment type, and a null result is passed
        // through unchanged.
        return paymentType.getDepartments();
    }

    /**
     * Only the stored payment type changes here; the transaction type chosen from the old payment
     * type at construction stays as it was.
     */
    public void setPaymentType(@NotNull PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    @NotNull
    @Override
    public Guid getOrderId() {
        return orderId;
    }

    @Override
    public void setOrderId(@NotNull Guid orderId) {
        this.orderId = orderId;
    }

    public Integer getChequeNumber() {
        return chequeNumber;
    }

    public void setChequeNumber(Integer chequeNumber) {
        this.chequeNumber = chequeNumber;
    }

    public Boolean getIsFiscal() {
        return isFiscal;
    }

    public void setIsFiscal(Boolean isFiscal) {
        this.isFiscal = isFiscal;
    }

    @Nullable
    public CurrencyRateInfo getCurrencyRateInfo() {
        return currencyRateInfo;
    }

    public void setCurrencyRateInfo(@Nullable CurrencyRateInfo currencyRateInfo) {
        this.currencyRateInfo = currencyRateInfo;
    }

    @Nullable
    public BigDecimal getSumInCurrency() {
        return sumInCurrency;
    }

    public void setSumInCurrency(@Nullable BigDecimal sumInCurrency) {
        this.sumInCurrency = sumInCurrency;
    }
}
