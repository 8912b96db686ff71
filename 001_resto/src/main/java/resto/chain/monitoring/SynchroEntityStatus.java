package resto.chain.monitoring;

import org.jetbrains.annotations.NotNull;

/** The sync state of a department, from best to worst. */
public enum SynchroEntityStatus {
    OK,
    IN_PROGRESS,
    ERROR;

    /**
     * The status that stands when another one is reported: the worse of the two, so an error is
     * not hidden by a later partial success.
     */
    @NotNull
    public SynchroEntityStatus tryReplaceWith(@NotNull SynchroEntityStatus newStatus) {
        return newStatus.ordinal() > ordinal() ? newStatus : this;
    }
}
