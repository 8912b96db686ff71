package resto.core;

/** Whether a request may run before the server has finished starting. */
public enum RequestProcessingType {
    PROCESS_WHILE_STARTING,
    REJECT_WHILE_STARTING
}
