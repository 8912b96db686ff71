package resto.back.store;

import java.math.BigDecimal;

/** A document line of a product in a size, with the size's amount factor. */
public interface ProductSizeDocumentItem extends ProductDocumentItem, WithProductSize {
    BigDecimal getAmountFactor();
}
