package resto.back.store.recompute;

/** How VAT is accounted for in the prices of the chain. */
public enum VatAccounting {
    VAT_INCLUDED_IN_PRICE
}
