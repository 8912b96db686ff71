/*
 * Checks that currency rate validation accepts a rate of 0.01 and rejects 0.00 with a single
 * error.
 */
package resto.front.currency;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.db.Guid;
import resto.validate.SimpleValidationInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CurrencyRateTest {
    @Test
    void onlyAPositiveRateIsValid() {
        SimpleValidationInfo info = new SimpleValidationInfo();
        new CurrencyRate(Guid.next(), new Date(), new CurrencyEntity() { }, new BigDecimal("0.01")).validate(info);
        assertEquals(List.of(), info.getErrors());
        // The same info object is reused, so the one error after this call comes from the zero
        // rate; the positive rate added none.
        new CurrencyRate(Guid.next(), new Date(), new CurrencyEntity() { }, new BigDecimal("0.00")).validate(info);
        assertEquals(1, info.getErrors().size());
        assertTrue(info.getErrors().get(0).message().endsWith("Currency rates must be positive."));
    }
}
