package resto.chain.corporation;

/** How addresses are shown. */
public enum AddressShowType {
    /** The format used before addresses could be configured. */
    LEGACY
}
