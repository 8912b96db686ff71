/*
 * Immutable value holding a connection id, a module number and an optional tag. The public
 * constructor sets all three, the getters return them, and toString joins them into one bracketed
 * line.
 */
package resto.licensing;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class LicenseConnectionRequest {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid connectionId;
    private final int moduleId;
    @Nullable
    private final String tag;

    /**
     * The protected no-argument form keeps connectionId non-null by using Guid.EMPTY, with module
     * 0 and no tag.
     */
    protected LicenseConnectionRequest() {
        connectionId = Guid.EMPTY;
        moduleId = 0;
        tag = null;
    }

    public LicenseConnectionRequest(@org.jetbrains.annotations.NotNull Guid connectionId, int moduleId, @Nullable String tag) {
        this.connectionId = connectionId;
        this.moduleId = moduleId;
        this.tag = tag;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getConnectionId() {
        return connectionId;
    }

    public int getModuleId() {
        return moduleId;
    }

    @Nullable
    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        // For a request with module 7 and no tag this yields "(<id>, 7, null)", since %s prints a
        // null tag as null.
        return String.format("(%s, %d, %s)", getConnectionId(), getModuleId(), getTag());
    }
}
