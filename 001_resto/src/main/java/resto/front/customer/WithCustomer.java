package resto.front.customer;

import org.jetbrains.annotations.Nullable;

/** Something made for a customer (an order, a delivery). */
public interface WithCustomer {
    @Nullable
    Customer getCustomer();
}
