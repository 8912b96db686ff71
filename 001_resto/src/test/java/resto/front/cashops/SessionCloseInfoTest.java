/*
 * Checks the correction amount computed when a cash session is closed, and the null check on the
 * auth argument of the close parameters.
 */
package resto.front.cashops;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import resto.RestoException;
import resto.db.Guid;
import resto.front.User;
import resto.front.card.AuthData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SessionCloseInfoTest {
    @Test
    void correctionIsWhatTheCountedRestMissesOfTheBookRestAfterTheTaking() {
        User cashier = new User(Guid.next(), "Cashier", null, null, null, false, false, true, false);
        SessionCloseParameters close = new SessionCloseParameters(new BigDecimal("800"), new BigDecimal("200"),
                BigDecimal.ZERO, new AuthData() { }, cashier);
        // The 800 and 200 in the parameters together match a book rest of 1000, giving zero, which
        // is compared with compareTo so a different scale still matches; against 1050 they fall 50
        // short, giving exactly -50, and equals checks that scale too.
        assertEquals(0, BigDecimal.ZERO.compareTo(new SessionCloseInfo(new Date(), close, new BigDecimal("1000")).getCorrectionAmount()));
        assertEquals(new BigDecimal("-50"), new SessionCloseInfo(new Date(), close, new BigDecimal("1050")).getCorrectionAmount());

        assertEquals("Argument auth is null", assertThrows(RestoException.class, () -> new SessionCloseParameters(
                BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, null, cashier)).getMessage());
    }
}
