package resto.back.store.recompute;

/** How an assembly chart of a product sold in sizes gives the ingredients of each size. */
public enum ProductSizeAssemblyStrategy {
    /** One set of items for the base portion; a size scales it by its amount factor. */
    COMMON,
    /** Items of their own for each size. */
    SPECIFIC
}
