package resto.front;

/** The front's screen after a bill or pre-check is printed. */
public enum ActionAfterPrintType {
    PREVIOUSPAGE
}
