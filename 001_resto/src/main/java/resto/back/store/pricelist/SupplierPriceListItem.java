package resto.back.store.pricelist;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.DataClass;
import resto.db.DefaultNull;

/** A line of a supplier's price list: the product as the supplier calls it, with its cost price. */
@DataClass
public class SupplierPriceListItem extends AbstractIncomingPriceListItem {
    @DefaultNull
    @Nullable
    private Product supplierProduct;

    protected SupplierPriceListItem() {
    }

    @Nullable
    public Product getSupplierProduct() {
        return supplierProduct;
    }
}
