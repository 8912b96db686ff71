/*
 * Handles goods guests return, treating them as a sale. Revenue is posted as SALES_REVENUE, the
 * same type as an outgoing invoice. Each line is written off with the
 * INCOMING_RETURNED_INVOICE_RETURN_GOOD type into its own store, against the destination account
 * and the supplier. A line is written off only when the processing mode is RETURN_TO_STORE, and a
 * missing mode counts as that. addItem builds lines in the product's main unit and works out their
 * sum without VAT from the VAT given.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.config.Conception;
import resto.config.Conceptual;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.front.User;

/**
 * Goods guests brought back: a sale with negative amounts. The revenue is returned, and the goods
 * come back to their stores unless the processing mode says otherwise.
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class IncomingReturnedInvoice extends AbstractOutgoingDocument<IncomingReturnedInvoiceItem>
        implements AssemblyWriteoffDocument<IncomingReturnedInvoiceItem>, Conceptual {
    /**
     * Kept as the constant's name, at most 32 characters; read through getProcessingMode, which
     * maps null to RETURN_TO_STORE.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    @DefaultNull
    @Nullable
    private IncomingReturnedInvoiceProcessingMode processingMode;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Conception conception;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid sessionId;

    /**
     * Primitive, unlike the boxed flags of IncomingInvoice, so it cannot hold null.
     */
    @DefaultBool(false)
    private boolean automatic;

    @DefaultBool(true)
    private boolean editable = true;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected IncomingReturnedInvoice() {
    }

    /**
     * Conception and session id start null. Comment, mode and the flags are taken as given, and a
     * null mode is allowed.
     */
    public IncomingReturnedInvoice(@NotNull Date dateIncoming, @Nullable User supplier, @NotNull String documentNumber,
                                   @Nullable Account revenueAccount, @Nullable Account accountTo, @Nullable Account revenueDebitAccount,
                                   @Nullable String comment, @Nullable IncomingReturnedInvoiceProcessingMode processingMode,
                                   boolean automatic, boolean editable) {
        super(dateIncoming, supplier, documentNumber, revenueAccount, accountTo, revenueDebitAccount);
        setComment(comment);
        this.processingMode = processingMode;
        this.automatic = automatic;
        this.editable = editable;
    }

    /** Adds a line numbered after the last one, in the product's main unit. */
    public IncomingReturnedInvoiceItem addItem(@NotNull Product product, Store store, @NotNull BigDecimal price, @NotNull BigDecimal amount,
                                               @Nullable BigDecimal sum, @Nullable BigDecimal discountSum, @Nullable Guid containerId,
                                               @NotNull BigDecimal incomePrice, @NotNull BigDecimal incomeSum, @NotNull BigDecimal ndsSum,
                                               @Nullable BigDecimal ndsPercent, @Nullable ProductSize productSize,
                                               @NotNull BigDecimal amountFactor) {
        // Both the price unit and the amount unit are the product's main unit. Example: with three
        // lines, the new one gets number 4.
        IncomingReturnedInvoiceItem item = new IncomingReturnedInvoiceItem(items.size() + 1, product, store, price, amount, sum,
                product.getMainUnit(), product.getMainUnit(), containerId, this, null, incomePrice, incomeSum, productSize, amountFactor);
        // The discount is set before the sum after discount is read two lines below.
        item.setDiscountSum(discountSum);
        item.setNdsPercent(ndsPercent);
        // The sum without VAT is the sum after discount minus ndsSum. Example: a sum after
        // discount of 100 with ndsSum 15 gives 85.
        item.setSumWithoutNds(item.getSumAfterDiscount().subtract(ndsSum));
        items.add(item);
        return item;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_RETURNED_INVOICE;
    }

    @NotNull
    public IncomingReturnedInvoiceProcessingMode getProcessingMode() {
        // A document with no stored mode behaves as RETURN_TO_STORE.
        return processingMode == null ? IncomingReturnedInvoiceProcessingMode.RETURN_TO_STORE : processingMode;
    }

    @Override
    protected TransactionType getRevenueTransactionType() {
        return TransactionType.SALES_REVENUE;
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        return TransactionType.INCOMING_RETURNED_INVOICE_RETURN_GOOD;
    }

    @Override
    protected void processItemWriteoff(IncomingReturnedInvoiceItem item) {
        // With NO_RETURN_TO_STORE, the line posts no write-off at all.
        if (getProcessingMode() == IncomingReturnedInvoiceProcessingMode.RETURN_TO_STORE) {
            writeOff(item, getWriteoffTransactionType(), item.getStore(), getAccountTo(), getSupplier());
        }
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
        return sessionId;
    }

    /**
     * Not an override here, unlike the setter of IncomingInvoice; it follows the same
     * updating()/update() order.
     */
    public void setSessionId(@Nullable Guid sessionId) {
        updating();
        this.sessionId = sessionId;
        update();
    }
}
