package resto.back.accounting.aggregation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** The values of the grouping columns of one group of a grouped turnover. */
public final class GroupKey {
    private final Map<GroupField, Object> values;

    GroupKey(Map<GroupField, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** The group's value of the field (null if it was not grouped by, or the column is empty). */
    @Nullable
    public Object get(GroupField field) {
        return values.get(field);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupKey && values.equals(((GroupKey) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
