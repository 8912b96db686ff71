package resto.db.hibernate;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.Exceptions;

/**
 * One row of a query built by {@link ProjectionBuilder}, read by projection.
 */
public final class CriteriaResult {
    @NotNull
    private final Map<TypedProjection<?>, Integer> columns;
    @NotNull
    private final Object[] row;

    CriteriaResult(@NotNull Map<TypedProjection<?>, Integer> columns, @NotNull Object[] row) {
        this.columns = columns;
        this.row = row;
    }

    /** The value of the projection in this row. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(@NotNull TypedProjection<T> projection) {
        Integer column = columns.get(projection);
        if (column == null) {
            throw Exceptions.illegalArgument("Projection %s is not part of the query: %s", projection, columns.keySet());
        }
        return (T) row[column];
    }
}
