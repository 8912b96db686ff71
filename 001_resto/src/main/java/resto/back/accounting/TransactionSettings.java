package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;

/**
 * What a new {@link AccountingTransaction} is made of. The optional parts are set on this instance
 * itself ({@link #department}, {@link #sessionId}), which returns itself for chaining.
 */
public class TransactionSettings {
    private final Date date;
    private final TransactionType type;
    private final AccountingTransactionPart from;
    private final AccountingTransactionPart to;
    @Nullable
    private final BigDecimal sum;
    @Nullable
    private DepartmentEntity department;
    @Nullable
    private Guid sessionId;

    /** Without a sum: it is zero until set on the transaction (e.g. by cost recomputation). */
    public TransactionSettings(Date date, TransactionType type, AccountingTransactionPart from, AccountingTransactionPart to) {
        this(date, type, from, to, null);
    }

    public TransactionSettings(Date date, TransactionType type, AccountingTransactionPart from, AccountingTransactionPart to,
            @Nullable BigDecimal sum) {
        this.date = date;
        this.type = type;
        this.from = from;
        this.to = to;
        this.sum = sum;
    }

    public TransactionSettings department(@Nullable DepartmentEntity department) {
        this.department = department;
        return this;
    }

    public TransactionSettings sessionId(@Nullable Guid sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public Date getDate() {
        return date;
    }

    public TransactionType getType() {
        return type;
    }

    public AccountingTransactionPart getFrom() {
        return from;
    }

    public AccountingTransactionPart getTo() {
        return to;
    }

    @Nullable
    public BigDecimal getSum() {
        return sum;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Nullable
    public Guid getSessionId() {
        return sessionId;
    }
}
