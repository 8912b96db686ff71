package resto.db;

import org.jetbrains.annotations.NotNull;

/**
 * Where the XML of a value cuts the object graph: which root cached entities inside it are written
 * (and read) whole and which as references to the cached ones.
 */
@FunctionalInterface
public interface EntitiesCutoffStrategy {
    /**
     * Whether a root cached entity of the class met at this depth is written whole: depth 0 is the
     * value itself, its fields, items, keys and values are one deeper.
     */
    boolean isByValue(@NotNull Class<?> cls, int depth);
}
