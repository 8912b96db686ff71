/*
 * Persists an HRS guest charge as a CardTransaction subclass in the single inheritance table, with
 * the discriminator value "HRS". It stores the guest's name, HRS identifier and room number as its
 * own columns, all marked not-null. Unlike the other card transactions, its constructor marks the
 * order id as not-null as well.
 */
package resto.front.card_processing.hrs;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("HRS")
public class HrsCardTransaction extends CardTransaction {

    //имя гостя
    @NotNull
    private String guestName;

    //идентификатор гостя в системе HRS
    @NotNull
    private String guestHrsIdentifier;

    //номер комнаты
    @NotNull
    private String roomNumber;

    /**
     * Assigns null explicitly to all three fields marked not-null. The JetBrains annotations only
     * guide static checks, so nothing here rejects those nulls at run time.
     */
    @ConstructorWithoutArgs
    protected HrsCardTransaction() {
        guestName = null;
        guestHrsIdentifier = null;
        roomNumber = null;
    }

    /**
     * A caller must supply non-null id, orderId and all three guest strings; the six common values
     * go to CardTransaction.
     */
    public HrsCardTransaction(
        @NotNull Guid id, @NotNull Guid orderId, PaymentSystem paymentSystem, CardTransactionType transactionType, Date transactionTime, BigDecimal sum,
        @NotNull String guestName, @NotNull String guestHrsIdentifier, @NotNull String roomNumber)
    {
        super(id, orderId, paymentSystem, transactionType, transactionTime, sum);

        // The guest details are kept only in this subclass, so the base class knows nothing of
        // them.
        this.guestName = guestName;
        this.guestHrsIdentifier = guestHrsIdentifier;
        this.roomNumber = roomNumber;
    }

    @NotNull
    public String getGuestName() {
        return guestName;
    }

    @NotNull
    public String getGuestHrsIdentifier() {
        return guestHrsIdentifier;
    }

    @NotNull
    public String getRoomNumber() {
        return roomNumber;
    }
}
