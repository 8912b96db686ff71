package resto.back.store;

/** Which way a nutrition value change is carried through the assembly charts. */
public enum NutritionValueRecalcStrategy {
    /** Recalculate the ingredients of the product first. */
    RECALC_INGREDIENTS,
    /** Recalculate afterwards the products the product is an ingredient of. */
    RECALC_USAGES
}
