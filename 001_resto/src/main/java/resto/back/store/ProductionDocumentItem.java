/*
 * Represents one line of a production document. Its constructor passes number, product, size,
 * amount factor, amount and container id to the base item, with the product's main unit as the
 * unit. It keeps a non-null link back to the owning ProductionDocument, which is the side that
 * owns the document's items list.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.ObsoleteFields;

@Entity
@Access(AccessType.FIELD)
@ObsoleteFields("date")
public class ProductionDocumentItem extends AbstractProductsWriteoffDocumentItem {

    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ProductionDocument document;

    protected ProductionDocumentItem() {
    }

    public ProductionDocumentItem(@org.jetbrains.annotations.NotNull final ProductionDocument document, final int num, @org.jetbrains.annotations.NotNull final Product product,
                                  @Nullable final ProductSize productSize,
                                  @org.jetbrains.annotations.NotNull final BigDecimal amountFactor, @org.jetbrains.annotations.NotNull final BigDecimal amount,
                                  @Nullable final Guid containerId) {
        // The unit is always the product's main unit, so product must be non-null before
        // getMainUnit is called.
        super(num, product, productSize, amountFactor, amount, product.getMainUnit(), containerId);
        this.document = document;
    }

    @org.jetbrains.annotations.NotNull
    public ProductionDocument getProductionDocument() {
        return document;
    }

    /**
     * Returns the same owner as getProductionDocument, typed as the abstract base for generic
     * document code.
     */
    @Override
    @org.jetbrains.annotations.NotNull
    public AbstractProductsWriteoffDocument getDocument() {
        return getProductionDocument();
    }
}
