/*
 * Checks that closing a cafe session sums its totals from its orders and its cash movements. A
 * close event that holds only an id is wrapped with two orders of 200 each, one paid 1000 in cash
 * and 500 by card and one written off without payments, plus a pay-in, a collection and a pay-out.
 * After validate and recomputeAggregatedSums, the event is written back to XML and each expected
 * total is looked up in that text.
 */
package resto.salesdata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.back.accounting.TransactionType;
import resto.back.employees.PayInOutEvent;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.db.Guid;
import resto.db.TestEntityManager;
import resto.db.XMLConverter;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CafeSessionSalesDataTest {
    @Test
    void theSessionTotalsAreSummedFromItsOrdersAndCashMovements() {
        TestEntityManager.register();
        CloseSessionEvent close = XMLConverter.INSTANCE.fromXmlString(CloseSessionEvent.class, "<r><id>" + Guid.next() + "</id></r>");
        // The sales data writes its totals into this same close event, so the event is serialized
        // afterwards to read them.
        CafeSessionSalesData data = new CafeSessionSalesData(close, List.of(
                order("<k>CASH</k><v>1000</v><k>CARD</k><v>500</v>", false),
                order("", true)));
        // The collection is given as a negative amount and is expected back unchanged as payIncome
        // -300.
        data.setPayInOutEventsn(List.of(new PayInOutEvent(new Date(), TransactionType.PAYIN, new BigDecimal("200")),
                new PayInOutEvent(new Date(), TransactionType.PAY_COLLECTION, new BigDecimal("-300")),
                new PayInOutEvent(new Date(), TransactionType.PAYOUT, new BigDecimal("50"))));
        data.validate();
        // The expected cashRemain of 850 equals 1000 in cash sales, plus the 200 pay-in, minus the
        // 300 collection and the 50 pay-out; payOrders is 1000 + 500 = 1500.
        data.recomputeAggregatedSums();

        String totals = XMLConverter.INSTANCE.getXml(CloseSessionEvent.class, close);
        for (String total : new String[]{"salesCash>1000", "salesCard>500", "salesCredit>0", "payOrders>1500",
                "sumWriteoffOrders>200", "payIn>200", "payIncome>-300", "payOut>50", "cashRemain>850"}) {
            // The match is wrapped in "<" on both sides, so each value must be followed directly
            // by a closing tag: "1000.00" would not match "1000".
            assertTrue(totals.contains("<" + total + "<"), total + " in " + totals);
        }
    }

    /**
     * Each order's sum after discount is 200, so the single written-off order gives
     * sumWriteoffOrders 200. The payment map is passed as alternating k/v elements, and an empty
     * string means the order has no payments.
     */
    private static OrderSalesData order(String paymentByType, boolean writeoff) {
        return new OrderSalesData(XMLConverter.INSTANCE.fromXmlString(OrderPaymentEvent.class, "<r><id>" + Guid.next()
                + "</id><orderSumAfterDiscount>200</orderSumAfterDiscount><paymentByType>" + paymentByType
                + "</paymentByType><writeoff>" + writeoff + "</writeoff></r>"), List.of());
    }
}
