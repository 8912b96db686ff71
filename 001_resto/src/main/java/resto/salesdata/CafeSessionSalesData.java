/*
 * Holds one closed cash session: its close event, the orders assigned to it, and its pay-in and
 * pay-out events. `recomputeAggregatedSums` recomputes each order first, then sums order payments
 * and cash movements into the close event. `validate` checks each order in turn. The session event
 * and the orders list must both be set before either method runs.
 */
package resto.salesdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import resto.back.accounting.TransactionType;
import resto.back.employees.PayInOutEvent;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.db.DataClass;
import resto.utils.collect.AmountMap;

/**
 * Хранит событие закрытия кассовой смены, заказы, отнесенные к этой смене, и события внесений и изъятий.
 */
@DataClass
public class CafeSessionSalesData {
    /**
     * Target of every setter in `recomputeAggregatedSums`. It stays null after the no-arg
     * constructor until `setSessionEvent` is called.
     */
    private CloseSessionEvent sessionEvent;
    /**
     * The no-arg constructor leaves this null. `setOrders` must run before
     * `getOrderPaymentEvents`, `recomputeAggregatedSums` or `validate`.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<OrderSalesData> orders;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<PayInOutEvent> payInOutEvents;

    /**
     * Конструктор без аргументов; список orders при этом не инициализируется.
     */
    protected CafeSessionSalesData() {
        this.payInOutEvents = new ArrayList<>();
    }

    /**
     * Keeps the given orders list itself, and starts with an empty list of pay-in and pay-out
     * events.
     */
    public CafeSessionSalesData(CloseSessionEvent sessionEvent, @org.jetbrains.annotations.NotNull List<OrderSalesData> orders) {
        this.payInOutEvents = new ArrayList<PayInOutEvent>();
        this.sessionEvent = sessionEvent;
        this.orders = orders;
    }

    public CloseSessionEvent getSessionEvent() {
        return sessionEvent;
    }

    public void setSessionEvent(CloseSessionEvent sessionEvent) {
        this.sessionEvent = sessionEvent;
    }

    @org.jetbrains.annotations.NotNull
    public List<OrderSalesData> getOrders() {
        return orders;
    }

    public void setOrders(@org.jetbrains.annotations.NotNull List<OrderSalesData> orders) {
        this.orders = orders;
    }

    public List<OrderPaymentEvent> getOrderPaymentEvents() {
        // Returns one payment event per order, in the list's order, and builds a new list on each
        // call.
        return orders.stream().map(OrderSalesData::getPaymentEvent).collect(Collectors.toList());
    }

    /**
     * Пересчитывает агрегированные суммы и записывает их в поля CloseSessionEvent.
     */
    public void recomputeAggregatedSums() {
        // Пересчитываем поля заказов
        AmountMap<TransactionType, BigDecimal> revenueByType = AmountMap.newInstance();
        BigDecimal sumWriteoffOrders = BigDecimal.ZERO;
        for (OrderSalesData order : orders) {
            // сперва пересчитаем саму структуру
            order.recomputeAggregatedSums();

            // A write-off order adds only its after-discount sum to the write-off total. Its
            // payments stay out of revenue by type, so they affect neither `payOrders` nor the
            // cash, card and credit totals.
            if (order.getPaymentEvent().isWriteoff()) {
                sumWriteoffOrders = sumWriteoffOrders.add(order.getPaymentEvent().getOrderSumAfterDiscount());
            } else {
                // А дальше уже пересчитаем производное на основе структуры
                revenueByType.addAll(order.getPaymentEvent().getPaymentByType());
            }
        }
        sessionEvent.setSumWriteoffOrders(sumWriteoffOrders);
        // The total across all payment types, including any type other than the three set just
        // below.
        sessionEvent.setPayOrders(revenueByType.sumOfItems());
        sessionEvent.setSalesCash(revenueByType.getAmount(TransactionType.CASH));
        sessionEvent.setSalesCard(revenueByType.getAmount(TransactionType.CARD));
        sessionEvent.setSalesCredit(revenueByType.getAmount(TransactionType.CREDIT));

        // Пересчитываем данные с внесений и изъятий
        BigDecimal payIncome = BigDecimal.ZERO;
        BigDecimal payIn = BigDecimal.ZERO;
        BigDecimal payOut = BigDecimal.ZERO;

        // Events whose type is none of the three compared here add to no total.
        for (PayInOutEvent event : payInOutEvents) {
            if (event.getType() == TransactionType.PAYIN) {
                payIn = payIn.add(event.getSum());
            } else if (event.getType() == TransactionType.PAYOUT) {
                payOut = payOut.add(event.getSum());
            } else if (event.getType() == TransactionType.PAY_COLLECTION) {
                payIncome = payIncome.add(event.getSum());
            }
        }

        sessionEvent.setPayOut(payOut);
        sessionEvent.setPayIncome(payIncome);
        sessionEvent.setPayIn(payIn);
        // `abs` makes the sign of collections and pay-outs irrelevant, since both always reduce
        // the remainder. For example, cash sales 100, pay-in 20, collection -30 and pay-out 10
        // give 100 + 20 - 30 - 10 = 80.
        sessionEvent.setCashRemain(
                sessionEvent.getSalesCash().
                        add(payIn).
                        subtract(payIncome.abs()).
                        subtract(payOut.abs()));
    }

    /**
     * Делает проверку корректности подготовленных данных.
     */
    public void validate() {
        for (OrderSalesData order : orders)
            order.validate();
    }
    
    @org.jetbrains.annotations.NotNull
    public List<PayInOutEvent> getPayInOutEvents() {
      return payInOutEvents;
    }
    
    public void setPayInOutEventsn(@org.jetbrains.annotations.NotNull List<PayInOutEvent> payInOutEvents) {
      // Stores the given list itself, replacing the current one.
      this.payInOutEvents = payInOutEvents;
    }
}
