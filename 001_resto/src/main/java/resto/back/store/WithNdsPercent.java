package resto.back.store;

import java.math.BigDecimal;

/** Something sold or bought with a VAT percent. */
public interface WithNdsPercent {
    BigDecimal getNdsPercent();
}
