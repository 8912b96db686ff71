package resto.config;

/** How a group of sections serves guests. */
public enum GroupServiceMode {
    FAST_FOOD
}
