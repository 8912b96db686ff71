/*
 * Records one sold order item of a cash session as a cached, persisted event: the product and
 * size, the amount, the sum and discount, the VAT, the store, the department, the conception and
 * up to five local-tax entries. The session is held only as an id. getSession resolves it through
 * the entity manager, and getOrRetrieveStore falls back to a store of the department when the sale
 * names none. The processed flag records whether the sale has gone into a store document. The
 * getters turn a null VAT percent or sum into zero, and they turn a null returned-goods mode into
 * RETURN_TO_STORE.
 */
package resto.back.sales;

import java.math.BigDecimal;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.localTax.LocalTaxInfo;
import resto.back.store.IncomingReturnedInvoiceProcessingMode;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.Store;
import resto.back.store.WithLocalTaxInfo;
import resto.back.store.WithSplitVat;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.event.StoreBase;
import resto.front.ICafeSession;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;

/**
 * The sale of one item of an order in a cash session: what was sold, in which size and amount,
 * for how much (with the discount, VAT and local taxes), from which store. Closing the session
 * turns the sales into store documents (see {@link #DEFAULT_DOCUMENT_PROCESSOR}).
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = RestoEventLoader.class)
@TableIndexes({
        // A clustered index on date orders the rows by time, and a second index on session_id
        // serves the look-ups of a session's sales.
        @TableIndex(columnNames = {"date"}, clustered = true),
        @TableIndex(columnNames = "session_id")
})
public class ItemSaleEvent extends RestoEvent implements StoreBase, WithLocalTaxInfo, WithSplitVat {
    // Names the sessionId field for queries. The session index and the column name below both use
    // session_id, so renaming either breaks the index.
    public static final Property<Guid> SESSION_ID = new Property<>("sessionId");

    /**
     * The processor of sales paid by ordinary payment types: sales documents with VAT, for any
     * conception.
     */
    public static final DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>>
            DEFAULT_DOCUMENT_PROCESSOR = new DocumentProcessor<Object, ItemSaleEvent, Object, PartiallyProcessableDocument<?, ?>>() {
                // Returning no conception means this processor is not tied to any one conception.
                @Override
                public Conception getConception() {
                    return null;
                }

                // VAT is supported, so the documents it builds carry the sale's VAT.
                @Override
                public boolean isNdsSupported() {
                    return true;
                }
            };

    // The column is named session_id explicitly so that it matches the column of the second table
    // index.
    @Column(name = "session_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid orderId;

    // The product is marked not null in its getter, though the column itself has no default.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private ProductSize productSize;

    // dishAmount feeds both getAmount, for the store side, and getDishAmount.
    private BigDecimal dishAmount;
    private BigDecimal dishSum;
    private BigDecimal dishDiscountSum;

    // When null, the VAT percent reads as zero through getNdsPercent.
    @DefaultNull
    @Nullable
    private BigDecimal ndsPercent;

    @DefaultNull
    @Nullable
    private BigDecimal ndsSum;

    // When missing, the split-VAT flag defaults to false.
    @DefaultBool(false)
    private boolean splitVat;

    /** The store the item was sold from; null when the front did not say. */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Store store;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private DepartmentEntity department;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Conception conception;

    /** Whether the sale went into a store document already. */
    @DefaultBool(false)
    private boolean processed;

    /** What becomes of the goods if the item was returned; null: the default. */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    @DefaultNull
    @Nullable
    private IncomingReturnedInvoiceProcessingMode incomingReturnedInvoiceProcessingMode;

    // The five embedded local-tax slots each default to null, meaning no tax in that slot. The
    // WithLocalTaxInfo interface reads and writes them one by one.
    @Embedded
    @DefaultNull
    @Nullable
    private LocalTaxInfo localTaxInfo1;
    @Embedded
    @DefaultNull
    @Nullable
    private LocalTaxInfo localTaxInfo2;
    @Embedded
    @DefaultNull
    @Nullable
    private LocalTaxInfo localTaxInfo3;
    @Embedded
    @DefaultNull
    @Nullable
    private LocalTaxInfo localTaxInfo4;
    @Embedded
    @DefaultNull
    @Nullable
    private LocalTaxInfo localTaxInfo5;

    // The no-argument constructor is for Hibernate and the event loader.
    protected ItemSaleEvent() {
    }

    public Guid getSessionId() {
        return sessionId;
    }

    /** The cash session of the sale, as the entity manager holds it. */
    @Nullable
    public ICafeSession getSession() {
        // A sale with no session id gives null without asking the entity manager.
        return sessionId == null ? null : RestoServiceLocator.get(EntityManager.class).get(ICafeSession.class, sessionId);
    }

    @NotNull
    @Override
    public Product getProduct() {
        return product;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    @NotNull
    @Override
    public BigDecimal getAmount() {
        // getAmount returns dishAmount, the same value as getDishAmount, to satisfy StoreBase.
        return dishAmount;
    }

    public BigDecimal getDishAmount() {
        return dishAmount;
    }

    public BigDecimal getDishSum() {
        return dishSum;
    }

    public BigDecimal getDishDiscountSum() {
        return dishDiscountSum;
    }

    @Override
    public BigDecimal getNdsPercent() {
        // Zero stands in for a missing percent, so callers can compute with it without a null
        // check.
        return ndsPercent == null ? BigDecimal.ZERO : ndsPercent;
    }

    public BigDecimal getNdsSum() {
        // The VAT sum also reads as zero when unset, like the percent.
        return ndsSum == null ? BigDecimal.ZERO : ndsSum;
    }

    @Override
    public boolean isSplitVat() {
        return splitVat;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    /** The store sold from: the one of the sale, else the first store of the sale's department. */
    @Nullable
    public Store getOrRetrieveStore() {
        // A sale's own store wins. With no store and no department there is nothing to search by,
        // so the result is null.
        if (store != null || department == null) {
            return store;
        }
        // For example, a sale with no store and department D gets the first non-deleted store
        // whose department equals D, in the entity manager's list order; if D has no store, the
        // result is null.
        return RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Store.class).stream()
                .filter(s -> Objects.equals(s.getDepartment(), department))
                .findFirst().orElse(null);
    }

    /** What becomes of the goods if the item comes back: as the sale says, else back to the store. */
    @NotNull
    public IncomingReturnedInvoiceProcessingMode calculateIncomingReturnedInvoiceProcessingModeOrDefault() {
        // A sale with no mode set reads as RETURN_TO_STORE, so callers never get null.
        return incomingReturnedInvoiceProcessingMode == null ? IncomingReturnedInvoiceProcessingMode.RETURN_TO_STORE
                : incomingReturnedInvoiceProcessingMode;
    }

    public boolean isProcessed() {
        return processed;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo1() {
        return localTaxInfo1;
    }

    @Override
    public void setLocalTaxInfo1(@Nullable LocalTaxInfo localTaxInfo1) {
        // The setter stores the entry as given; null clears the slot.
        this.localTaxInfo1 = localTaxInfo1;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo2() {
        return localTaxInfo2;
    }

    @Override
    public void setLocalTaxInfo2(@Nullable LocalTaxInfo localTaxInfo2) {
        this.localTaxInfo2 = localTaxInfo2;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo3() {
        return localTaxInfo3;
    }

    @Override
    public void setLocalTaxInfo3(@Nullable LocalTaxInfo localTaxInfo3) {
        this.localTaxInfo3 = localTaxInfo3;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo4() {
        return localTaxInfo4;
    }

    @Override
    public void setLocalTaxInfo4(@Nullable LocalTaxInfo localTaxInfo4) {
        this.localTaxInfo4 = localTaxInfo4;
    }

    @Nullable
    @Override
    public LocalTaxInfo getLocalTaxInfo5() {
        return localTaxInfo5;
    }

    @Override
    public void setLocalTaxInfo5(@Nullable LocalTaxInfo localTaxInfo5) {
        this.localTaxInfo5 = localTaxInfo5;
    }
}
