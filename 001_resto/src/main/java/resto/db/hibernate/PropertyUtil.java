package resto.db.hibernate;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;

/**
 * Runs a query over a long list of values part by part, so that no statement exceeds the number
 * of parameters the database takes (sql-server-max-query-params-count).
 */
public final class PropertyUtil {

    private PropertyUtil() {
    }

    /**
     * Runs {@code query} once per part of {@code values} and joins the results in order. Null
     * values run the query once with a part that restricts nothing; an empty collection runs no
     * query and gives an empty list.
     */
    @NotNull
    public static <T> List<T> split1(@Nullable Collection<?> values,
                                     @NotNull Function<PropertyValues, ? extends Collection<? extends T>> query) {
        List<T> result = new ArrayList<>();
        if (values == null) {
            result.addAll(query.apply(PropertyValues.ANY));
            return result;
        }
        int partSize = RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount();
        for (List<?> part : Iterables.partition(values, partSize)) {
            result.addAll(query.apply(new PropertyValues(part)));
        }
        return result;
    }
}
