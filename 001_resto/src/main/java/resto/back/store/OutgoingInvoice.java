/*
 * Handles goods sold to a counteragent. Revenue is posted as SALES_REVENUE, and every line is
 * written off with the WRITEOFF type from its own store, against the destination account and the
 * counteragent. A conception can be set, and there is never a session id.
 */
package resto.back.store;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.config.Conception;
import resto.config.Conceptual;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;

/** Goods sold to a counteragent (another department, for one): revenue and the write-off of the goods. */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class OutgoingInvoice extends AbstractOutgoingDocument<OutgoingInvoiceItem>
        implements AssemblyWriteoffDocument<OutgoingInvoiceItem>, Conceptual {
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Conception conception;

    /**
     * Leaves every field unset; used when the entity is built from stored data.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected OutgoingInvoice() {
    }

    @Override
    public DocumentType getType() {
        return DocumentType.OUTGOING_INVOICE;
    }

    @Override
    protected TransactionType getRevenueTransactionType() {
        return TransactionType.SALES_REVENUE;
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        return TransactionType.WRITEOFF;
    }

    @Override
    protected void processItemWriteoff(OutgoingInvoiceItem item) {
        // Unlike a returned invoice, no processing mode applies, so each line is written off.
        writeOff(item, getWriteoffTransactionType(), item.getStore(), getAccountTo(), getSupplier());
    }

    @Nullable
    @Override
    public Conception getConception() {
        return conception;
    }

    @Override
    public void setConception(@Nullable Conception conception) {
        // The field is changed between updating() and update().
        updating();
        this.conception = conception;
        update();
    }

    @Nullable
    @Override
    public Guid getSessionId() {
        // There is no session field, so this always returns null.
        return null;
    }
}
