/*
 * Processing posts, for each line, an INVOICE transaction from the suppliers account (with the
 * supplier) to the line's store for its product and amount. When that store keeps costs without
 * VAT and the line carries VAT, a separate NDS_INCOMING transaction takes the VAT to the store's
 * VAT account, and the main transaction carries only the sum without VAT. Reprocessing can be
 * partial only when the headers are unchanged, and a line then counts as unchanged when its
 * product, store, amount, sum and VAT all match. The flags and session id are changed only between
 * updating() and update().
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DecimalUtils;

/**
 * Goods received from a supplier: each line comes from the supplier to its store, at its sum (net
 * of VAT, with the VAT posted apart, for a store keeping costs without VAT).
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class IncomingInvoice extends AbstractIncomingDocument<IncomingInvoiceItem> {
    /**
     * Boxed, so a stored null is possible; isAutomatic reads null as false.
     */
    @DefaultBool(false)
    private Boolean automatic = false;

    /**
     * isEditable reads a null value as true.
     */
    @DefaultBool(true)
    private Boolean editable = true;

    /**
     * Goes onto the INVOICE transactions only, not onto the VAT ones.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid sessionId;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected IncomingInvoice() {
    }

    public IncomingInvoice(@NotNull Date dateIncoming, @Nullable User supplier, @NotNull String documentNumber) {
        super(dateIncoming, supplier, documentNumber);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_INVOICE;
    }

    /**
     * Example: a line with sum after discount 120, VAT 20 and sum without VAT 100, in a store
     * without VAT costs, posts 20 to the VAT account and 100 to the store. In any other store the
     * whole 120 goes to the store.
     */
    @Override
    protected void doProcessPartially(Collection<IncomingInvoiceItem> itemsToProcess) {
        for (IncomingInvoiceItem item : itemsToProcess) {
            Store store = item.getStore();
            BigDecimal sum = item.getSumAfterDiscount();
            // A line with zero VAT posts its full sum and no VAT transaction, even in a store
            // without VAT costs.
            if (StoreUtil.isUsingCostsWithoutNds(store) && item.getSumNds().signum() != 0) {
                sum = item.getSumWithoutNds();
                new AccountingTransaction(new TransactionSettings(getDateIncoming(), TransactionType.NDS_INCOMING,
                        new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSuppliersAccount(), getSupplier()),
                        new AccountingTransactionPart(StoreUtil.getNdsAccount(store), item.getProduct(), item.getAmount()),
                        item.getSumNds()).department(store.getDepartment()), this, item).save();
            }
            // Both transactions carry the department of the line's store.
            new AccountingTransaction(new TransactionSettings(getDateIncoming(), TransactionType.INVOICE,
                    new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSuppliersAccount(), getSupplier()),
                    new AccountingTransactionPart(store, item.getProduct(), item.getAmount()),
                    sum).department(store.getDepartment()).sessionId(sessionId), this, item).save();
        }
    }

    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument<IncomingInvoiceItem> oldDocument) {
        return areDocumentHeadersEqual(oldDocument);
    }

    @Override
    protected boolean areItemsEquivalent(IncomingInvoiceItem item, IncomingInvoiceItem oldItem) {
        // Decimals are compared with DecimalUtils.areEqual, and stores with Objects.equals, so two
        // lines with no store match.
        return item.getProduct().equals(oldItem.getProduct()) && java.util.Objects.equals(item.getStore(), oldItem.getStore())
                && DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount())
                && DecimalUtils.areEqual(item.getSumAfterDiscount(), oldItem.getSumAfterDiscount())
                && DecimalUtils.areEqual(item.getSumNds(), oldItem.getSumNds());
    }

    @Override
    public boolean isAutomatic() {
        return Boolean.TRUE.equals(automatic);
    }

    @Override
    public void setAutomatic(boolean automatic) {
        updating();
        this.automatic = automatic;
        update();
    }

    @Override
    public boolean isEditable() {
        return !Boolean.FALSE.equals(editable);
    }

    @Override
    public void setEditable(boolean editable) {
        updating();
        this.editable = editable;
        update();
    }

    @Nullable
    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(@Nullable Guid sessionId) {
        updating();
        this.sessionId = sessionId;
        update();
    }

    @Override
    public boolean isBoundToOperationalDay() {
        return false;
    }
}
