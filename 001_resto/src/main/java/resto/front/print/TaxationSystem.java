package resto.front.print;

/** The taxation system a sale is registered under on the fiscal cheque. */
public enum TaxationSystem {
    /** The general system. */
    COMMON
}
