package resto;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/** A cached entity named by its class and id, e.g. one an import needs but did not get. */
public final class CachedEntityInfo {
    @NotNull
    private final String type;
    @NotNull
    private final Guid id;

    public CachedEntityInfo(@NotNull String type, @NotNull Guid id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CachedEntityInfo && type.equals(((CachedEntityInfo) o).type) && id.equals(((CachedEntityInfo) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }

    @Override
    public String toString() {
        return type + "(" + id + ")";
    }
}
