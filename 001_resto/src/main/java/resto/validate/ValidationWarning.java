package resto.validate;

/** Warnings a caller may suppress through the {@link ValidationContext} of its call. */
public enum ValidationWarning {
    /** A menu change document takes effect on a date already past. */
    TREE_MENU_CHANGE_DOCUMENT_DATE_IS_IN_PAST
}
