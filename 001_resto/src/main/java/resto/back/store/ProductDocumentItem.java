package resto.back.store;

import com.google.common.base.Function;

import resto.back.documents.DocumentItem;

/** A document line of a product. */
public interface ProductDocumentItem extends DocumentItem, WithProduct {
    Function<ProductDocumentItem, Product> FUNCTION_PRODUCT = ProductDocumentItem::getProduct;
}
