package resto.db.hibernate;

import java.util.Objects;

import org.hibernate.criterion.Projection;
import org.jetbrains.annotations.NotNull;

/**
 * A projection (grouping column or aggregate of a property) that knows the type of its value.
 * Two projections of the same kind on the same property are equal, so a result can be read with
 * a projection built anew.
 */
public final class TypedProjection<T> {
    @NotNull
    private final String kind;
    @NotNull
    private final String propertyName;
    @NotNull
    private final Projection projection;

    TypedProjection(@NotNull String kind, @NotNull String propertyName, @NotNull Projection projection) {
        this.kind = kind;
        this.propertyName = propertyName;
        this.projection = projection;
    }

    @NotNull
    public Projection getProjection() {
        return projection;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypedProjection && kind.equals(((TypedProjection<?>) o).kind)
                && propertyName.equals(((TypedProjection<?>) o).propertyName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, propertyName);
    }

    @Override
    public String toString() {
        return kind + "(" + propertyName + ")";
    }
}
