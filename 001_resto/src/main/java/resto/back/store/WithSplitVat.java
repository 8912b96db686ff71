package resto.back.store;

/** Something whose VAT may be charged on top of the price (split) rather than included in it. */
public interface WithSplitVat {
    boolean isSplitVat();
}
