package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocumentListRecord;
import resto.back.documents.DocumentItem;
import resto.back.documents.ProcessableDocument;

/**
 * A document turning an amount of one product, taken from one store, into the products of its
 * items, put into another store (or the other way round).
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractSingleProductProcessingDocument<I extends AbstractProductWithUnitDocumentItem> extends ProcessableDocument<I> {
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Store storeFrom;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Store storeTo;

    /** The main product. */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;

    private BigDecimal amount;

    protected AbstractSingleProductProcessingDocument() {
    }

    protected AbstractSingleProductProcessingDocument(@NotNull String documentNumber, @NotNull Date dateIncoming,
                                                      @Nullable Store storeFrom, @Nullable Store storeTo,
                                                      @NotNull Product product, @NotNull BigDecimal amount) {
        super(documentNumber, dateIncoming);
        this.storeFrom = storeFrom;
        this.storeTo = storeTo;
        this.product = product;
        this.amount = amount;
    }

    /** The weight that goes in. */
    @NotNull
    protected abstract BigDecimal calculateWeightIn();

    /** The weight that comes out. */
    @NotNull
    protected abstract BigDecimal calculateWeightOut();

    /** What stands between the main product and the items in the document's summary. */
    protected abstract String getRecordSummaryDelimiter();

    @Nullable
    public Store getStoreFrom() {
        return storeFrom;
    }

    @Nullable
    public Store getStoreTo() {
        return storeTo;
    }

    public Product getProduct() {
        return product;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /** The weight (kg) of the amount of the main product. */
    @NotNull
    protected BigDecimal calculateProductWeight() {
        return amount.multiply(product.getUnitWeight());
    }

    /** The weight (kg) of the items together. */
    @NotNull
    protected BigDecimal calculateIngredientsWeight() {
        return getItems().stream()
                .map(item -> item.getAmount().multiply(item.getProduct().getUnitWeight()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addItem(@NotNull DocumentItem item) {
        getModifiableItems().add((I) item);
    }

    @NotNull
    @Override
    public Set<Store> getAllStores() {
        Set<Store> stores = new HashSet<>();
        if (storeFrom != null) {
            stores.add(storeFrom);
        }
        if (storeTo != null) {
            stores.add(storeTo);
        }
        return stores;
    }

    /** Lists the main product and the items, with the weights that go in and come out. */
    @Override
    public AbstractDocumentListRecord createRecord() {
        AbstractDocumentListRecord record = super.createRecord();
        record.setDocumentSummary(String.format("%s %s %s (%s kg -> %s kg)", product.getName(), getRecordSummaryDelimiter(),
                getItems().stream().map(item -> item.getProduct().getName()).collect(Collectors.joining(", ")),
                calculateWeightIn().stripTrailingZeros().toPlainString(), calculateWeightOut().stripTrailingZeros().toPlainString()));
        return record;
    }
}
