package resto.front.card_processing;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.TimestampedEntityLoader;
import resto.front.payment.PaymentSystem;
import resto.utils.DateUtils;

/**
 * An operation with a card of an outside card system (bonus, gift or hotel card). Every system's
 * records share one table; the discriminator of the subclass tells them apart.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@RootCachedEntity(loader = CardTransaction.Loader.class, inheritance = true)
public abstract class CardTransaction extends CachedEntity {
    public static final ComparableProperty<Date> DATE = new ComparableProperty<>("date");

    @Nullable
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid orderId;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PaymentSystem paymentSystem;
    @Enumerated(EnumType.STRING)
    private CardTransactionType type;
    private Date date;
    private BigDecimal sum;

    protected CardTransaction() {
    }

    /** orderId is null for operations outside an order, such as a balance query. */
    protected CardTransaction(@NotNull Guid id, @Nullable Guid orderId, PaymentSystem paymentSystem,
                              CardTransactionType type, Date date, BigDecimal sum) {
        super(id);
        this.orderId = orderId;
        this.paymentSystem = paymentSystem;
        this.type = type;
        this.date = DateUtils.copyDate(date);
        this.sum = sum;
    }

    public Date getDate() {
        return date;
    }

    public CardTransactionType getType() {
        return type;
    }

    public BigDecimal getSum() {
        return sum;
    }

    /** Card operations are events: only those of the client period stay in memory. */
    public static class Loader extends TimestampedEntityLoader<CardTransaction> {
        protected Loader() {
            super(CardTransaction.class, DATE, CardTransaction::getDate, false, false);
        }
    }
}
