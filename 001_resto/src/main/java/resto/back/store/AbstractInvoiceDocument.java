/*
 * Keeps an invoice's counteragent, default store, tax invoice number and lines, and derives from
 * them the document's set of stores, its list record with totals and the header comparison. Lines
 * are owned rows, loaded with the document, kept in line-number order and saved or deleted with
 * it. Removing write-offs looks up the events by document id and, when given, line ids, takes the
 * manager's held copy of each, undoes every one and then deletes them all.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.DocumentItem;
import resto.back.documents.ProcessableDocument;
import resto.core.RestoServiceLocator;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.TypedCriteria;
import resto.front.User;

/**
 * An invoice: priced lines of goods of a supplier (or buyer), each with its store.
 *
 * @param <T> the line type
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@SuppressWarnings("rawtypes")
public abstract class AbstractInvoiceDocument<T extends AbstractInvoiceItem> extends ProcessableDocument<T> {
    /** The counteragent: the supplier of an incoming, the buyer of an outgoing invoice. */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private User supplier;

    /** The store new lines get. */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Store defaultStore;

    /** The number of the tax invoice of the document. */
    @DefaultNull
    @Nullable
    protected String invoice;

    /** Set on documents made by the system that users must not save. */
    @DefaultBool(false)
    private boolean disableUserSaving;

    /**
     * With ALL and DELETE_ORPHAN cascades, a line dropped from this list is deleted when the
     * document is saved, and saving or deleting the document saves or deletes its lines.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "invoice")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @NotNull
    protected List<T> items = new ArrayList<>();

    protected AbstractInvoiceDocument() {
    }

    protected AbstractInvoiceDocument(@NotNull java.util.Date dateIncoming, @Nullable User supplier, @NotNull String documentNumber) {
        super(documentNumber, dateIncoming);
        this.supplier = supplier;
    }

    @Override
    protected List<T> getModifiableItems() {
        return items;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addItem(@NotNull DocumentItem item) {
        // Casts without a check, so the caller must pass a line of the document's own line type.
        items.add((T) item);
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }

    @Nullable
    public Store getDefaultStore() {
        return defaultStore;
    }

    public void setDefaultStore(@Nullable Store defaultStore) {
        // Brackets the change with updating() and update(), the same pair addCustomerIfNecessary
        // wraps around its change.
        updating();
        this.defaultStore = defaultStore;
        update();
    }

    public boolean getDisableUserSaving() {
        return disableUserSaving;
    }

    @NotNull
    @Override
    public Set<Store> getAllStores() {
        // Distinct non-null stores of the lines plus the default store; e.g. lines on stores A, A
        // and none with default B give {A, B}.
        Set<Store> stores = items.stream().map(AbstractInvoiceItem::getStore).filter(Objects::nonNull).collect(Collectors.toSet());
        if (defaultStore != null) {
            stores.add(defaultStore);
        }
        return stores;
    }

    @Override
    protected boolean areDocumentHeadersEqual(ProcessableDocument<T> oldDocument) {
        // Casts without a check, so the old document must be an invoice of this kind; two null
        // suppliers count as equal.
        AbstractInvoiceDocument<T> old = (AbstractInvoiceDocument<T>) oldDocument;
        return super.areDocumentHeadersEqual(oldDocument) && Objects.equals(supplier, old.supplier);
    }

    @Override
    public AccountingDocumentListRecord createRecord() {
        AccountingDocumentListRecord record = (AccountingDocumentListRecord) super.createRecord();
        record.setCounteragent(supplier);
        record.setStoreInfoFromItems(items);
        record.setDocumentSummaryFromItems(items);
        // Lines with a null amount are left out; e.g. amounts 2, null and 3 give 5, and a document
        // with no lines gives zero.
        record.setAmount(items.stream().map(AbstractInvoiceItem::getAmount).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        record.setSum(items.stream().map(AbstractInvoiceItem::getSumAfterDiscount).reduce(BigDecimal.ZERO, BigDecimal::add));
        record.setSumWithoutNds(items.stream().map(AbstractInvoiceItem::getSumWithoutNds).reduce(BigDecimal.ZERO, BigDecimal::add));
        return record;
    }

    /** Removes the write-off events of the document, with their transactions. */
    protected void removeDocumentWriteoffEvents() {
        // Null lines means all write-off events of the document.
        removeWriteoffEvents(getId(), null);
    }

    /** Removes the write-off events of the items, with their transactions. */
    protected void removeItemsWriteoffs(@NotNull Collection<T> itemsToUnprocess) {
        removeWriteoffEvents(getId(), itemsToUnprocess);
    }

    /**
     * Deletes the write-off events of the document (of the items, when given), as held when held,
     * with their transactions.
     */
    static void removeWriteoffEvents(@NotNull Guid documentId, @Nullable Collection<? extends DocumentItem> items) {
        TypedCriteria<ProductWriteoffEvent> criteria = TypedCriteria.forClass(ProductWriteoffEvent.class)
                .add(ProductWriteoffEvent.WRITEOFF_DOCUMENT_ID.isEqualTo(documentId));
        if (items != null) {
            // Narrows to the given lines' ids; with null lines every event of the document is
            // taken.
            criteria.add(ProductWriteoffEvent.DOCUMENT_ITEM_ID.isIn(items.stream().map(DocumentItem::getId).collect(Collectors.toList())));
        }
        List<ProductWriteoffEvent> storedEvents = criteria.list();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Each stored event is swapped for the copy the entity manager holds, if any, so undo and
        // delete act on that object; events not held are used as loaded.
        List<ProductWriteoffEvent> events = storedEvents.stream()
                .map(event -> Objects.requireNonNullElse(em.get(ProductWriteoffEvent.class, event.getId()), event))
                .collect(Collectors.toList());
        // Every event is undone before any is deleted.
        events.forEach(ProductWriteoffEvent::undoProcess);
        em.deleteAll(events);
    }
}
