package resto.back.store;

/** The kinds of products. The names are stored in the product XML, so they never change. */
public enum ProductType {
    /** Goods bought and kept in stores. */
    GOODS,
    /** A dish sold by the front, made by an assembly chart. */
    DISH,
    /** A semi-finished product, made by an assembly chart and used in other charts. */
    PREPARED,
    /** A modifier of a dish. */
    MODIFIER,
    /** A service; nothing is kept in stores. */
    SERVICE,
    /** A product of another business sold here; it does not take part in the own nomenclature codes. */
    OUTER,
    /** A time-based service rate. */
    RATE;

    /** Whether products of the type are made by assembly charts. */
    public boolean mayHaveAssemblyCharts() {
        return this == DISH || this == PREPARED || this == MODIFIER;
    }
}
