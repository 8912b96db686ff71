package resto.front;

/** When the numbering of VAT invoices starts again. */
public enum VatInvoiceNumberCounterResetPeriodType {
    NEVER
}
