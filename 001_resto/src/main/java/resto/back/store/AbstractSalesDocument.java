package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.config.Conception;
import resto.config.Conceptual;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.processing.DocumentHeader;

/**
 * A document of sales: revenue for each line and the write-off of what was sold, through the
 * assembly charts.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractSalesDocument extends AbstractOutgoingDocument<SalesDocumentItem>
        implements AssemblyWriteoffDocument<SalesDocumentItem>, Conceptual {
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Conception conception;

    /** The cash session sold in, if any. */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid sessionId;

    protected AbstractSalesDocument() {
    }

    /**
     * @param accountFrom the revenue account
     * @param accountTo   the account the sold goods are written off to
     */
    protected AbstractSalesDocument(@NotNull Date dateIncoming, @NotNull String documentNumber, @Nullable Account accountFrom,
                                    @Nullable Account accountTo, @Nullable Account revenueDebitAccount) {
        super(dateIncoming, null, documentNumber, accountFrom, accountTo, revenueDebitAccount);
    }

    /** A line of the document, numbered after the last one (not yet added). */
    protected abstract SalesDocumentItem createItem(Product product, @Nullable ProductSize size, @NotNull BigDecimal amountFactor,
                                                    Store store, BigDecimal amount, BigDecimal sum, BigDecimal discountSum,
                                                    BigDecimal price);

    public abstract DocumentHeader getHeader();

    @Override
    protected void processItemWriteoff(SalesDocumentItem item) {
        writeOff(item, getWriteoffTransactionType(), item.getStore(), getAccountTo(), getSupplier());
    }

    @Nullable
    @Override
    public Conception getConception() {
        return conception;
    }

    @Override
    public void setConception(@Nullable Conception conception) {
        updating();
        this.conception = conception;
        update();
    }

    @Nullable
    @Override
    public Guid getSessionId() {
        return sessionId;
    }
}
