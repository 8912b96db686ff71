package resto.front;

/** Whether the front asks for the guest's requisites. */
public enum InputRequisitesType {
    NOT_REQUIRED
}
