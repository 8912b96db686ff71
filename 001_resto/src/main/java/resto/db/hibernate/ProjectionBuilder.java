package resto.db.hibernate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;

/**
 * Collects typed projections into one query and reads its rows back as {@link CriteriaResult}s.
 */
public class ProjectionBuilder {
    private final Map<TypedProjection<?>, Integer> columns = new LinkedHashMap<>();
    private final ProjectionList projections = Projections.projectionList();

    /** Adds a column; a projection equal to one already added is not added twice. */
    @NotNull
    public ProjectionBuilder append(@NotNull TypedProjection<?> projection) {
        if (!columns.containsKey(projection)) {
            columns.put(projection, columns.size());
            projections.add(projection.getProjection());
        }
        return this;
    }

    /** Sets the projections on {@code criteria} and lists its rows. */
    @NotNull
    public List<CriteriaResult> buildAndList(@NotNull Criteria criteria) {
        criteria.setProjection(projections);
        List<CriteriaResult> result = new ArrayList<>();
        for (Object row : criteria.list()) {
            // Hibernate returns a single column as the bare value.
            result.add(new CriteriaResult(columns, columns.size() == 1 ? new Object[]{row} : (Object[]) row));
        }
        return result;
    }
}
