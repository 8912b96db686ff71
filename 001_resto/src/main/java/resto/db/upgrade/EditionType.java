package resto.db.upgrade;

import org.jetbrains.annotations.NotNull;

/**
 * What a database was last used as, read from its ServerInstance and ServerNode entities before
 * the entity manager loads.
 */
public enum EditionType {
    CHAIN("Chain"),
    REPLICATING_RMS_REGISTERED("RMS registered in a chain"),
    REPLICATING_RMS_UNREGISTERED("RMS bound to a chain, not registered"),
    STANDALONE_RMS("Standalone RMS"),
    REPLICATING_RMS_NEW_OR_UNKNOWN("New or unknown RMS");

    @NotNull
    private final String editionName;

    EditionType(@NotNull String editionName) {
        this.editionName = editionName;
    }

    /** The name in messages and in the edition query (no quotes allowed). */
    @NotNull
    public String getEditionName() {
        return editionName;
    }
}
