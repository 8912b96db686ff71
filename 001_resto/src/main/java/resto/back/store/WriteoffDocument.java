/*
 * A persistent entity for write-off documents, stored with the discriminator value WROFF. It holds
 * an eagerly loaded, number-sorted list of items and optional ids that link it to an external
 * outgoing invoice and an external production document. The linked documents are kept only as ids
 * and resolved through DocumentService on each read. Saving first runs the superclass processing,
 * then hands the document to AutomaticTransferDocumentProcessing with status PROCESSED.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.Validate;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.WriteoffDocumentListRecord;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.front.processing.WriteoffDocumentHeader;

@Entity
@DiscriminatorValue("WROFF")
@RootCachedEntity(loader = LoadedDocuments.Loader.class, inheritance = true)
@Access(AccessType.FIELD)
@ObsoleteFields("session")
public class WriteoffDocument extends AbstractProductsWriteoffDocument implements AutomaticTransferDocument {

    /**
     * The item side owns this relation through mappedBy, so each item must reference this
     * document. The Hibernate DELETE_ORPHAN cascade means that removing an item from this list
     * deletes its row. Items are sorted by DocumentItem.NumComparator, by their number.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "writeoffDocument")
    @Cascade({ org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN })
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @NotNull
    private final List<WriteoffDocumentItem> items = new ArrayList<>();

    /**
     * Stores only the id of the linked outgoing invoice; getExternalOutgoingInvoice loads the
     * document from it.
     */
    @DefaultNull
    @Updatable
    @Type(type = "resto.db.hibernate.type.GuidType")
    private @Nullable Guid externalOutgoingInvoiceId;

    @DefaultNull
    @Updatable
    @Type(type = "resto.db.hibernate.type.GuidType")
    private @Nullable Guid externalProductionDocumentId;


    /**
     * Protected no-argument constructor needed by JPA when loading rows.
     */
    protected WriteoffDocument() {
        // Nothing to do.
    }

    public WriteoffDocument(
            @org.jetbrains.annotations.NotNull String documentNumber,
            @org.jetbrains.annotations.NotNull Date dateIncoming,
            @org.jetbrains.annotations.NotNull Store store,
            @org.jetbrains.annotations.NotNull Account accountTo) {

        // The superclass takes the date before the number, so the arguments are passed in a
        // different order than this constructor receives them.
        super(dateIncoming, documentNumber, store, accountTo);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.WRITEOFF_DOCUMENT;
    }

    @Override
    protected List<WriteoffDocumentItem> getModifiableItems() {
        return items;
    }

    public void addItem(@org.jetbrains.annotations.NotNull WriteoffDocumentItem item) {
        // Rejects, with IllegalArgumentException, an item built for another document, so the list
        // and the item's back-reference always agree. The item's number is kept as given.
        Validate.isTrue(this.equals(item.getDocument()));
        items.add(item);
    }

    @Override
    public WriteoffDocumentItem addItem(@org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize,
            @org.jetbrains.annotations.NotNull BigDecimal amountFactor, BigDecimal amount) {
        // Numbers the new item by position. With two items already present it gets 3. Its unit is
        // the product's main unit and its container id is null.
        int num = items.size() + 1;
        WriteoffDocumentItem item = new WriteoffDocumentItem(this, num, product, productSize, amountFactor,
                amount, product.getMainUnit(), null);
        items.add(item);
        return item;
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        return TransactionType.WRITEOFF;
    }

    @Override
    public WriteoffDocumentListRecord createRecord() {
        WriteoffDocumentListRecord record = new WriteoffDocumentListRecord();
        // Fills the shared fields from the superclass record first, then adds the
        // write-off-specific flags and the target account.
        record.copyFrom(super.createRecord());
        record.setEditable(isEditable());
        record.setAutomatic(isAutomatic());
        record.setDisableUserSaving(getDisableUserSaving());
        record.setAccountTo(getAccountTo());
        return record;
    }

    @Override
    public WriteoffDocumentHeader getHeader() {
        return new WriteoffDocumentHeader(this);
    }

    @Override
    protected void processSaveOrUpdate() {
        // The superclass processing runs first; only after it does the automatic transfer
        // processing save this document as PROCESSED.
        super.processSaveOrUpdate();
        new AutomaticTransferDocumentProcessing<WriteoffDocument>().saveWithStatus(this, DocumentStatus.PROCESSED);
    }

    @Override
    public @Nullable OutgoingInvoice getExternalOutgoingInvoice() {
        // Looks the invoice up by id on every call instead of caching it, and casts the result to
        // OutgoingInvoice.
        return getExternalOutgoingInvoiceId() == null ? null :
               (OutgoingInvoice) DocumentService.getDocument(DocumentType.OUTGOING_INVOICE, getExternalOutgoingInvoiceId());
    }

    @Override
    public void setExternalOutgoingInvoice(@Nullable OutgoingInvoice externalOutgoingInvoice) {
        // Only the id is kept; passing null clears the link.
        setExternalOutgoingInvoiceId(externalOutgoingInvoice == null ? null : externalOutgoingInvoice.getId());
    }

    @Override
    public @Nullable ProductionDocument getExternalProductionDocument() {
        // Resolved the same way as the outgoing invoice, here through the PRODUCTION_DOCUMENT
        // type.
        return getExternalProductionDocumentId() == null ? null :
               (ProductionDocument) DocumentService.getDocument(DocumentType.PRODUCTION_DOCUMENT, getExternalProductionDocumentId());
    }

    @Override
    public void setExternalProductionDocument(@Nullable ProductionDocument externalProductionDocument) {
        setExternalProductionDocumentId(externalProductionDocument == null ? null : externalProductionDocument.getId());
    }

    public @Nullable Guid getExternalOutgoingInvoiceId() {
        return externalOutgoingInvoiceId;
    }

    public void setExternalOutgoingInvoiceId(@Nullable Guid externalOutgoingInvoiceId) {
        this.externalOutgoingInvoiceId = externalOutgoingInvoiceId;
    }

    public @Nullable Guid getExternalProductionDocumentId() {
        return externalProductionDocumentId;
    }

    public void setExternalProductionDocumentId(@Nullable Guid externalProductionDocumentId) {
        this.externalProductionDocumentId = externalProductionDocumentId;
    }
}
