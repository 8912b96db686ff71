/*
 * A persisted document that moves products from one store to another, holding a sorted list of
 * transfer items and optional links to a production order and a prepared register document.
 * Processing is per item: for each item, doProcessPartially saves one TRANSFER accounting
 * transaction that takes the item amount out of the source store and puts it into the target
 * store, tagged with the document's session id. Undoing removes those transactions, and
 * isPartialReprocessingSupported allows item-level reprocessing only when the header, both stores
 * and the session are unchanged. Several setters wrap the change in an updating()/update() pair;
 * others assign the field directly.
 */
package resto.back.store;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.EditableDocumentListRecord;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.chain.production.ProductionOrderLinkedDocument;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.front.processing.InternalTransferHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.PartiallyProcessableDocumentUtil;
import resto.utils.DecimalUtils;
import resto.validate.ValidationInfo;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
@TableIndexes({
        // Indexed because documents are looked up by the prepared register document id, the column
        // named by PREPARED_REGISTER_DOCUMENT_ID.
        @TableIndex(columnNames = "idPreparedRegisterDocument")
})
public class InternalTransfer extends AbstractStorePairDocument implements PartiallyProcessableDocument, ProductionOrderLinkedDocument {

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid idProductionOrder;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid idPreparedRegisterDocument;

    public static final Property<Guid> PREPARED_REGISTER_DOCUMENT_ID = new Property<>("idPreparedRegisterDocument");

