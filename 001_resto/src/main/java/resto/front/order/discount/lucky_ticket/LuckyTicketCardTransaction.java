/*
 * Card transaction subtype for lucky-ticket payments, stored with other card transactions and told
 * apart by the discriminator value "LT". Beyond the common fields passed to CardTransaction, it
 * carries the card secret, the device id and the payment method. Every setter brackets its
 * assignment between the base class's updating() and update() calls.
 */
package resto.front.order.discount.lucky_ticket;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;

/**
 * With the default single-table inheritance strategy, rows of this subtype share the
 * CardTransaction table.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("LT")
public class LuckyTicketCardTransaction extends CardTransaction {

    private String cardSecret;

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid deviceId;

    private LuckyTicketPaymentMethod method;

    private Date luckyTicketOperationTime;
    private Integer luckyTicketTransactionId;

    /** Конструктор для гибернейта */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected LuckyTicketCardTransaction() {
    }

    /**
     * The order id may be null; the common fields go to CardTransaction and the three lucky-ticket
     * fields are kept here.
     */
    public LuckyTicketCardTransaction(Guid id, @Nullable Guid orderId, PaymentSystem paymentSystem,
        CardTransactionType type, Date date, BigDecimal sum, String cardSecret, Guid deviceId,
        LuckyTicketPaymentMethod method) {

        super(id, orderId, paymentSystem, type, date, sum);
        this.cardSecret = cardSecret;
        this.deviceId = deviceId;
        this.method = method;
    }

    public String getCardSecret() {
        return cardSecret;
    }

    public void setCardSecret(String cardSecret) {
        // The assignment sits between updating() and update(), the same bracket each setter here
        // uses around its change.
        updating();
        this.cardSecret = cardSecret;
        update();
    }

    public Guid getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Guid deviceId) {
        updating();
        this.deviceId = deviceId;
        update();
    }

    public LuckyTicketPaymentMethod getMethod() {
        return method;
    }

    public void setMethod(LuckyTicketPaymentMethod method) {
        updating();
        this.method = method;
        update();
    }
}
