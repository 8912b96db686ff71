package resto.back.store.pricelist;

import java.util.Date;

import resto.db.DataClass;
import resto.front.User;

/** The purchase prices a supplier offers from a date on. */
@DataClass
public class SupplierPriceList {
    private User supplier;
    private Date dateFrom;

    protected SupplierPriceList() {
    }

    public User getSupplier() {
        return supplier;
    }

    public Date getDateFrom() {
        return dateFrom;
    }
}
