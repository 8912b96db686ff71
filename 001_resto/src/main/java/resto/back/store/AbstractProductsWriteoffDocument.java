/*
 * Holds the store a write-off-style document takes products from and the account it gives them to,
 * and processes each line through the assembly write-off inherited from AssemblyWriteoffDocument.
 * Processing is vetoed while either end is null, which is what lets doProcessPartially require
 * both. Undoing removes the document's write-off events through AbstractInvoiceDocument. Partial
 * reprocessing applies only when the header, store and account match the old version; lines then
 * count as unchanged when product, size, amount factor, amount and corrected ingredients all
 * match. The list record shows the source store, an item summary and the total of the non-null
 * line amounts.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.DocumentItem;
import resto.back.documents.ProcessableDocument;
import resto.back.documents.StoresMapping;
import resto.config.Conception;
import resto.config.Conceptual;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.processing.DocumentHeader;
import resto.utils.DecimalUtils;

/**
 * A document writing products off a store to an account (expenses for a write-off, the store the
 * products are made in for a production document), through their assembly charts.
 *
 * @param <I> the line type
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractProductsWriteoffDocument<I extends AbstractProductsWriteoffDocumentItem> extends ProcessableDocument<I>
        implements AssemblyWriteoffDocument<I>, Conceptual {
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Store storeFrom;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Account accountTo;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Conception conception;

    /** The cash session the document was made for, if any. */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid sessionId;

    /** Made by the system (from sales, say) rather than by a user. */
    @DefaultBool(false)
    private Boolean automatic = false;

    /**
     * Stored rows may hold null here; isEditable reads null as true.
     */
    @DefaultBool(true)
    private Boolean editable = true;

    /**
     * A primitive, so it is false unless loaded otherwise; only getDisableUserSaving reads it.
     */
    @DefaultBool(false)
    private boolean disableUserSaving;

    protected AbstractProductsWriteoffDocument() {
    }

    protected AbstractProductsWriteoffDocument(@NotNull Date dateIncoming, @NotNull String documentNumber,
                                               @Nullable Store storeFrom, @Nullable Account accountTo) {
        super(documentNumber, dateIncoming);
        this.storeFrom = storeFrom;
        this.accountTo = accountTo;
    }

    /** The transaction type of the write-offs. */
    public abstract TransactionType getWriteoffTransactionType();

    public abstract DocumentHeader getHeader();

    /** Adds a line of the product numbered after the last one. */
    public abstract AbstractProductsWriteoffDocumentItem addItem(@NotNull Product product, @Nullable ProductSize productSize,
                                                                 @NotNull BigDecimal amountFactor, BigDecimal amount);

    @SuppressWarnings("unchecked")
    @Override
    public void addItem(@NotNull DocumentItem item) {
        getModifiableItems().add((I) item);
    }

    @Nullable
    public Store getStoreFrom() {
        return storeFrom;
    }

    @Nullable
    public Account getAccountTo() {
        return accountTo;
    }

    public void setAccountTo(@Nullable Account accountTo) {
        // The change sits between updating() and update(), the same bracket setConception and
        // updateStores use around their field changes.
        updating();
        this.accountTo = accountTo;
        update();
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

    public boolean isAutomatic() {
        // Null, as old rows may hold, counts as not automatic.
        return Boolean.TRUE.equals(automatic);
    }

    public boolean isEditable() {
        // Only an explicit FALSE makes the document read-only; null counts as editable.
        return !Boolean.FALSE.equals(editable);
    }

    public boolean getDisableUserSaving() {
        return disableUserSaving;
    }

    /** Puts the document on the stores the mapping gives for its own. */
    protected void updateStores(@NotNull StoresMapping storesMapping) {
        updating();
        // Only the source store is remapped; accountTo stays as it is.
        storeFrom = storesMapping.getNewStore(storeFrom);
        update();
    }

    @Override
    public boolean vetoProcessing() {
        // Missing store or account blocks processing, so the requireNonNull calls in
        // doProcessPartially hold for any document that gets that far.
        return super.vetoProcessing() || storeFrom == null || accountTo == null;
    }

    @NotNull
    @Override
    public Set<Store> getAllStores() {
        Set<Store> stores = new HashSet<>();
        if (storeFrom != null) {
            stores.add(storeFrom);
        }
        return stores;
    }

    @Override
    protected void doProcessPartially(Collection<I> itemsToProcess) {
        for (I item : itemsToProcess) {
            // Each line goes out with the subclass's transaction type and no counteragent.
            writeOff(item, getWriteoffTransactionType(), Objects.requireNonNull(storeFrom), Objects.requireNonNull(accountTo), null);
        }
    }

    @Override
    protected void doUndoProcess() {
        // Passes null for the items, where doUndoProcessPartially passes the lines being
        // unprocessed.
        AbstractInvoiceDocument.removeWriteoffEvents(getId(), null);
    }

    @Override
    protected void doUndoProcessPartially(Collection<I> itemsToUnprocess) {
        AbstractInvoiceDocument.removeWriteoffEvents(getId(), itemsToUnprocess);
    }

    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument<I> oldDocument) {
        // The old document is assumed to be of this class family; any other type fails the cast.
        AbstractProductsWriteoffDocument<I> old = (AbstractProductsWriteoffDocument<I>) oldDocument;
        return areDocumentHeadersEqual(oldDocument) && Objects.equals(storeFrom, old.getStoreFrom())
                && Objects.equals(accountTo, old.getAccountTo());
    }

    @Override
    protected boolean areItemsEquivalent(I item, I oldItem) {
        // The decimals go through DecimalUtils.areEqual rather than Objects.equals, under which
        // 1.0 and 1.00 would differ.
        return Objects.equals(item.getProduct(), oldItem.getProduct())
                && Objects.equals(item.getProductSize(), oldItem.getProductSize())
                && DecimalUtils.areEqual(item.getAmountFactor(), oldItem.getAmountFactor())
                && DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount())
                && Objects.equals(item.getCorrectedAssemblyChartItems(), oldItem.getCorrectedAssemblyChartItems());
    }

    @Override
    public AccountingDocumentListRecord createRecord() {
        // The cast relies on the superclass creating an AccountingDocumentListRecord for this
        // document.
        AccountingDocumentListRecord record = (AccountingDocumentListRecord) super.createRecord();
        record.setStoreFrom(storeFrom);
        record.setDocumentSummaryFromItems(getItems());
        // Null amounts are skipped, so lines of 2, null and 3.5 give 5.5, and a document with no
        // lines gives 0.
        record.setAmount(getItems().stream().map(AbstractProductWithUnitDocumentItem::getAmount)
                .filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        return record;
    }
}
