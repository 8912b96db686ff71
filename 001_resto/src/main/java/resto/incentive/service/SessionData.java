/*
 * Holds the input for an incentive program's calculation over one closed cash session: the close
 * event with its payments, item sales and deliveries, all set at construction and returned
 * unchanged by the getters.
 */
package resto.incentive.service;

import java.util.Collection;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.front.delivery.Delivery;

/** What an incentive program is calculated from for one closed cash session. */
public class SessionData {
    private final CloseSessionEvent closeEvent;
    private final Collection<OrderPaymentEvent> payments;
    private final Collection<ItemSaleEvent> itemSales;
    private final Collection<Delivery> deliveries;

    /**
     * The collections are kept as given, without copying or null checks, so callers share them
     * with this object.
     */
    public SessionData(CloseSessionEvent closeEvent, Collection<OrderPaymentEvent> payments,
            Collection<ItemSaleEvent> itemSales, Collection<Delivery> deliveries) {
        this.closeEvent = closeEvent;
        this.payments = payments;
        this.itemSales = itemSales;
        this.deliveries = deliveries;
    }

    public Collection<OrderPaymentEvent> getPayments() {
        return payments;
    }

    public Collection<ItemSaleEvent> getItemSales() {
        return itemSales;
    }

    public Collection<Delivery> getDeliveries() {
        return deliveries;
    }
}
