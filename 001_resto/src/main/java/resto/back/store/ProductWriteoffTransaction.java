/*
 * Books the accounting transaction for one write-off event. The constructor builds
 * TransactionSettings from the event's date and type. Its "from" part is the source store with the
 * written-off product and amount. Its "to" part is the target account with the event's incoming
 * product and the produced amount, and the settings carry the source store's department and the
 * session. Document id, number, conception and item id come from the event, and the VAT percent
 * and sum pass through to AbstractVatTransaction. The event is kept as a many-to-one link beside
 * the produced product size.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.db.Guid;
import resto.db.hibernate.Property;

@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("PWT")
public class ProductWriteoffTransaction extends AbstractVatTransaction {

    /**
     * A path through the writeoff link to the event's id, so transactions can be selected by
     * event.
     */
    public static final Property<Guid> WRITEOFF_EVENT_ID = new Property<>("writeoff.id");
    public static final Property<ProductSize> TO_PRODUCT_SIZE = new Property<>("productSize");

    @ManyToOne
    private ProductWriteoffEvent writeoff;

    /**
     * Size of the produced product on the "to" side, copied from the event's product size when
     * constructed.
     */
    @Column(name = "to_productSize")
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSize;

    protected ProductWriteoffTransaction() {
    }

    public ProductWriteoffTransaction(Product writeoffProduct, BigDecimal writeoffAmount,
                                      BigDecimal producedProductAmount, @NotNull ProductWriteoffEvent writeoff,
                                      @Nullable BigDecimal ndsPercent, @Nullable BigDecimal sumNds) {
        // Guid.next() gives each transaction a new id; the settings come from a static helper
        // because they must exist before the super call.
        super(Guid.next(),
                createTransactionSettings(writeoffProduct, writeoffAmount, producedProductAmount, writeoff),
                writeoff.getWriteoffDocumentId(), writeoff.getWriteoffDocumentNumber(), writeoff.getConception(), writeoff.getDocumentItemId(),
                ndsPercent, sumNds);

        this.productSize = writeoff.getProductSize();
        this.writeoff = writeoff;
    }

    private static TransactionSettings createTransactionSettings(final Product writeoffProduct,
                                                                 final BigDecimal writeoffAmount,
                                                                 final BigDecimal producedProductAmount,
                                                                 final ProductWriteoffEvent writeoff) {
        // The event's store must not be null, because its department is read here; the "to"
        // product is the event's incoming product, which respects any override.
        return new TransactionSettings(
                        writeoff.getDate(),
                        writeoff.getType(),
                        new AccountingTransactionPart(writeoff.getStoreFrom(), writeoffProduct, writeoffAmount),
                        new AccountingTransactionPart(writeoff.getAccountTo(), writeoff.getIncomingProduct(), producedProductAmount))
                        .department(writeoff.getStoreFrom().getDepartment())
                        .sessionId(writeoff.getSessionId());
    }

    public ProductWriteoffEvent getCause() {
        return writeoff;
    }

    public Product getProductWrittenOff() {
        return getFromPart().getProduct();
    }

    public void setProductWrittenOff(Product productWrittenOff) {
        setProductFrom(productWrittenOff);
    }

    public void setWriteoffEvent(ProductWriteoffEvent writeoff) {
        this.writeoff = writeoff;
    }

    /**
     * True when nothing is recorded as written off or the written-off product equals the produced
     * one; for example, flour into bread is false, while bread into bread is true.
     */
    public boolean isProductionTransaction() {
        Product productWrittenOff = getProductWrittenOff();
        return productWrittenOff == null || productWrittenOff.equals(getProducedProduct());
    }

    public BigDecimal getAmountWrittenOff() {
        return getAmountFrom();
    }

    public void setAmountWrittenOff(BigDecimal newAmount) {
        setAmountFrom(newAmount);
    }

    @Nullable
    @Override
    public Guid getCauseEntityId() {
        // Returns null when the writeoff link has been cleared with setWriteoffEvent(null).
        return writeoff != null ? writeoff.getId() : null;
    }

    public Product getProducedProduct() {
        return getProductTo();
    }

    @Nullable
    public ProductSize getProducedProductSize() {
        return productSize;
    }

    public void setProducedProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

}
