package resto.back.store;

import java.math.BigDecimal;

import resto.db.DataClass;

/** How much of a product came in and went out. */
@DataClass
public class InOutItem {
    private BigDecimal amountIn = BigDecimal.ZERO;
    private BigDecimal amountOut = BigDecimal.ZERO;
}
