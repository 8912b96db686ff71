package resto.salesdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.RestoException;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/** An order of a cash session: its payment and the sales of its items. */
@DataClass
public class OrderSalesData {
    private OrderPaymentEvent paymentEvent;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ItemSaleEvent> itemSaleEvents;
    /** The items' sums after their discounts, added up by {@link #recomputeAggregatedSums()}. */
    private BigDecimal itemsSumAfterDiscount;

    @ConstructorWithoutArgs
    protected OrderSalesData() {
        this.itemSaleEvents = new ArrayList<>();
    }

    public OrderSalesData(OrderPaymentEvent paymentEvent, @org.jetbrains.annotations.NotNull List<ItemSaleEvent> itemSaleEvents) {
        this.paymentEvent = paymentEvent;
        this.itemSaleEvents = itemSaleEvents;
    }

    public OrderPaymentEvent getPaymentEvent() {
        return paymentEvent;
    }

    public void recomputeAggregatedSums() {
        BigDecimal sum = BigDecimal.ZERO;
        for (ItemSaleEvent item : itemSaleEvents) {
            sum = sum.add(item.getDishSum()).subtract(item.getDishDiscountSum());
        }
        itemsSumAfterDiscount = sum;
    }

    /** The items must have been sold in the session the order was paid in. */
    public void validate() {
        for (ItemSaleEvent item : itemSaleEvents) {
            if (!Objects.equals(item.getSession(), paymentEvent.getSession())) {
                throw RestoException.format("Item sale %s of order %s is not in the order's session %s",
                        item.getId(), paymentEvent.getOrderId(), paymentEvent.getSession());
            }
        }
    }
}
