/*
 * Holds a production document: an assembly write-off document whose write-offs are booked with the
 * PRODUCTION transaction type. Its items are ProductionDocumentItem rows owned through each item's
 * document field, cascaded on every operation and kept sorted by item number. The target store is
 * stored as the base class's accountTo, and the source is the base class's store. Processing is
 * vetoed when either store is missing. Store remapping and the store set both extend the base
 * behaviour by covering the target store.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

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
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.back.documents.EditableDocumentListRecord;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.StoresMapping;
import resto.db.DependsOn;
import resto.db.RootCachedEntity;
import resto.front.processing.ProductionDocumentHeader;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
@DependsOn(AssemblyChart.class)
public class ProductionDocument extends AbstractProductsWriteoffDocument {

    /**
     * The item's document field owns the relation; DELETE_ORPHAN removes an item's row once it
     * leaves this list, and loading sorts by item number.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private final List<ProductionDocumentItem> items = new ArrayList<>();

    protected ProductionDocument() {
    }

    public ProductionDocument(@org.jetbrains.annotations.NotNull final Date dateIncoming,
                              @org.jetbrains.annotations.NotNull final String documentNumber,
                              final Store storeFrom,
                              final Store storeTo) {
        super(dateIncoming, documentNumber, storeFrom, storeTo);
    }
    
    /**
     * @see resto.back.store.AbstractProductsWriteoffDocument#addItem(resto.back.store.Product, resto.back.store.ProductSize,
     * java.math.BigDecimal, java.math.BigDecimal)
     */
    @Override
    public AbstractProductsWriteoffDocumentItem addItem(@org.jetbrains.annotations.NotNull final Product product, @Nullable final ProductSize size,
                                                        @org.jetbrains.annotations.NotNull final BigDecimal amountFactor, final BigDecimal amount) {
        return addNewItem(product, size, amountFactor, amount);
    }
    
    @Override
    public void addItem(@org.jetbrains.annotations.NotNull final DocumentItem item) {
        // A DocumentItem that is not a ProductionDocumentItem fails the cast with
        // ClassCastException.
        this.addItem((ProductionDocumentItem) item);
    }
    
    @Override
    public TransactionType getWriteoffTransactionType() {
        return TransactionType.PRODUCTION;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.PRODUCTION_DOCUMENT;
    }

    @Override
    protected List<ProductionDocumentItem> getModifiableItems() {
        return items;
    }


    public ProductionDocumentItem addNewItem(@org.jetbrains.annotations.NotNull final Product product, @Nullable final ProductSize productSize,
                                             @org.jetbrains.annotations.NotNull final BigDecimal amountFactor, final BigDecimal amount) {
        // Numbers follow the list size, so a document with three items gives the new item number
        // 4.
        final int num = items.size() + 1;
        // New items get no container id, and the list owns them from here on.
        final ProductionDocumentItem item = new ProductionDocumentItem(this, num, product, productSize, amountFactor, amount, null);
        items.add(item);
        return item;
    }

    public void addItem(@org.jetbrains.annotations.NotNull final ProductionDocumentItem item) {
        // The back-reference must already point to this document; the assert checks this only when
        // assertions are enabled.
        assert item.getProductionDocument() == this;
        items.add(item);
    }
    
    public Store getStoreTo() {
        // accountTo must hold a Store, otherwise the cast throws ClassCastException.
        return (Store) getAccountTo();
    }

    public void setStoreTo(@org.jetbrains.annotations.NotNull final Store store) {
        setAccountTo(store);
    }

    @Override
    public EditableDocumentListRecord createRecord() {
        final EditableDocumentListRecord rec = new EditableDocumentListRecord();
        // Starts from the base record's data, then adds the editable, automatic and saving flags
        // that only the editable record carries.
        rec.copyFrom(super.createRecord());
        rec.setEditable(isEditable());
        rec.setAutomatic(isAutomatic());
        rec.setDisableUserSaving(getDisableUserSaving());
        return rec;
    }

    @Override
    public ProductionDocumentHeader getHeader() {
        return new ProductionDocumentHeader(this);
    }

    @Override
    public boolean vetoProcessing() {
        // Vetoes when the base class does, or when the target or source store is absent.
        return super.vetoProcessing() || getAccountTo() == null || getStoreFrom() == null;
    }

    @Override
    protected void updateStores(final StoresMapping storesMapping) {
        super.updateStores(storesMapping);
        // The base class remaps its own stores first; then the target store is replaced with its
        // mapped counterpart.
        setStoreTo(storesMapping.getNewStore(getStoreTo()));
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Set<Store> getAllStores() {
        // Adds the target store, when present, to the set the base class returns, modifying that
        // set directly.
        final Set<Store> stores = super.getAllStores();
        if (getStoreTo() != null)
            stores.add(getStoreTo());
        return stores;
    }
}
