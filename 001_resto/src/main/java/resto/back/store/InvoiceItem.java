package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

/** A priced invoice line. */
public interface InvoiceItem extends ProductDocumentItem, WithNdsPercent {
    BigDecimal getPrice();

    @Nullable
    MeasureUnit getPriceUnit();

    /** The sum with VAT, before the discount. */
    BigDecimal getSum();

    BigDecimal getDiscountSum();

    BigDecimal getSumAfterDiscount();

    BigDecimal getSumWithoutNds();

    BigDecimal getSumNds();
}
