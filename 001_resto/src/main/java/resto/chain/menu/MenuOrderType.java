package resto.chain.menu;

/** What a menu order does to the items it lists. */
public enum MenuOrderType {
    /** The items enter the menu. */
    ADDED,
    /** The items stay in the menu at new prices. */
    CHANGED,
    /** The items leave the menu. */
    DELETED
}
