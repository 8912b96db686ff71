package resto.db.hibernate;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * The values of one part of an IN list that {@link PropertyUtil#split1} hands to a query, for
 * {@link Property#isIn(PropertyValues)}. A part without values stands for "any value".
 */
public final class PropertyValues {
    static final PropertyValues ANY = new PropertyValues(null);

    @Nullable
    private final Collection<?> values;

    PropertyValues(@Nullable Collection<?> values) {
        this.values = values;
    }

    /** The values, or null for "any value". */
    @Nullable
    Collection<?> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return values == null ? "any" : values.toString();
    }
}
