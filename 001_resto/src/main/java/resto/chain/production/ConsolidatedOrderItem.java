/*
 * JPA entity for one consolidated order row. The base item class holds the number, product,
 * amount, unit and optional container. This class adds the owning ConsolidatedOrderDocument, the
 * field that ConsolidatedOrderDocument.items is mapped by.
 */
package resto.chain.production;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import resto.back.store.AbstractProductWithUnitDocumentItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

/**
 * Строка сводного заказа
 * 
 */
@Entity
@Access(value=AccessType.FIELD)
@TableIndexes({
    // Indexes the document_id column, which holds the @ManyToOne link to the parent document.
    @TableIndex(columnNames={"document_id"})
})
public class ConsolidatedOrderItem extends AbstractProductWithUnitDocumentItem {

    /* Attributes */
    @NotNull
    @ManyToOne
    @org.jetbrains.annotations.NotNull
    private ConsolidatedOrderDocument document;

    //Cериализация
    @SuppressWarnings("unused")
    protected ConsolidatedOrderItem() {
        super();
    }

    public ConsolidatedOrderItem(@org.jetbrains.annotations.NotNull final ConsolidatedOrderDocument document,
                                 int num, Product product,
                                 BigDecimal amount, MeasureUnit amountUnit) {
        // Same as the full constructor with a null container.
        this(document, num, product, amount, amountUnit, null);
    }

    public ConsolidatedOrderItem(@org.jetbrains.annotations.NotNull final ConsolidatedOrderDocument document,
                                 int num, Product product,
                                 BigDecimal amount, MeasureUnit amountUnit, Guid container) {
        super(num, product, amount, amountUnit, container);
        // Only sets the back-reference; the item is not put into the document's list, so the
        // caller must pass it to document.addItem afterwards.
        this.document = document;
    }

    public @org.jetbrains.annotations.NotNull ConsolidatedOrderDocument getDocument() {
        return document;
    }
}
