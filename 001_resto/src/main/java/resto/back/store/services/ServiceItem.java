package resto.back.store.services;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.store.AbstractInvoiceItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.db.DefaultNull;

/** A line of a service document: a priced service, posted to its account rather than to a store. */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class ServiceItem<T extends BaseService> extends AbstractInvoiceItem<T> {
    /** The account the service is posted to, unless the document names one. */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Account account;

    protected ServiceItem() {
    }

    protected ServiceItem(int num, @NotNull Product product, BigDecimal price, BigDecimal amount, BigDecimal sum,
                          MeasureUnit priceUnit, MeasureUnit amountUnit, @NotNull T invoice, @Nullable Account account) {
        super(num, product, null, price, amount, sum, priceUnit, amountUnit, null, invoice);
        this.account = account;
    }

    @Nullable
    public Account getAccount() {
        return account;
    }
}