    // Owned collection mapped by InternalTransferItem.transfer; all cascades plus DELETE_ORPHAN
    // mean that removing an item from this list also deletes it, and items load eagerly in the
    // order given by their num.
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "transfer")
    @Cascade({org.hibernate.annotations.CascadeType.ALL,
            org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    private @org.jetbrains.annotations.NotNull List<InternalTransferItem> items;

    // Copied onto every accounting transaction this document creates, so changing it disqualifies
    // partial reprocessing.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;


    // Legacy link, kept only so that isBoundToOperationalDay can report whether it is set.
    @Deprecated
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid operationalDayId;

    // Boxed fields can read back as null from older rows; the getters below map null to false for
    // isAutomatic and to true for editable.
    @DefaultBool(false)
    private Boolean isAutomatic = false;

    @DefaultBool(true)
    private Boolean editable = true;

    protected InternalTransfer() {
    }

    public InternalTransfer(@org.jetbrains.annotations.NotNull Date dateIncoming, @org.jetbrains.annotations.NotNull String documentNumber, Store storeFrom, Store storeTo) {
        super(documentNumber, dateIncoming, storeFrom, storeTo);

        // The item list is created only here; the protected constructor leaves it to be filled by
        // persistence.
        items = new ArrayList<>();
    }

    // Appends as given, without renumbering, so the caller must supply a num that keeps the sort
    // order consistent.
    public void addItem(@org.jetbrains.annotations.NotNull InternalTransferItem item) {
        items.add(item);
    }

    public InternalTransferItem addItem(Product product, BigDecimal amount) {
        // Numbers the new item one past the current count and uses the product's main unit; with
        // two items present, the new one gets num 3.
        InternalTransferItem item = new InternalTransferItem(this, items.size() + 1, product, amount, product.getMainUnit());
        items.add(item);
        return item;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INTERNAL_TRANSFER;
    }

    @Override
    public EditableDocumentListRecord createRecord() {
        EditableDocumentListRecord record = new EditableDocumentListRecord();
        // The base record is copied in first, then the transfer-specific flags and both stores are
        // added on top.
        record.copyFrom(super.createRecord());
        record.setEditable(isEditable());
        record.setAutomatic(isAutomatic());
        record.setDisableUserSaving(getDisableUserSaving());
        record.setStoreFrom(getStoreFrom());
        record.setStoreTo(getStoreTo());

        return record;
    }

    @Override
    public void doUndoProcessPartially(Collection itemsToUnprocess) {
        removeItemsAccountingTransactions(itemsToUnprocess);
    }

    @Override
    public void doProcessPartially(Collection itemsToProcess) {
        // Unchecked cast: every element must be an InternalTransferItem or the loop throws
        // ClassCastException.
        for (InternalTransferItem item : (Collection<InternalTransferItem>) itemsToProcess) {
            // The debit and credit parts use the same product and amount, so only the store
            // changes; for example, 5 units leave storeFrom and 5 units enter storeTo on the
            // document date.
            TransactionSettings settings = new TransactionSettings(
                    getDateIncoming(), TransactionType.TRANSFER,
                    new AccountingTransactionPart(getStoreFrom(), item.getProduct(), item.getAmount()),
                    new AccountingTransactionPart(getStoreTo(), item.getProduct(), item.getAmount())
            ).sessionId(sessionId);

            AccountingTransaction txn = new AccountingTransaction(settings, this, item);
            txn.save();
        }
    }

    @Override
    protected void doUndoProcess() {
        removeDocumentAccountingTransactions();
    }



    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument oldDocument) {
        // Throws ClassCastException if the old document is not an InternalTransfer; stores and
        // session are compared because each existing transaction already carries them.
        InternalTransfer other = (InternalTransfer) oldDocument;
        return
                super.areDocumentHeadersEqual(oldDocument) &&
                        Objects.equal(getStoreFrom(), other.getStoreFrom()) &&
                        Objects.equal(getStoreTo(), other.getStoreTo()) &&
                        Objects.equal(getSessionId(), other.getSessionId())
                ;
    }

    // Two items match when they have the same product (null-safe) and amounts that
    // DecimalUtils.areEqual accepts as equal.
    protected boolean areItemsEquivalent(InternalTransferItem item, InternalTransferItem other) {
        return
                Objects.equal(item.getProduct(), other.getProduct()) &&
                        DecimalUtils.areEqual(item.getAmount(), other.getAmount());
    }


    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        PartiallyProcessableDocumentUtil.validate(this, info);
    }

    @Override
    public void softDelete() {
        // Deletion goes through DocumentService by id and document type rather than through this
        // entity.
        DocumentService.deleteIncomingDocument(getId(), getType());
    }

    // Shipping and receiving happen together in one step, so both are true only when the document
    // is PROCESSED.
    @Override
    public boolean isShipped() {
        return status == DocumentStatus.PROCESSED;
    }

    @Override
    public boolean isReceived() {
        return status == DocumentStatus.PROCESSED;
    }

    @Override
    public boolean vetoProcessing() {
        // Short-circuits: a missing store on either side vetoes processing before the superclass
        // rules are checked.
        return getStoreFrom() == null || getStoreTo() == null || super.vetoProcessing();
    }

    @Override
    public InternalTransferHeader getHeader() {
        return new InternalTransferHeader(this);
    }

    @Override
    public InternalTransfer duplicate(String newDocumentNumber) {
        // The superclass builds the copy with the new number, and the shared utility then prepares
        // it as a partially processable duplicate.
        InternalTransfer copy = (InternalTransfer) super.duplicate(newDocumentNumber);
        return PartiallyProcessableDocumentUtil.fillDocumentForDuplication(copy);
    }

    @Override
    protected List<InternalTransferItem> getModifiableItems() {
        // Returns the live list, not a copy, so changes made through it alter the persisted
        // collection.
        return items;
    }

    public Guid getIdProductionOrder() {
        return idProductionOrder;
    }

    public void setIdProductionOrder(Guid idProductionOrder) {
        // The assignment is bracketed by updating() and update(), unlike
        // setIdProductionOrderNoUpdate.
        updating();
        this.idProductionOrder = idProductionOrder;
        update();
    }

    public Guid getPreparedRegisterDocumentId(){
        return idPreparedRegisterDocument;
    }
    // Assigns directly, without the updating()/update() pair used by other setters.
    public void setPreparedRegisterDocumentId(Guid preparedRegisterDocumentId) {
        this.idPreparedRegisterDocument = preparedRegisterDocumentId;
    }

    /**
     * Метод нужен для внутреннего использования, в обычных случаях лучше вызывать setIdProductionOrder
     */
    public void setIdProductionOrderNoUpdate(Guid idProductionOrder) {
        this.idProductionOrder = idProductionOrder;
    }

    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public boolean isAutomatic() {
        // Null, as left by older rows, counts as not automatic.
        return Boolean.TRUE.equals(isAutomatic);
    }

    @Override
    public void setAutomatic(boolean automatic) {
        updating();
        isAutomatic = automatic;
        update();
    }

    @Override
    public boolean isEditable() {
        // A missing value is treated as editable
        if (this.editable == null) {
            // The default is written through setEditable, so even a plain read runs the
            // updating()/update() pair once for a null value.
            setEditable(true);
        }
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        updating();
        this.editable = editable;
        update();
    }

    @Override
    @Deprecated
    public boolean isBoundToOperationalDay() {
        // Returns true only when the deprecated operational day id is set.
        return this.operationalDayId != null;
    }


}
