package resto.back.accounting;

/**
 * What caused an accounting transaction. The names are stored (see {@link TransactionTypeMapping})
 * and used in report filters, so they never change.
 */
public enum TransactionType {
    AGGREGATOR_COMMISSION,
    CARD,
    CASH,
    CREDIT,
    DISASSEMBLE,
    DISCOUNT,
    INCENTIVE_PAYMENT,
    INCOMING_RETURNED_INVOICE_RETURN_GOOD,
    INCOMING_SERVICE,
    INCOMING_SERVICE_PAYMENT_AUTO,
    /** Stock counted by an inventory against the book balance (ProductInventoryCorrection). */
    INVENTORY_CORRECTION,
    /** Goods received by an incoming invoice. */
    INVOICE,
    LOCAL_TAX_SALES,
    NDS_INCOMING,
    NDS_SALES,
    OPENING_BALANCE,
    PAYIN,
    PAYOUT,
    PAY_COLLECTION,
    PREPAY_CLOSED,
    PRODUCTION,
    RETURNED_INVOICE,
    RETURNED_INVOICE_COST_AFFECTED,
    RETURNED_INVOICE_REVENUE,
    SALES_REVENUE,
    SESSION_WRITEOFF,
    STORE_COST_CORRECTION,
    TARIFF_PERCENT,
    TIPS,
    TRANSFER,
    TRANSFORMATION,
    WRITEOFF
}
