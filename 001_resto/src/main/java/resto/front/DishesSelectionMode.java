package resto.front;

/** How dishes of an order are picked on the front. */
public enum DishesSelectionMode {
    SHORT_CLICK_WITH_POPUP
}
