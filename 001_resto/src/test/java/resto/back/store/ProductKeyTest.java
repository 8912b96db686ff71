/*
 * Checks that ProductKey values built from two sales items are equal and have the same hash when
 * the items differ only in how a local tax percent is written. The product is built from XML that
 * holds nothing but a new id.
 */
package resto.back.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import resto.back.localTax.LocalTax;
import resto.back.localTax.LocalTaxInfo;
import resto.db.Guid;
import resto.db.XMLConverter;

class ProductKeyTest {
    /** Sales grouped by key must not split on how a local tax percent is written (10 or 10.0). */
    @Test
    void aLocalTaxPercentIsOneKeyWhateverItsScale() {
        Product product = XMLConverter.INSTANCE.fromXmlString(Product.class, "<r><id>" + Guid.next() + "</id></r>");
        LocalTax tax = new LocalTax(Guid.next(), "City tax", null);
        SalesDocument document = new SalesDocument(new Date(), "1", null, null, null);
        ProductKey[] keys = new ProductKey[2];
        String[] percents = {"10", "10.0"};
        // The two items are identical except for the percent. BigDecimal equals treats "10" and
        // "10.0" as different because their scales differ, so the key must compare them by value.
        for (int i = 0; i < 2; i++) {
            SalesDocumentItem item = new SalesDocumentItem(document, i, product, null, BigDecimal.ONE, null, BigDecimal.ONE,
                    BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, null, null, null);
            item.setLocalTaxInfo1(new LocalTaxInfo(tax, new BigDecimal(percents[i]), BigDecimal.ONE));
            keys[i] = ProductKey.of(item);
        }
        assertEquals(keys[0], keys[1]);
        assertEquals(keys[0].hashCode(), keys[1].hashCode());
    }
}
