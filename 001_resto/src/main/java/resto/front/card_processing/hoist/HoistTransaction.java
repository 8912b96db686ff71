package resto.front.card_processing.hoist;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.front.card_processing.CardTransactionType;

/** One operation of a request to the Hoist host. */
@DataClass
public class HoistTransaction {
    private CardTransactionType type;
    private BigDecimal sum;

    protected HoistTransaction() {
    }
}
