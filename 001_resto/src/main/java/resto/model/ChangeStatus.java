package resto.model;

/** How a model item differs between two versions of the model. */
public enum ChangeStatus {
    ADDED,
    REMOVED,
    CHANGED,
    NOT_CHANGED
}
