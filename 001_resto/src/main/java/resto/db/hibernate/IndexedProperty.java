package resto.db.hibernate;

import org.jetbrains.annotations.NotNull;

/**
 * A property whose column carries a database index of its own, so that filtering on it alone is
 * cheap.
 */
public class IndexedProperty<T> extends Property<T> {

    public IndexedProperty(@NotNull String name) {
        super(name);
    }
}
