/*
 * Adds a product size, an amount factor and an optional map of corrected ingredient amounts to a
 * product line. AssemblyWriteoffDocument.writeOff reads the corrected map, when it is not null, in
 * place of the chart's ingredients. It multiplies the amount by the factor only when it falls back
 * to a chart with the COMMON strategy. Unlike the document's setters, the setters here assign the
 * fields directly.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.Guid;

/** A line of a write-off or production document. */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractProductsWriteoffDocumentItem extends AbstractProductWithUnitDocumentItem implements AssemblyWriteoffItem {
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private ProductSize productSize;

    /**
     * Multiplier of the line amount when a COMMON chart is used: an amount of 2 with factor 1.5
     * writes off ingredients for 3 portions.
     */
    private BigDecimal amountFactor;

    /**
     * Stored as XML. Null makes writeOff look up the chart; an empty, non-null map skips the chart
     * and writes the line's product itself off.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "AbstractProductsWriteoffDocumentItem"),
            @Parameter(name = "fieldName", value = "correctedAssemblyChartItems")
    })
    @DefaultNull
    @Nullable
    private Map<Product, BigDecimal> correctedAssemblyChartItems;

    protected AbstractProductsWriteoffDocumentItem() {
    }

    protected AbstractProductsWriteoffDocumentItem(int num, @NotNull Product product, @Nullable ProductSize productSize,
                                                   @NotNull BigDecimal amountFactor, @NotNull BigDecimal amount,
                                                   @Nullable MeasureUnit amountUnit, @Nullable Guid containerId) {
        super(num, product, amount, amountUnit, containerId);
        this.productSize = productSize;
        this.amountFactor = amountFactor;
    }

    public abstract AbstractProductsWriteoffDocument getDocument();

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    @Override
    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    @Override
    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    @Override
    public void setAmountFactor(@NotNull BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }

    @Nullable
    @Override
    public Map<Product, BigDecimal> getCorrectedAssemblyChartItems() {
        return correctedAssemblyChartItems;
    }

    @Override
    public void setCorrectedAssemblyChartItems(@Nullable Map<Product, BigDecimal> correctedAssemblyChartItems) {
        this.correctedAssemblyChartItems = correctedAssemblyChartItems;
    }
}
