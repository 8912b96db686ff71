/*
 * Checks how item sale discounts sort and split their sums. An entry built with false as its sixth
 * argument is an increase: it sorts before a discount, and its sum counts only on the increase
 * side.
 */
package resto.front.order.discount;

import java.math.BigDecimal;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import resto.back.sales.ItemSaleEvent;
import resto.db.Guid;
import resto.db.XMLConverter;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ItemSaleEventDiscountTest {
    @Test
    void increasesSortBeforeDiscountsAndTheSumGoesToItsOwnSide() {
        ItemSaleEvent sale = XMLConverter.INSTANCE.fromXmlString(ItemSaleEvent.class,
                "<r><id>" + Guid.next() + "</id><date>2024-01-01T12:00:00.000+00:00</date></r>");
        DiscountType type = new DiscountType() { };
        ItemSaleEventDiscount discount = new ItemSaleEventDiscount(sale, Guid.next(), type, BigDecimal.TEN, BigDecimal.ONE, true, 0);
        // With false, the sum of 1 is reported as the increase sum and the discount sum is zero;
        // the TreeSet puts this entry first even though it is added second.
        ItemSaleEventDiscount increase = new ItemSaleEventDiscount(sale, Guid.next(), type, BigDecimal.ONE, BigDecimal.ONE, false, 0);
        assertEquals(List.of(increase, discount), List.copyOf(new TreeSet<>(List.of(discount, increase))));
        assertEquals(List.of(BigDecimal.ZERO, BigDecimal.ONE), List.of(increase.getDiscountSum(), increase.getIncreaseSum()));
        // The discount takes its date from the sale event it was built with.
        assertEquals(sale.getDate(), discount.getItemSaleEventDate());
    }
}
