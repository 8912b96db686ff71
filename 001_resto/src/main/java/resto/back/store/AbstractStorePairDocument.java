/*
 * Moves goods from one store to another. Holds both stores, reports them in getAllStores and fills
 * the list record with both stores, an item summary and the total of the non-null line amounts.
 * Shipping and receiving state, session, automatic and editable flags and deletion are all left to
 * subclasses.
 */
package resto.back.store;

import java.math.BigDecimal;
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

import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.DocumentItem;
import resto.back.documents.ProcessableDocument;
import resto.db.DefaultBool;
import resto.db.Guid;

/** A document moving goods from one store to another. */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractStorePairDocument extends ProcessableDocument<InternalTransferItem> {
    /**
     * Null is allowed until set; getAllStores and createRecord handle it.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Store storeFrom;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Store storeTo;

    /** Set on documents made by the system that users must not save. */
    @DefaultBool(false)
    private boolean disableUserSaving;

    protected AbstractStorePairDocument() {
    }

    protected AbstractStorePairDocument(@NotNull String documentNumber, @NotNull Date dateIncoming,
                                        @Nullable Store storeFrom, @Nullable Store storeTo) {
        super(documentNumber, dateIncoming);
        this.storeFrom = storeFrom;
        this.storeTo = storeTo;
    }

    /** Whether the goods have left the store they go from. */
    public abstract boolean isShipped();

    /** Whether the goods have come to the store they go to. */
    public abstract boolean isReceived();

    /** Deletes the document the way a user would. */
    public abstract void softDelete();

    @Nullable
    public abstract Guid getSessionId();

    public abstract void setSessionId(@Nullable Guid sessionId);

    public abstract boolean isAutomatic();

    public abstract void setAutomatic(boolean automatic);

    public abstract boolean isEditable();

    public abstract void setEditable(boolean editable);

    /** Whether the document is tied to an operational day of the front. */
    public abstract boolean isBoundToOperationalDay();

    @Nullable
    public Store getStoreFrom() {
        return storeFrom;
    }

    @Nullable
    public Store getStoreTo() {
        return storeTo;
    }

    public boolean getDisableUserSaving() {
        return disableUserSaving;
    }

    @Override
    public void addItem(@NotNull DocumentItem item) {
        // This is a checked cast to the concrete line class, so any other DocumentItem throws
        // ClassCastException at once.
        getModifiableItems().add((InternalTransferItem) item);
    }

    @NotNull
    @Override
    public Set<Store> getAllStores() {
        // When both ends are the same store, the set holds one entry.
        Set<Store> stores = new HashSet<>();
        if (storeFrom != null) {
            stores.add(storeFrom);
        }
        if (storeTo != null) {
            stores.add(storeTo);
        }
        return stores;
    }

    @Override
    public AccountingDocumentListRecord createRecord() {
        // The cast relies on the superclass creating an AccountingDocumentListRecord for this
        // document.
        AccountingDocumentListRecord record = (AccountingDocumentListRecord) super.createRecord();
        record.setStoreFrom(storeFrom);
        record.setStoreTo(storeTo);
        record.setDocumentSummaryFromItems(getItems());
        // The total skips null amounts: lines of 1, null and 4 give 5; no lines give 0.
        record.setAmount(getItems().stream().map(AbstractProductWithUnitDocumentItem::getAmount)
                .filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        return record;
    }
}
