package resto.db.hibernate;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * IN conditions on an optional property, one that may hold NULL: a null among the values stands
 * for the NULL value itself, which a plain SQL IN never matches.
 */
public final class PropertyValuesAllowedRaw<T> {
    @NotNull
    private final Property<T> property;

    private PropertyValuesAllowedRaw(@NotNull Property<T> property) {
        this.property = property;
    }

    @NotNull
    public static <T> PropertyValuesAllowedRaw<T> ofOptionalProperty(@NotNull Property<T> property) {
        return new PropertyValuesAllowedRaw<>(property);
    }

    /** One of the values, or NULL if the values hold null; a null collection restricts nothing. */
    @NotNull
    public Criterion isIn(@Nullable Collection<? extends T> values) {
        if (values == null || values.stream().noneMatch(Objects::isNull)) {
            return property.isIn(values);
        }
        Collection<T> present = values.stream().filter(Objects::nonNull).collect(Collectors.toList());
        return Restrictions.or(Restrictions.isNull(property.getName()), property.isIn(present));
    }
}
