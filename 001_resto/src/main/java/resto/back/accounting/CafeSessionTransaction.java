/*
 * Base entity for transactions posted during a cash session. The constructor packs the date, type,
 * both sides and sum into a TransactionSettings for the parent, which also gets a fresh id. The
 * cashier, auth data and cause event id are kept in this class's own columns. With @Inheritance
 * and no strategy given, subclasses share one table.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.ICafeSession;
import resto.front.User;
import resto.front.card.AuthData;

/**
 * A transaction made in a cash session: its session, its cashier, the authorization card that
 * confirmed it and the event that caused it.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
public abstract class CafeSessionTransaction extends AccountingTransaction {
    /**
     * Null when the constructor was given no cashier; the no-arg constructor leaves this field and
     * the two below null.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User cashier;

    @Type(type = "resto.db.hibernate.type.XMLSerializableType")
    @DefaultNull
    private AuthData auth;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid causeEventId;

    protected CafeSessionTransaction() {
    }

    protected CafeSessionTransaction(Date date, TransactionType type, Account accountFrom, Account accountTo,
            BigDecimal sum, @Nullable User counteragentFrom, @Nullable User counteragentTo, @Nullable User cashier,
            @Nullable ICafeSession session, @Nullable AuthData auth, @Nullable Guid causeEventId) {
        // Only the session's id is passed on, so a null session leaves the settings' sessionId
        // null instead of failing. Each new transaction gets a fresh id from Guid.next().
        super(Guid.next(), new TransactionSettings(date, type, new AccountingTransactionPart(accountFrom, counteragentFrom),
                        new AccountingTransactionPart(accountTo, counteragentTo), sum)
                        .sessionId(session == null ? null : session.getId()),
                null, null, null, null);
        this.cashier = cashier;
        this.auth = auth;
        this.causeEventId = causeEventId;
    }

    /**
     * The cause of a session transaction is the event id passed to the constructor, so this
     * returns null when none was given.
     */
    @Nullable
    @Override
    public Guid getCauseEntityId() {
        return causeEventId;
    }
}
